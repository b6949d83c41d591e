package galbeza.framework.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

public class Util {
    /** Set once by {@link #init(Context)}; read by the other static utilities. */
    static Context appContext;

    /**
     * The host app calls this once at its start, before any call is made.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null
                && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                == BluetoothProfile.STATE_CONNECTED;
    }
}
