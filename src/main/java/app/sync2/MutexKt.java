package app.sync2;

import V2.C_2;

/** Фабрика и маркеры владельца для {@link Semaphore}. */
public abstract class MutexKt {

    /**
     * Each marker is one shared instance, and the getters below return that same object.
     */
    public static final C_2 NO_OWNER = new C_2("NO_OWNER");
    public static final C_2 ALREADY_LOCKED_BY_OWNER = new C_2("ALREADY_LOCKED_BY_OWNER");

    /**
     * Создает новый экземпляр {@link Semaphore}.
     */
    public static final Semaphore createSemaphore(boolean acquired) {
        return new SemaphoreImpl(acquired);
    }

    // Мост для аргумента по умолчанию: бит 0 маски означает, что acquired не передан.
    public static Semaphore createSemaphore$default(boolean acquired, int mask, Object marker) {
        // With bit 0 set, acquired defaults to false. The other mask bits and the marker are
        // ignored.
        return createSemaphore((mask & 1) != 0 ? false : acquired);
    }

    public static final C_2 getNoOwner() {
        return NO_OWNER;
    }

    public static final C_2 getAlreadyLockedByOwner() {
        return ALREADY_LOCKED_BY_OWNER;
    }
}
