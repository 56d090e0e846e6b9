/*
 * Runs BLEService end to end under Robolectric and prints one line per result broadcast, giving
 * its action and its extras; nothing is asserted. The test enables the adapter and the BLE
 * feature, gives a LockDevice its key, battery and unuploaded ride, and registers a receiver for
 * the eight result actions. It then starts the service, sends it an app ID and the lock's MAC, and
 * scans while the lock advertises and accepts. Each command action is then answered by the lock in
 * turn, with a read and the service's destruction last.
 */
package com.zentatix.bt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts BLEService under Robolectric as Android does and plays a client app's part against the
 * lock stand-in (stubs/), printing each RECEIVER_* broadcast with its extras. Run it with
 * {@code mvn -B test -Dtest=LockExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LockExample {
    private static final String MAC = "C0:FF:EE:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Broadcasts, then drains the main looper so the intent has been handled before the next step;
     * without the idle it would still be queued when the lock answers.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        // With Robolectric's defaults (adapter off, no BLE feature) the service asks to enable
        // Bluetooth and warns instead, as BLEServiceTest's first test checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LockDevice lock = new LockDevice(MAC);
        // The lock returns this key for the key request; unlock, lock and clean only change its
        // state when byte 6 of their frame equals it.
        lock.key = 0x5a;
        lock.battery = 87;
        lock.unuploaded = true;
        lock.rideTime = new byte[]{0, 0, 0x0e, 0x10};
        lock.userId = new byte[]{0, 0, 0x30, 0x39};

        IntentFilter results = new IntentFilter();
        for (String action : new String[]{BLEService.RECEIVER_CONNECT_SUCCESS, BLEService.RECEIVER_CONNECT_FAILURE,
                BLEService.RECEIVER_UNLOCK_KEY, BLEService.RECEIVER_UNLOCK, BLEService.RECEIVER_LOCK,
                BLEService.RECEIVER_QUERY, BLEService.RECEIVER_GET_UNUPLOAD, BLEService.RECEIVER_CLEAN_UNUPLOAD}) {
            results.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // byte[] extras go through Arrays.toString, so {0, 0, 0x0e, 0x10} prints as [0, 0,
                // 14, 16] rather than an array reference.
                StringBuilder line = new StringBuilder(intent.getAction());
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        Object value = intent.getExtras().get(key);
                        line.append(' ').append(key).append('=')
                                .append(value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
                    }
                }
                System.out.println(line);
            }
        }, results, Context.RECEIVER_NOT_EXPORTED);

        // Flags 0 and start ID 1, as a started service receives them.
        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class).create().startCommand(0, 1);
        send(new Intent(BLEService.ACTION_SET_APP_ID).putExtra(BLEService.SET_APP_ID_DATA, new byte[]{1, 2, 3, 4}));
        send(new Intent(BLEService.ACTION_SET_LE_MAC).putExtra(BLEService.SET_LE_MAC_DATA, MAC));
        send(new Intent(BLEService.START_LE_SCAN));
        lock.advertise();
        lock.accept();
        // Lets the work posted by the connection run, including the connect result broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        // The key request goes first so later frames carry the lock's key; otherwise the lock
        // would report failure for unlock, lock and clean.
        for (String action : new String[]{BLEService.ACTION_GET_UNLOCK_KEY, BLEService.ACTION_UNLOCK,
                BLEService.ACTION_LOCK, BLEService.ACTION_QUERY, BLEService.ACTION_GET_UNUPLOAD,
                BLEService.ACTION_CLEAN_UNUPLOAD}) {
            send(new Intent(action));
            // The lock replies to the latest frame through onCharacteristicChanged; the following
            // idle delivers the service's result broadcast.
            lock.answer();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The read result is only logged, so the receiver prints nothing for it.
        send(new Intent(BLEService.READ_DATA));
        service.destroy();
    }
}
