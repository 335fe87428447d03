/*
 * Gson target exposing the "uuid" string returned by a request.
 */
package cl.solrotec.isci.transportinspector.model;

import com.google.gson.annotations.SerializedName;

public class UuidResponse {
    @SerializedName("uuid")
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
