package com.zentatix.bt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the BLE lock device, which is hardware and is not rebuilt here. It plays the lock's
 * side over Robolectric's Bluetooth shadows: it advertises its address to the adapter's scan
 * callbacks, accepts the GATT connection that BLEService opens on it, and answers each frame that
 * the service writes, in the lock's frame format, from that frame and the state that its caller
 * gives.
 */
public class LockDevice {
    public static final byte UNLOCKED = 0;
    public static final byte LOCKED = 1;

    private static final byte STX = (byte) 0xfe;

    public final BluetoothDevice device;

    // The lock's state: the key it hands out, its status, battery and the unuploaded ride.
    public byte key;
    public byte lockStatus = LOCKED;
    public byte battery;
    public boolean unuploaded;
    public byte[] rideTime = new byte[4];
    public byte[] userId = new byte[4];

    private final Random random = new Random();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notice;
    // Set when the client writes the enable value to the notice's client configuration descriptor.
    private boolean notifying;

    public LockDevice(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Advertises: hands this device to each scan callback that the adapter holds. */
    public void advertise() {
        List<BluetoothAdapter.LeScanCallback> callbacks =
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Accepts the latest connection opened on this device: offers the lock's service and reports the connection. */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service =
                new BluetoothGattService(BLEService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEService.CHAR_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // CHAR_READ_UUID and CHAR_NOTICE_UUID are one characteristic: readable and notifying.
        notice = new BluetoothGattCharacteristic(BLEService.CHAR_NOTICE_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notice.addDescriptor(new BluetoothGattDescriptor(BLEService.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notice);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notice);
        shadowGatt.notifyConnection(device.getAddress());
        // The connection runs through discovery synchronously, so the latest write is the client's descriptor write, if any.
        notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowGatt.getLatestWrittenBytes());
    }

    /** The latest frame written to the lock, decoded; null when its STX or CRC is wrong. */
    public byte[] written() {
        return decode(shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * Answers the latest written frame with a notice; a bad frame or an unknown command gets none,
     * and nothing is sent until the client configuration descriptor enables notices.
     */
    public void answer() {
        byte[] frame = written();
        if (frame == null || !notifying) {
            return;
        }
        // Commands other than the key request act only when they carry the key that the lock handed out.
        boolean keyed = frame[6] == key;
        byte[] data;
        switch (frame[7]) {
            case 0x11:
                data = new byte[]{key};
                break;
            case 0x21:
            case 0x22:
                if (keyed) {
                    lockStatus = frame[7] == 0x21 ? UNLOCKED : LOCKED;
                }
                data = new byte[]{(byte) (keyed ? 1 : 0)};
                break;
            case 0x31:
                data = new byte[]{lockStatus, battery, (byte) (unuploaded ? 1 : 0)};
                break;
            case 0x51:
                data = new byte[8];
                System.arraycopy(rideTime, 0, data, 0, 4);
                System.arraycopy(userId, 0, data, 4, 4);
                break;
            case 0x52:
                if (keyed) {
                    unuploaded = false;
                    Arrays.fill(rideTime, (byte) 0);
                    Arrays.fill(userId, (byte) 0);
                }
                data = new byte[]{(byte) (keyed ? 1 : 0)};
                break;
            default:
                return;
        }
        byte num = (byte) (1 + random.nextInt(0xff));
        byte[] reply = encode(num, Arrays.copyOfRange(frame, 2, 6), key, frame[7], data);
        notice.setValue(reply);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notice, reply);
    }

    /** Checks STX and CRC, then undoes the encryption: byte 1 less 0x32 is the number, bytes 2 up to the CRC are XORed with it. */
    public static byte[] decode(byte[] frame) {
        if (frame == null || frame[0] != STX) {
            return null;
        }
        int crc = CRC16.calcCrc16(Arrays.copyOf(frame, frame.length - 2));
        if (frame[frame.length - 2] != (byte) (crc >> 8) || frame[frame.length - 1] != (byte) crc) {
            return null;
        }
        byte[] plain = frame.clone();
        plain[1] -= 0x32;
        for (int i = 2; i < plain.length - 2; i++) {
            plain[i] ^= plain[1];
        }
        return plain;
    }

    /** A frame in the lock's format: STX, number + 0x32, app ID, key, command, length, data, CRC (high byte first). */
    public static byte[] encode(byte num, byte[] appId, byte key, byte cmd, byte[] data) {
        byte[] frame = new byte[11 + data.length];
        frame[0] = STX;
        frame[1] = (byte) (num + 0x32);
        System.arraycopy(appId, 0, frame, 2, 4);
        frame[6] = key;
        frame[7] = cmd;
        frame[8] = (byte) data.length;
        System.arraycopy(data, 0, frame, 9, data.length);
        for (int i = 2; i < frame.length - 2; i++) {
            frame[i] ^= num;
        }
        int crc = CRC16.calcCrc16(Arrays.copyOf(frame, frame.length - 2));
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }
}
