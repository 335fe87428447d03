// Stand-in for Play services' ConnectionResult (Play services are not served and can't run here): the
// local services never fail to connect, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
