/*
 * Declares one method for types that can turn themselves into a JSON object.
 */
package cl.solrotec.isci.transportinspector.avatar;

import org.json.JSONObject;

public interface JsonProvider {
    public JSONObject toJson();
}
