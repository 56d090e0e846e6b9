package com.zentatix.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** BLEService started and driven as Android and a client app do. */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag(LogUtil.TAG).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void startAsksToEnableBluetoothWarnsWithoutBleAndRegistersTheReceiver() {
        // Robolectric's adapter starts off, and its package manager has no BLE feature.
        Robolectric.buildService(BLEService.class).create();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        send(new Intent(BLEService.ACTION_SET_LE_MAC).putExtra(BLEService.SET_LE_MAC_DATA, "00:11:22:33:44:55"));
        assertTrue(logged("mBleDeviceMac: 00:11:22:33:44:55"));
    }

    @Test
    public void startWithoutAdapterReturnsEarlyAndStops() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ServiceController<BLEService> controller = Robolectric.buildService(BLEService.class).create();

        assertNull(shadowOf(app).getNextStartedActivity());
        send(new Intent(BLEService.ACTION_SET_LE_MAC).putExtra(BLEService.SET_LE_MAC_DATA, "00:11:22:33:44:55"));
        assertFalse(logged("mBleDeviceMac: 00:11:22:33:44:55"));
        controller.destroy();
    }
}
