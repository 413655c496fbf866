/*
 * Sends calls through a remote IBinder under a fixed interface descriptor. newRequestParcel starts
 * a Parcel with the interface token, and transactAndRead sends it and returns the reply.
 */
package collect;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Выполняет вызовы через полученный {@link IBinder} -объект
 */
public abstract class BinderProxy implements IInterface {

    public final IBinder remote;
    public final String descriptor;

    public BinderProxy(IBinder remote, String descriptor) {

        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * The request is recycled in every case, so callers must not touch it after this call; on
     * success the caller owns the returned reply.
     */
    public final Parcel transactAndRead(int code, Parcel request) throws RemoteException {

        Parcel reply = Parcel.obtain();

        try {

            remote.transact(code, request, reply, 0);
            // If the remote side wrote an exception into the reply, readException throws it here,
            // and it goes through the same recycle-and-rethrow path.
            reply.readException();

        } catch (RuntimeException | RemoteException ex) {
            // The reply is recycled before a failure is rethrown.
            reply.recycle();
            throw ex;

        } finally {
            request.recycle();
        }

        return reply;
    }

    public final Parcel newRequestParcel() {

        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);

        return request;
    }
}
