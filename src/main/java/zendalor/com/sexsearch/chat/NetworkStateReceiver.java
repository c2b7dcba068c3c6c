package zendalor.com.sexsearch.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the connection is lost and when it comes back. The chat connects when
 * the service starts, so the state starts as connected and only a change is reported.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();
    private boolean connected = true;

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connectedNow = networkInfo != null && networkInfo.isConnected();
        if (connectedNow == connected) return;
        connected = connectedNow;
        for (NetworkStateReceiverListener listener : listeners) {
            if (connected) listener.networkAvailable();
            else listener.networkUnavailable();
        }
    }
}
