/*
 * Chains work onto a single tail field, attaching each new step to the previous one on the wrapped
 * ExecutorService. enqueue takes a Runnable and submit takes a Callable whose result is cast to
 * j_2; both return the new tail. execute skips the chain and hands the runnable straight to the
 * executor.
 */
package tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import n0.j_2;
import n0.m_2;

public class SerialExecutor implements Executor {

    public final Object lock = new Object();
    public final ExecutorService executor;
    public j_2 tail = m_2.e(null);

    public SerialExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public j_2 enqueue(final Runnable runnable) {
        // Reading and replacing tail under the lock keeps two concurrent calls from attaching to
        // the same tail and losing one step.
        synchronized (lock) {
            tail = tail.h(executor, result -> {
                runnable.run();
                return m_2.e(null);
            });
            return tail;
        }
    }

    public j_2 submit(final Callable callable) {
        synchronized (lock) {
            tail = tail.h(executor, result -> {
                try {
                    return (j_2) callable.call();
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            });
            return tail;
        }
    }

    @Override
    public void execute(final Runnable runnable) {
        executor.execute(runnable);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast never fails and checked exceptions escape without being
        // declared.
        throw (T) thrown;
    }
}
