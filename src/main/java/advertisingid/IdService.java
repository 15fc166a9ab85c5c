/*
 * Binder interface for reading an advertising identifier and a tracking-limited flag from a remote
 * service.
 */
package advertisingid;

import android.os.IInterface;
import android.os.RemoteException;

public interface IdService extends IInterface {
    String getAdvertisingId() throws RemoteException;

    boolean isAdTrackingLimited(boolean adTrackingLimited) throws RemoteException;
}
