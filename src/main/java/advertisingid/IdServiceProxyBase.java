/*
 * Shared binder plumbing for the proxy: it stamps request parcels with a fixed interface token and
 * runs transactions on the held binder. A caller gets a parcel from obtainRequestParcel, fills it,
 * then passes it to transactAndRead, which consumes it and returns the reply.
 */
package advertisingid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IdServiceProxyBase implements IInterface {
    private final String descriptor;
    private final IBinder remote;

    protected IdServiceProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel transactAndRead(int transaction, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes a two-way call that blocks until the remote side has filled the reply.
            this.remote.transact(transaction, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before the caller reads
            // any result.
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request parcel is recycled on every path, so callers must not use it after this
            // call.
            data.recycle();
        }
    }
}
