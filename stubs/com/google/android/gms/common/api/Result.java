/* Stand-in for Google Play services' Result (see GoogleApiClient). */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
