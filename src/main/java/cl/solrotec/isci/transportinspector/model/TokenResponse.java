/*
 * Gson target exposing the "token" string returned by a request.
 */
package cl.solrotec.isci.transportinspector.model;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
