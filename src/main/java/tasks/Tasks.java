/*
 * Joins two j_2 values into one by attaching the same callback to both through an executor that
 * runs it at once on the calling thread.
 */
package tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import n0.b_2;
import n0.c_2;
import n0.j_2;
import n0.k_2;
import n0.m_2;

public abstract class Tasks {

    public static final Executor directExecutor = Runnable::run;

    public static j_2 combine(j_2 one, j_2 another) {
        b_2 stub = new b_2();
        k_2 sink = new k_2(stub.b());
        AtomicBoolean resultObtained = new AtomicBoolean(false);

        // The first result or error wins; once both end without either, the combined one is cancelled.
        c_2 callback = outcome -> {
            if (outcome.n()) {
                sink.e(outcome.j());
            } else if (outcome.i() != null) {
                sink.d(outcome.i());
            } else if (resultObtained.getAndSet(true)) {
                stub.a();
            }
            return m_2.e(null);
        };

        one.h(directExecutor, callback);
        another.h(directExecutor, callback);
        return sink.a();
    }
}
