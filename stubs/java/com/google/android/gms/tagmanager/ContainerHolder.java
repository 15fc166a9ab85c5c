// Stand-in for Google Tag Manager's ContainerHolder: a loaded container.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {

    private final Container container;

    ContainerHolder(Container container) {
        this.container = container;
    }

    /**
     * Always success here; the library's can report failure.
     */
    public Status getStatus() {
        return new Status(true);
    }

    public Container getContainer() {
        return container;
    }
}
