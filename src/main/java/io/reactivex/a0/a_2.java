package io.reactivex.a0;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

/**
 * Each nested holder class is loaded only when its field is first read, so its instance is created
 * lazily and once, under JVM class-init locking.
 */
public final class a_2 {
    static final Scheduler b;
    static final Scheduler a;
    static final Scheduler c;

    static {
        RxJavaPlugins.initSingleScheduler(new h());
        a = RxJavaPlugins.initComputationScheduler(new b_2());
        b = RxJavaPlugins.initIoScheduler(new c_2());
        c = TrampolineScheduler.instance();
        RxJavaPlugins.initNewThreadScheduler(new f());
    }

    public static Scheduler a() {
        return RxJavaPlugins.onComputationScheduler(a);
    }

    static final class b_2 implements Callable<Scheduler> {
        b_2() {
        }

        @Override
        public Scheduler call() throws Exception {
            return a_3.a;
        }
    }

    static final class a_3 {
        static final Scheduler a = new ComputationScheduler();
    }

    public static Scheduler b() {
        return RxJavaPlugins.onIoScheduler(b);
    }

    static final class c_2 implements Callable<Scheduler> {
        c_2() {
        }

        @Override
        public Scheduler call() throws Exception {
            return d.a;
        }
    }

    static final class d {
        static final Scheduler a = new IoScheduler();
    }

    /**
     * Unlike a() and b(), this returns the field without passing it through RxJavaPlugins.
     */
    public static Scheduler c() {
        return c;
    }

    static final class h implements Callable<Scheduler> {
        h() {
        }

        @Override
        public Scheduler call() throws Exception {
            return g.a;
        }
    }

    static final class g {
        static final Scheduler a = new SingleScheduler();
    }

    static final class f implements Callable<Scheduler> {
        f() {
        }

        @Override
        public Scheduler call() throws Exception {
            return e.a;
        }
    }

    static final class e {
        static final Scheduler a = new NewThreadScheduler();
    }
}
