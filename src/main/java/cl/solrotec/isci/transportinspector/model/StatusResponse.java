/*
 * Holds a response status code, 1 when JSON omits it.
 */
package cl.solrotec.isci.transportinspector.model;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {
    @SerializedName("status")
    public int status = 1;
}
