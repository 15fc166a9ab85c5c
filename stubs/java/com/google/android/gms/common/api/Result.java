// Stand-in for Play services' Result: the outcome of a load.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
