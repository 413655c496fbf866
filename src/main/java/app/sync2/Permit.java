package app.sync2;

import w2.e;

/**
 * Базовый интерфейс для реализации примитивов синхронизации.
 */
public interface Permit {

    /**
     * Получает разрешение.
     *
     * @param cont продолжение вызывающей корутины
     */
    Object acquire(e cont);

    /**
     * Освобождает разрешение.
     */
    void release();

    /**
     * Возвращает количество доступных разрешений.
     */
    int availablePermits();
}
