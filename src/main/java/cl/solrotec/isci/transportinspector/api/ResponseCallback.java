/*
 * Callback that receives either a parsed server response or a bare failure.
 */
package cl.solrotec.isci.transportinspector.api;

public interface ResponseCallback<ResponseType> {
    void onResponse(ResponseType response);

    void onFailure();
}
