/*
 * Wraps a Google Tag Manager container as a process-wide singleton and serves its values to
 * callbacks. setContext must run first: it keeps the application context and starts loading the
 * release or debug container, chosen by ServerUrls.isDebugMode. Value requests made before a load
 * result arrives are queued. The load callback stores the new holder and replays the queue, so a
 * callback fires either at once or after the load completes.
 */
package com.dordavia.gtm;


import app.config.ServerUrls;

import android.content.Context;

import app.util.AppLog;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AppContainerHolder {
    public static final String KEY_NEWS_FILTERS = "news_filters";
    public static final String KEY_NEWS_IDS = "news_ids";

    private static final String CONTAINER_ID = "GTM-WF9Z6P";
    private static final String CONTAINER_DEV_ID = "GTM-MMX9R4";
    private static final String TAG = "AppContainerHolder";

    private static AppContainerHolder mInstance;
    private ContainerHolder mContainerHolder;
    /**
     * Holds the requests made while no container holder is set; invokePendingRequest drains and
     * clears it.
     */
    private ArrayList<PendingRequest> mPendingReqs = new ArrayList<PendingRequest>();
    private Context mContext;

    private AppContainerHolder() {
        super();
    }

    /**
     * Creates the single instance on the first call, with no locking.
     */
    public static AppContainerHolder getInstance() {
        if (null == mInstance) {
            mInstance = new AppContainerHolder();
        }
        return mInstance;
    }

    /**
     * Passes pending=true, so the request is queued instead of dropped while the container is
     * still loading.
     */
    public void getBooleanValue(String key, ValueCallback callback) {
        getValue(ValueType.BOOLEAN, key, callback, true);
    }

    public void getStringValue(String key, ValueCallback callback) {
        getValue(ValueType.STRING, key, callback, true);
    }

    /**
     * Drops the current holder, which makes new requests queue, then asks Tag Manager for the
     * container and prefers a fresh copy. mContext must already be set by setContext.
     */
    public void refreshContainer() {
        mContainerHolder = null;

        // デフォルトでは本番用のコンテナを使う
        String containerId = CONTAINER_ID;

        if (ServerUrls.isDebugMode()) {
            // デバッグ時はデバッグ用のコンテナを使う
            containerId = CONTAINER_DEV_ID;
        }

        TagManager tagManager = TagManager.getInstance(mContext);
        // The callback gets a 3 second limit. Whatever holder arrives is stored even if its status
        // reports failure, and the queue is then replayed.
        tagManager.loadContainerPreferFresh(containerId, -1).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                ContainerHolder containerHolder = (ContainerHolder) result;
                AppLog.d(TAG, "loadContainerPreferNonDefault result success:" + containerHolder.getStatus().isSuccess());
                mContainerHolder = containerHolder;
                invokePendingRequest();
            }
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * Keeps the application context instead of the caller's, so an Activity passed in is not
     * retained. It then starts the first container load, preferring a non-default container.
     */
    public void setContext(Context context) {
        mContext = context.getApplicationContext();
        mContainerHolder = null;

        // デフォルトでは本番用のコンテナを使う
        String containerId = CONTAINER_ID;

        if (ServerUrls.isDebugMode()) {
            // デバッグ時はデバッグ用のコンテナを使う
            containerId = CONTAINER_DEV_ID;
        }
        TagManager tagManager = TagManager.getInstance(mContext);
        tagManager.loadContainerPreferNonDefault(containerId, -1).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                ContainerHolder containerHolder = (ContainerHolder) result;
                AppLog.d(TAG, "loadContainerPreferNonDefault result success:" + containerHolder.getStatus().isSuccess());
                mContainerHolder = containerHolder;
                invokePendingRequest();
            }
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * Throws if setContext was never called. With a holder present, the switch covers every
     * ValueType and returns, so onValue(null) runs only when the holder has no container. With no
     * holder, pending decides between queuing the request and doing nothing.
     */
    private void getValue(ValueType type, String key, ValueCallback callback, boolean pending) {
        if (null == mContext) {
            throw new IllegalStateException("AppContainerHolder must setContext");
        }
        if (null != mContainerHolder) {
            Container container = mContainerHolder.getContainer();
            if (null != container) {
                switch (type) {
                    case BOOLEAN:
                        callback.onValue(container.getBoolean(key));
                        return;
                    case LONG:
                        callback.onValue(container.getLong(key));
                        return;
                    case DOUBLE:
                        callback.onValue(container.getDouble(key));
                        return;
                    case STRING:
                        callback.onValue(container.getString(key));
                        return;
                }
            }
            callback.onValue(null);
        } else if(pending) {
            pendingRequest(type, key, callback);
        }
    }

    private void pendingRequest(ValueType type, String key, ValueCallback callback) {
        try {
            // Stores a reflective handle to getValue together with the call's arguments. These
            // four parameter classes must match getValue's signature exactly; otherwise the lookup
            // fails and the request is only logged and then lost.
            Class[] para = new Class[]{ValueType.class,String.class,ValueCallback.class,boolean.class};
            Method method = AppContainerHolder.class.getDeclaredMethod("getValue", para);
            PendingRequest pendingRequest = new PendingRequest();
            pendingRequest.method = method;
            pendingRequest.type = type;
            pendingRequest.key = key;
            pendingRequest.callback = callback;
            mPendingReqs.add(pendingRequest);
        } catch (NoSuchMethodException e) {
            AppLog.e(TAG, "pendingRequest:" + e.getMessage());
        } catch (SecurityException e) {
            AppLog.e(TAG, "pendingRequest:" + e.getMessage());
        }
    }

    /**
     * Runs from the load callback after mContainerHolder is set. Each request is replayed through
     * getValue with pending=false, so a replay can never queue itself again while the list is
     * being iterated.
     */
    private void invokePendingRequest() {
        synchronized (mPendingReqs) {
            for (PendingRequest pendingRequest:mPendingReqs) {
                try {
                    pendingRequest.method.invoke(this, pendingRequest.type, pendingRequest.key, pendingRequest.callback, false);
                } catch (IllegalAccessException e) {
                    AppLog.e(TAG, "invokePendingRequest:" + e.getMessage());
                } catch (IllegalArgumentException e) {
                    AppLog.e(TAG, "invokePendingRequest:" + e.getMessage());
                } catch (InvocationTargetException e) {
                    AppLog.e(TAG, "invokePendingRequest:" + e.getMessage());
                }
            }
            // Clearing after the loop keeps any request from being answered a second time on a
            // later load.
            mPendingReqs.clear();
        }
    }

    public interface ValueCallback {
        void onValue(Object value);
    }

    private enum ValueType {
        BOOLEAN, DOUBLE, LONG, STRING
    }

    /**
     * One queued getValue call: its arguments plus the Method used to replay it.
     */
    private static class PendingRequest {
        ValueType type;
        String key;
        ValueCallback callback;
        Method method;
    }
}
