/*
 * Fans out connectivity-change broadcasts to in-process listeners: a lazily created receiver, once
 * registered with the system, reads the active network on each broadcast and passes it to every
 * listener in a static list shared by the whole process.
 */
package cl.solrotec.isci.transportinspector.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class NetworkMonitor {
    public interface NetworkListener {
        void onNetworkChanged(NetworkInfo info);
    }

    /**
     * Listeners are notified in the order they were added; adding one twice means two calls, and
     * remove drops only one occurrence.
     */
    private static ArrayList<NetworkListener> listeners = new ArrayList<>();

    private static BroadcastReceiver receiver;

    public static BroadcastReceiver getReceiver() {
        if (receiver == null) {
            receiver = new NetworkReceiver();
        }

        return receiver;
    }

    public static void addListener(NetworkListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    public static class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Null when no network is active, and every listener receives that null as is.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            for(NetworkListener listener: listeners) {
                listener.onNetworkChanged(activeNetwork);
            }
        }
    }
}
