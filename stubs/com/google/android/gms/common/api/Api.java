// Stand-in for Play services' Api (play-services-base needs Play services on the phone): names an
// API that a GoogleApiClient connects to.
package com.google.android.gms.common.api;

public final class Api<O> {
    public interface ApiOptions {
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
