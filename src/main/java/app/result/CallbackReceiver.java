/*
 * Passes a result callback across processes as a Parcelable that carries a binder. Writing creates
 * a local stub on first use and sends its binder; reading on the other side wraps the received
 * binder. Calls to sendResult made there travel back to the writer's stub and reach
 * onReceiveResult, posted to the handler when one is set.
 */
package app.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class CallbackReceiver implements Parcelable {

    public static final Creator<CallbackReceiver> CREATOR
            = new Creator<CallbackReceiver>() {
        @Override
        public CallbackReceiver createFromParcel(Parcel in) {
            return new CallbackReceiver(in);
        }

        @Override
        public CallbackReceiver[] newArray(int size) {
            return new CallbackReceiver[size];
        }
    };

    final boolean active;
    ResultCallback binder;
    final Handler handler;

    CallbackReceiver(Parcel in) {
        active = false;
        handler = null;
        binder = ResultCallback.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The lock stops two concurrent writes from creating two different stubs for the same
        // receiver.
        synchronized (this) {
            if (binder == null) {
                binder = new CallbackStub();
            }
            dest.writeStrongBinder(binder.asBinder());
        }
    }

    /**
     * This is the receiving endpoint; without a handler, results run directly on the thread that
     * delivered the call.
     */
    class CallbackStub extends ResultCallback.Stub {
        @Override public void sendResult(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onReceiveResult(resultCode, resultData);
        }
    }

    /**
     * Empty hook that subclasses override to receive results.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

}
