package io.reactivex.internal.operators.observable;

import io.reactivex.internal.disposables.DisposableHelper;

import java.util.NoSuchElementException;

/**
 * Emits the only element of the source. If the source is empty it emits the default, and if there
 * is no default it signals NoSuchElementException. More than one element is an error.
 */
public final class l1<T> extends io.reactivex.Single<T> {
    final T b;
    final io.reactivex.ObservableSource<? extends T> a;

    public l1(io.reactivex.ObservableSource<? extends T> source, T defaultValue) {
        this.a = source;
        this.b = defaultValue;
    }

    @Override
    protected void subscribeActual(io.reactivex.SingleObserver<? super T> observer) {
        this.a.subscribe(new a_2<>(observer, this.b));
    }

    static final class a_2<T> implements io.reactivex.Observer<T>, io.reactivex.disposables.Disposable {
        T e;
        final io.reactivex.SingleObserver<? super T> b;
        final T c;
        boolean f;
        io.reactivex.disposables.Disposable d;

        @Override
        public void dispose() {
            this.d.dispose();
        }

        @Override
        public boolean isDisposed() {
            return this.d.isDisposed();
        }

        a_2(io.reactivex.SingleObserver<? super T> downstream, T defaultValue) {
            this.b = downstream;
            this.c = defaultValue;
        }

        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
            if (DisposableHelper.validate(this.d, disposable)) {
                this.d = disposable;
                this.b.onSubscribe(this);
            }
        }

        @Override
        public void onNext(T value) {
            if (this.f) {
                return;
            }
            // A null e means that no element has arrived yet, so this relies on the source never
            // emitting null.
            if (this.e == null) {
                this.e = value;
                return;
            }
            // f marks the terminal state, and every signal after it is ignored. A second element
            // disposes the upstream and errors immediately.
            this.f = true;
            this.d.dispose();
            this.b.onError(new IllegalArgumentException("Sequence contains more than one element!"));
        }

        @Override
        public void onError(Throwable error) {
            // An error arriving after termination goes to RxJavaPlugins.onError, not downstream, so
            // downstream sees only one terminal event.
            if (this.f) {
                io.reactivex.plugins.RxJavaPlugins.onError(error);
                return;
            }
            this.f = true;
            this.b.onError(error);
        }

        @Override
        public void onComplete() {
            if (this.f) {
                return;
            }
            this.f = true;
            T value = this.e;
            // e is cleared before emitting so that the held value is not kept.
            this.e = null;
            if (value == null) {
                value = this.c;
            }
            if (value != null) {
                this.b.onSuccess(value);
            } else {
                this.b.onError(new NoSuchElementException());
            }
        }
    }
}
