package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import collect.n_2;

public interface ObjectWrapper extends IInterface {

    /**
     * Базовая Binder-заглушка для {@link ObjectWrapper}.
     */
    public static abstract class ObjectWrapperStub extends n_2 implements ObjectWrapper {

        public ObjectWrapperStub() {
            // ObjectWrapperProxy sends the same descriptor. The two Binder sides identify the
            // interface by this string.
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Преобразует объект {@link IBinder} в объект {@link ObjectWrapper}.
         *
         * @param binder Реализация IBinder
         * @return {@code null} для {@code null}, локальную реализацию, если она есть, иначе {@link ObjectWrapperProxy}
         */
        public static ObjectWrapper asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }

            // Returns an object only for a binder that lives in this process. Calls on that object
            // then skip IPC.
            final IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");

            if (iInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) iInterface;
            }

            // A remote binder, or a local object of another type, is wrapped in a proxy.
            return new ObjectWrapperProxy(binder);
        }
    }
}
