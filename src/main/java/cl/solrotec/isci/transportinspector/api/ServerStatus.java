/*
 * Wraps an integer status code from the server and maps it to a fixed English description, held in
 * one static table that all instances share.
 */
package cl.solrotec.isci.transportinspector.api;

import android.util.SparseArray;

public class ServerStatus {
    /**
     * Filled once in the static block; the keys mix HTTP-style codes such as 200 and 400 with
     * small internal codes from 0 to 5.
     */
    private static SparseArray<String> messages;
    private final int status;

    static {
        messages = new SparseArray<>();
        messages.put(0, "Server unreachable (500 or something)");
        messages.put(1, "Failed to parse server answer");
        messages.put(400, "Invalid Session");
        messages.put(401, "Invalid User");
        messages.put(200, "Everything Ok");
        messages.put(402, "Sent empty prams");
        messages.put(2, "Inner login api error");
        messages.put(3, "First time login");
        messages.put(4, "Login time out");
        messages.put(5, "Login wrong loader");
        messages.put(403, "Invalid access token");
        messages.put(404, "Internal server error");
        messages.put(405, "Wrong evaluation question format");
        messages.put(406, "Trip token does not exists");
        messages.put(409, "User is to far from bus");
        messages.put(410, "Server is unable to decide if user is on Bus");
    }

    public ServerStatus(int status) {
        this.status = status;
    }

    public int getCode() {
        return this.status;
    }

    public String getMessage() {
        // Codes missing from the table, such as 500 or 408, return null, so callers must handle a
        // missing message.
        return messages.get(status);
    }
}
