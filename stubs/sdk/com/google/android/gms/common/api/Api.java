// Stand-in for Play services' Api (Play services are not served and can't run here): names an API a
// GoogleApiClient uses; O is the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
