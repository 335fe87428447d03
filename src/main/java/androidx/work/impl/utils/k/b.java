/*
 * Exposes two executors: one posts each runnable to the main thread's looper through a Handler,
 * and the other wraps the executor passed to the constructor in f. a(Runnable) runs work on that
 * wrapped executor, and b() returns it.
 */
package androidx.work.impl.utils.k;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.f;

import java.util.concurrent.Executor;

public class b implements a {
    private final Handler b = new Handler(Looper.getMainLooper());
    private final Executor c = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            b.this.b(runnable);
        }
    };
    private final Executor a;

    public b(Executor executor) {
        a = new f(executor);
    }

    @Override
    public Executor a() {
        return c;
    }

    public void b(Runnable runnable) {
        b.post(runnable);
    }

    @Override
    public void a(Runnable runnable) {
        a.execute(runnable);
    }

    @Override
    public Executor b() {
        return a;
    }
}
