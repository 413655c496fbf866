/*
 * Wraps a remote IBinder as an ObjectWrapper; ObjectWrapperStub.asInterface returns it when the
 * binder has no local ObjectWrapper.
 */
package app.dynamic;

import android.os.IBinder;

import collect.a_2;

public final class ObjectWrapperProxy extends a_2 implements ObjectWrapper {

    public ObjectWrapperProxy(IBinder binder) {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
