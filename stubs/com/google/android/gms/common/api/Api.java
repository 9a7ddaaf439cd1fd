/* Stand-in for Google Play services' Api (see GoogleApiClient): a named API a client can add. */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
