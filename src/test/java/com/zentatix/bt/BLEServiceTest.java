/*
 * Tests BLEService under Robolectric by driving it only with broadcast intents and checking the
 * effects through shadows: started activities, toasts, logs under LogUtil.TAG, scan callbacks,
 * GATT handles and sent broadcasts. start() brings the service up with an enabled adapter and BLE,
 * connect() sets the MAC and scans while a LockDevice advertises and accepts, and command() sends
 * an action, lets the lock answer and returns the newest broadcast. Every helper idles the main
 * looper after sending, so each step has finished before the next assertion.
 */
package com.zentatix.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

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
    private static final String MAC = "C0:FF:EE:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the whole message exactly, so rewording a log line in the service fails these
     * checks.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag(LogUtil.TAG).stream().anyMatch(item -> item.msg.equals(message));
    }

    /** Starts the service with Bluetooth on and BLE present, as a client app's startService does. */
    private ServiceController<BLEService> start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return Robolectric.buildService(BLEService.class).create().startCommand(0, 1);
    }

    /** Sets the lock's MAC and scans; the lock advertises and accepts the connection. */
    private LockDevice connect() {
        LockDevice lock = new LockDevice(MAC);
        send(new Intent(BLEService.ACTION_SET_LE_MAC).putExtra(BLEService.SET_LE_MAC_DATA, MAC));
        send(new Intent(BLEService.START_LE_SCAN));
        lock.advertise();
        lock.accept();
        shadowOf(Looper.getMainLooper()).idle();
        return lock;
    }

    private Intent lastBroadcast() {
        // The list also holds the intents the test itself sends, so if the lock never answered
        // this would return the command intent; an empty list throws.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** Sends a command action, lets the lock answer it and returns the result broadcast. */
    private Intent command(LockDevice lock, String action) {
        send(new Intent(action));
        lock.answer();
        shadowOf(Looper.getMainLooper()).idle();
        return lastBroadcast();
    }

    @Test
    public void startAsksToEnableBluetoothWarnsWithoutBleAndRegistersTheReceiver() {
        // Robolectric's adapter starts off, and its package manager has no BLE feature.
        Robolectric.buildService(BLEService.class).create();

        // Robolectric's default adapter is off, so create asks for it to be enabled.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        // The log line shows the receiver was registered despite the missing BLE feature.
        send(new Intent(BLEService.ACTION_SET_LE_MAC).putExtra(BLEService.SET_LE_MAC_DATA, "00:11:22:33:44:55"));
        assertTrue(logged("mBleDeviceMac: 00:11:22:33:44:55"));
    }

    @Test
    public void startWithoutAdapterReturnsEarlyAndStops() {
        // With Bluetooth unsupported, the default adapter is null, and create neither requests
        // enabling nor registers the receiver, as the two checks below show.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ServiceController<BLEService> controller = Robolectric.buildService(BLEService.class).create();

        assertNull(shadowOf(app).getNextStartedActivity());
        send(new Intent(BLEService.ACTION_SET_LE_MAC).putExtra(BLEService.SET_LE_MAC_DATA, "00:11:22:33:44:55"));
        assertFalse(logged("mBleDeviceMac: 00:11:22:33:44:55"));
        // destroy must complete without throwing even though create returned early.
        controller.destroy();
    }

    @Test
    public void scanConnectsOnlyToTheSetMacAndFramesCarryTheSetAppId() {
        start();
        send(new Intent(BLEService.ACTION_SET_APP_ID).putExtra(BLEService.SET_APP_ID_DATA, new byte[]{1, 2, 3, 4}));
        // The frame later still carries {1, 2, 3, 4}, so this 3-byte ID does not replace the
        // 4-byte one.
        send(new Intent(BLEService.ACTION_SET_APP_ID).putExtra(BLEService.SET_APP_ID_DATA, new byte[]{9, 9, 9}));
        LockDevice other = new LockDevice("00:11:22:33:44:55");
        send(new Intent(BLEService.ACTION_SET_LE_MAC).putExtra(BLEService.SET_LE_MAC_DATA, MAC));
        send(new Intent(BLEService.START_LE_SCAN));
        other.advertise();
        // No GATT is opened for an address other than the one set.
        assertTrue(shadowOf(other.device).getBluetoothGatts().isEmpty());

        LockDevice lock = connect();
        assertEquals(BLEService.RECEIVER_CONNECT_SUCCESS, lastBroadcast().getAction());
        // No scan callbacks remain, so connecting stopped the scan.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        send(new Intent(BLEService.ACTION_QUERY));
        // The lock does not answer here; the check only decodes the written frame, whose bytes 2
        // to 5 are the app ID.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Arrays.copyOfRange(lock.written(), 2, 6));

        // A second scan while connected connects again and closes the handle that it replaces.
        BluetoothGatt first = shadowOf(lock.device).getBluetoothGatts().get(0);
        send(new Intent(BLEService.START_LE_SCAN));
        lock.advertise();
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void scanWithoutMatchStopsAfterScanPeriodAndFailedDiscoveryIsReported() {
        start();
        send(new Intent(BLEService.START_LE_SCAN));
        // No MAC has been set yet, so the advertisement matches nothing and the scan keeps
        // running.
        new LockDevice(MAC).advertise();
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        // The service's scheduled stop falls within these 10000 ms, after which the scan callback
        // is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        LockDevice lock = new LockDevice(MAC);
        send(new Intent(BLEService.ACTION_SET_LE_MAC).putExtra(BLEService.SET_LE_MAC_DATA, MAC));
        send(new Intent(BLEService.START_LE_SCAN));
        lock.advertise();
        BluetoothGatt gatt = shadowOf(lock.device).getBluetoothGatts().get(0);
        // Calls the callback directly instead of accept(), so discovery reports failure and no
        // service is offered.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BLEService.RECEIVER_CONNECT_FAILURE, lastBroadcast().getAction());

        // A device without the lock's service leaves the notice characteristic null; that is no crash.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BLEService.RECEIVER_CONNECT_SUCCESS, lastBroadcast().getAction());
    }

    @Test
    public void commandsBroadcastTheLockValuesAndLaterFramesCarryItsKey() {
        start();
        LockDevice lock = connect();
        // Set after connecting; answer() reads these fields at the moment it replies.
        lock.key = 0x5a;
        lock.battery = 87;
        lock.unuploaded = true;
        lock.rideTime = new byte[]{0, 0, 0x0e, 0x10};
        lock.userId = new byte[]{0, 0, 0x30, 0x39};

        Intent key = command(lock, BLEService.ACTION_GET_UNLOCK_KEY);
        assertEquals(BLEService.RECEIVER_UNLOCK_KEY, key.getAction());
        // A missing extra would yield the default 0, so the nonzero values make the check
        // meaningful.
        assertEquals(0x5a, key.getByteExtra(BLEService.RECEIVER_UNLOCK_KEY_RESULT, (byte) 0));
        // Results are addressed to the app's own package.
        assertEquals(app.getPackageName(), key.getPackage());

        Intent unlock = command(lock, BLEService.ACTION_UNLOCK);
        // Byte 6 of the unlock frame is the key taken from the key reply.
        assertEquals(0x5a, lock.written()[6]);
        assertEquals(BLEService.RECEIVER_UNLOCK, unlock.getAction());
        assertEquals(1, unlock.getByteExtra(BLEService.RECEIVER_UNLOCK_RESULT, (byte) 0));

        Intent query = command(lock, BLEService.ACTION_QUERY);
        assertEquals(BLEService.RECEIVER_QUERY, query.getAction());
        // The default is -1 because UNLOCKED is 0 and would match a missing extra.
        assertEquals(LockDevice.UNLOCKED, query.getByteExtra(BLEService.RECEIVER_QUERY_LOCKSTATUS, (byte) -1));
        assertEquals(87, query.getByteExtra(BLEService.RECEIVER_QUERY_BATTERYCAPACITY, (byte) 0));
        assertEquals(1, query.getByteExtra(BLEService.RECEIVER_QUERY_ISUNUPLOAD, (byte) 0));

        Intent lockResult = command(lock, BLEService.ACTION_LOCK);
        assertEquals(BLEService.RECEIVER_LOCK, lockResult.getAction());
        assertEquals(1, lockResult.getByteExtra(BLEService.RECEIVER_LOCK_RESULT, (byte) 0));
        // The lock frame carried the right key, so the lock's status changed.
        assertEquals(LockDevice.LOCKED, lock.lockStatus);

        Intent ride = command(lock, BLEService.ACTION_GET_UNUPLOAD);
        assertEquals(BLEService.RECEIVER_GET_UNUPLOAD, ride.getAction());
        assertArrayEquals(new byte[]{0, 0, 0x0e, 0x10}, ride.getByteArrayExtra(BLEService.RECEIVER_GET_UNUPLOAD_RIDETIME));
        assertArrayEquals(new byte[]{0, 0, 0x30, 0x39}, ride.getByteArrayExtra(BLEService.RECEIVER_GET_UNUPLOAD_USERID));

        Intent clean = command(lock, BLEService.ACTION_CLEAN_UNUPLOAD);
        assertEquals(BLEService.RECEIVER_CLEAN_UNUPLOAD, clean.getAction());
        assertEquals(1, clean.getByteExtra(BLEService.RECEIVER_CLEAN_UNUPLOAD_RESULT, (byte) 0));
        assertFalse(lock.unuploaded);
    }

    @Test
    public void readDataFailsBeforeAConnectionAndReachesOnCharacteristicReadAfterIt() {
        start();
        send(new Intent(BLEService.READ_DATA));
        assertTrue(logged("Read failed. GattCharacteristic is null."));

        LockDevice lock = connect();
        // The query answer sets the notice characteristic's value, so the read below returns
        // bytes.
        command(lock, BLEService.ACTION_QUERY);
        send(new Intent(BLEService.READ_DATA));
        BluetoothGatt gatt = shadowOf(lock.device).getBluetoothGatts().get(0);
        // The logged hex must equal the bytes the shadow served for the read.
        assertTrue(logged("onCharacteristicRead value: " + CRC16.bytesToHexString(shadowOf(gatt).getLatestReadBytes())));
    }

    @Test
    public void stopDisconnectsAndClosesTheGattCancelsTheScanAndUnregisters() {
        ServiceController<BLEService> service = start();
        LockDevice lock = connect();
        // Leaves a scan, and its delayed stop, pending when the service is destroyed.
        send(new Intent(BLEService.START_LE_SCAN));
        BluetoothGatt gatt = shadowOf(lock.device).getBluetoothGatts().get(0);

        service.destroy();
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        // Duration.ZERO means nothing is left scheduled on the main looper, so destroy cancelled
        // the scan's delayed stop.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        send(new Intent(BLEService.ACTION_QUERY));
        // The missing "action:" log shows the receiver was unregistered.
        assertFalse(logged("action: " + BLEService.ACTION_QUERY));
    }
}
