package io.reactivex.a0;

import io.reactivex.internal.schedulers.i;
import io.reactivex.r;

import java.util.concurrent.Callable;

/**
 * Each nested holder class is loaded only when its field is first read, so its instance is created
 * lazily and once, under JVM class-init locking.
 */
public final class a_2 {
    static final r b;
    static final r a;
    static final r c;

    static {
        io.reactivex.z.a_2.e(new h());
        a = io.reactivex.z.a_2.b(new b_2());
        b = io.reactivex.z.a_2.c(new c_2());
        c = i.b();
        io.reactivex.z.a_2.d(new f());
    }

    public static r a() {
        return io.reactivex.z.a_2.a(a);
    }

    static final class b_2 implements Callable<r> {
        b_2() {
        }

        @Override
        public r call() throws Exception {
            return a_3.a;
        }
    }

    static final class a_3 {
        static final r a = new io.reactivex.internal.schedulers.a_2();
    }

    public static r b() {
        return io.reactivex.z.a_2.b(b);
    }

    static final class c_2 implements Callable<r> {
        c_2() {
        }

        @Override
        public r call() throws Exception {
            return d.a;
        }
    }

    static final class d {
        static final r a = new io.reactivex.internal.schedulers.c_2();
    }

    /**
     * Unlike a() and b(), this returns the field without passing it through z.a_2.
     */
    public static r c() {
        return c;
    }

    static final class h implements Callable<r> {
        h() {
        }

        @Override
        public r call() throws Exception {
            return g.a;
        }
    }

    static final class g {
        static final r a = new io.reactivex.internal.schedulers.h();
    }

    static final class f implements Callable<r> {
        f() {
        }

        @Override
        public r call() throws Exception {
            return e.a;
        }
    }

    static final class e {
        static final r a = new io.reactivex.internal.schedulers.d();
    }
}
