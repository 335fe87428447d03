/*
 * Gson target exposing the "version" string reported by a version request.
 */
package cl.solrotec.isci.transportinspector.model;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("version")
    private String version;

    public String getVersion() {
        return version;
    }
}
