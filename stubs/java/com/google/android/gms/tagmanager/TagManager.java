// Stand-in for Google Tag Manager's TagManager. There are no remote containers: every load
// answers at once with a container holding the values a test put (Container.putValue).
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

public class TagManager {

    private static TagManager instance;

    public static synchronized TagManager getInstance(Context context) {
        if (null == instance) {
            instance = new TagManager();
        }
        return instance;
    }

    /**
     * The container id and default resource are ignored here, unlike the SDK's.
     */
    public PendingResult loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        return new PendingResult(new ContainerHolder(new Container()));
    }

    public PendingResult loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return new PendingResult(new ContainerHolder(new Container()));
    }
}
