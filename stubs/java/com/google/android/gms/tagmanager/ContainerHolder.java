// Stand-in for Google Tag Manager's ContainerHolder: a loaded container.
package com.google.android.gms.tagmanager;

import S0.Status;
import S0.j_2;

public class ContainerHolder implements j_2 {

    private final Container container;

    ContainerHolder(Container container) {
        this.container = container;
    }

    public Status getStatus() {
        return new Status(true);
    }

    public Container getContainer() {
        return container;
    }
}
