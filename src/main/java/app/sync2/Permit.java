package app.sync2;

import kotlin.coroutines.Continuation;

/**
 * Базовый интерфейс для реализации примитивов синхронизации.
 */
public interface Permit {

    /**
     * Получает разрешение.
     *
     * @param cont продолжение вызывающей корутины
     */
    Object acquire(Continuation cont);

    /**
     * Освобождает разрешение.
     */
    void release();

    /**
     * Возвращает количество доступных разрешений.
     */
    int availablePermits();
}
