/*
 * Sends identifier and tracking-flag queries across a binder. Each method builds a token-stamped
 * request, runs a numbered transaction through the base class, decodes the reply and recycles it.
 */
package advertisingid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class IdServiceProxy extends IdServiceProxyBase implements IdService {
    IdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getAdvertisingId() throws RemoteException {
        Parcel data = obtainRequestParcel();
        Parcel input = transactAndRead(1, data);
        String id = input.readString();
        // The reply belongs to this method once transactAndRead returns, so it is recycled here
        // after its value is read.
        input.recycle();
        return id;
    }

    @Override
    public final boolean isAdTrackingLimited(boolean adTrackingLimited) throws RemoteException {
        Parcel data = obtainRequestParcel();
        ParcelHelper.writeBoolean(data, true);
        Parcel input = transactAndRead(2, data);
        boolean result = ParcelHelper.readBoolean(input);
        input.recycle();
        return result;
    }
}
