/*
 * Runs as an unbound background service that drives a single BLE peripheral, taking every command
 * as a broadcast and answering with broadcasts. A client sets the target address with
 * ACTION_SET_LE_MAC, and may set an app ID, before sending START_LE_SCAN. The scan callback
 * matches that address, stops the scan through mHandler and calls connect. The GATT callback then
 * discovers services, caches the read, write and notice characteristics, enables notices and
 * broadcasts RECEIVER_CONNECT_SUCCESS or RECEIVER_CONNECT_FAILURE. Command actions become byte
 * arrays from mBTCmd sent through write(), and every notified value goes back to
 * mBTCmd.dealReceivedCmds; the receiver, handler and Bluetooth callbacks all share the instance
 * fields.
 */
package com.zentatix.bt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.util.UUID;

public class BLEService extends Service {

    /**
     * Null when the device has no Bluetooth; every method that touches Bluetooth checks it first.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only by the scan callback when an advertisement matches mBleDeviceMac; connect() opens
     * its connection to this device.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Handle of the current connection; connect() closes the previous one before replacing it.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * All three are filled only in onServicesDiscovered and stay null until then, or when the
     * device lacks them; write() and read() then log and return.
     */
    private BluetoothGattCharacteristic mReadCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNoticeCharacteristic;

    /**
     * True from startLeScan until the handler or onDestroy stops the scan; it keeps a second
     * startLeScan from starting a parallel scan.
     */
    private boolean mScanning;
    /**
     * Lets onDestroy tell whether onCreate got as far as registering the receiver.
     */
    private boolean mReceiverRegistered;
    /**
     * Scan timeout in milliseconds, so 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final int STOP_LESCAN = 1;

    public static final String ACTION_SET_LE_MAC = "com.zentatix.bt.setLeMac";
    public static final String SET_LE_MAC_DATA = "set_le_mac_data";
    public static final String ACTION_SET_APP_ID = "com.zentatix.bt.setAppId";
    public static final String SET_APP_ID_DATA = "set_app_id_data";
    public static final String START_LE_SCAN = "com.zentatix.bt.startLeScan";

    /**
     * Each command action maps, in mCommandReceiver, to one command from mBTCmd written to the
     * write characteristic.
     */
    public static final String ACTION_GET_UNLOCK_KEY = "com.zentatix.bt.getUnlockKey";
    public static final String ACTION_UNLOCK = "com.zentatix.bt.unlock";
    public static final String ACTION_LOCK = "com.zentatix.bt.lock";
    public static final String ACTION_QUERY = "com.zentatix.bt.query";
    public static final String ACTION_GET_UNUPLOAD = "com.zentatix.bt.getUnupload";
    public static final String ACTION_CLEAN_UNUPLOAD = "com.zentatix.bt.cleanUnupload";

    /**
     * Result action names and their extra keys, public so receivers of results can match them;
     * within this class only the two connect actions below are broadcast.
     */
    public static final String RECEIVER_LOCK = "com.zentatix.bt.receiverlock";
    public static final String RECEIVER_LOCK_RESULT = "receiver_lock_result";
    public static final String RECEIVER_UNLOCK_KEY = "com.zentatix.bt.receiverunlockkey";
    public static final String RECEIVER_UNLOCK_KEY_RESULT = "receiver_unlock_key_result";
    public static final String RECEIVER_UNLOCK = "com.zentatix.bt.receiverunlock";
    public static final String RECEIVER_UNLOCK_RESULT = "receiver_unlock_result";
    public static final String RECEIVER_QUERY = "com.zentatix.bt.receiverquery";
    public static final String RECEIVER_QUERY_LOCKSTATUS = "receiver_query_lockstatus";
    public static final String RECEIVER_QUERY_BATTERYCAPACITY = "receiver_query_batterycapacity";
    public static final String RECEIVER_QUERY_ISUNUPLOAD = "receiver_query_isunupload";
    public static final String RECEIVER_GET_UNUPLOAD = "com.zentatix.bt.receivergetunupload";
    public static final String RECEIVER_GET_UNUPLOAD_RIDETIME = "receiver_getunupload_ridetime";
    public static final String RECEIVER_GET_UNUPLOAD_USERID = "receiver_getunupload_userid";
    public static final String RECEIVER_CLEAN_UNUPLOAD = "com.zentatix.bt.receivercleanunupload";
    public static final String RECEIVER_CLEAN_UNUPLOAD_RESULT = "receiver_cleanunupload_result";

    public static final String RECEIVER_CONNECT_SUCCESS = "com.zentatix.bt.GATT_SUCCESS";
    public static final String RECEIVER_CONNECT_FAILURE = "com.zentatix.bt.GATT_FAILURE";

    /**
     * Triggers read(); the value that comes back is only logged in onCharacteristicRead.
     */
    public static final String READ_DATA = "com.zentatix.bt.readData";

    /**
     * Signature permission, declared in the manifest, that a sender needs below Android 13 to
     * reach the command receiver. This app holds it, and only apps signed with the same key can.
     */
    private static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
            "com.zentatix.bt.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /**
     * Target address for the scan, compared with String.equals against device.getAddress(), so it
     * must match that format exactly, including letter case.
     */
    private String mBleDeviceMac;
    private String mBluetoothGattMac;

    public static final UUID SERVICE_UUID = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7");
    public static final UUID CHAR_WRITE_UUID = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CBA");
    public static final UUID CHAR_READ_UUID = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB8");
    /**
     * Same UUID as CHAR_READ_UUID, so mReadCharacteristic and mNoticeCharacteristic resolve to the
     * same characteristic and read() reads the one that notices come from.
     */
    public static final UUID CHAR_NOTICE_UUID = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB8");
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing it tells the
     * device to send notices.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Binding is refused, so clients reach the service only through the broadcasts registered in
     * onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first, before any early return, so the receiver and GATT callback always find it
        // set.
        mBTCmd = new BTCMD(BLEService.this);

        // Initializes Bluetooth adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Check if Bluetooth is not supported on the device.
        if (mBluetoothAdapter == null) {
            LogUtil.d("Bluetooth not support!");
            // The early return skips registering the receiver, so no command reaches the service
            // and mReceiverRegistered stays false for onDestroy.
            return;
        }

        // Check if Bluetooth is not open.
        if (!mBluetoothAdapter.isEnabled()) {
            LogUtil.d("Bluetooth not open, need open it.");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // A Service context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK. The service does not wait for the user's answer.
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableIntent);
        }

        // Check if BLE Bluetooth is support on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            LogUtil.d("BLE is not supported.");
            // Only a warning: registration still goes ahead.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }


        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SET_APP_ID);
        filter.addAction(ACTION_SET_LE_MAC);
        filter.addAction(START_LE_SCAN);

        filter.addAction(ACTION_GET_UNLOCK_KEY);
        filter.addAction(ACTION_UNLOCK);
        filter.addAction(ACTION_LOCK);
        filter.addAction(ACTION_QUERY);
        filter.addAction(ACTION_GET_UNUPLOAD);
        filter.addAction(ACTION_CLEAN_UNUPLOAD);
        filter.addAction(READ_DATA);
        // Context.RECEIVER_NOT_EXPORTED exists only from Android 13 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCommandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 a registered receiver is exported; the signature permission keeps
            // other apps' broadcasts out in the same way.
            registerReceiver(mCommandReceiver, filter, DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
        // Set only after a registration has been made, so onDestroy unregisters exactly once.
        mReceiverRegistered = true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("onDestroy");
        //释放BluetoothGatt连接
        if (mBluetoothGatt != null) {
            LogUtil.d("BluetoothGatt disconnect");
            // Only disconnects; the handle is closed later in onConnectionStateChange when the
            // disconnected state arrives.
            mBluetoothGatt.disconnect();
        }

        //清除Handler消息
        mHandler.removeMessages(STOP_LESCAN);
        // The removed message was what stopped a running scan, so stop it here.
        if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // 不支持蓝牙时onCreate提前返回，接收器未注册
        if (mCommandReceiver != null && mReceiverRegistered) {
            unregisterReceiver(mCommandReceiver);
            mReceiverRegistered = false;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the base class default; no intent is processed here, so starting the service
        // only matters for its first onCreate.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 设置需要连接的MAC地址
     */
    public void setLeMac(String mac){
        // Not validated; a null or mistyped address simply never matches in onLeScan.
        mBleDeviceMac = mac;
        LogUtil.d("mBleDeviceMac: "+mBleDeviceMac );
    }

    /**
     * 开始扫描MAC地址的广播
     */
    public void startLeScan(){
        //蓝牙适配器不可用时直接返回
        if (mBluetoothAdapter == null) {
            return;
        }
        //防止重复多次调用LeScan方法
        if (mScanning) {
            return;
        }
        // Set before the scan starts, so a command arriving meanwhile is turned away by the check
        // above.
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        // Timeout example: if no matching device advertises within 10000 ms, the handler stops the
        // scan and clears mScanning, and a later START_LE_SCAN can scan again.
        mHandler.sendEmptyMessageDelayed(STOP_LESCAN, SCAN_PERIOD);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Called for every advertisement received, often several times for the same device.
            LogUtil.d("device.getName: "+device.getName());
            LogUtil.d("device.getAddress: "+device.getAddress());

            // equals returns false when mBleDeviceMac is null, so a scan started before any
            // address is set only logs devices.
            if (device.getAddress().equals(mBleDeviceMac)) {
                LogUtil.d("discover: " + device.getAddress());

                mBluetoothDevice = device;

                //删除停止搜索的handler
                mHandler.removeMessages(STOP_LESCAN);

                //关闭搜索
                mHandler.sendEmptyMessage(STOP_LESCAN);

                // connect() checks only that the address is non-null; the connection goes to
                // mBluetoothDevice, set on the line above.
                connect(mBleDeviceMac);

            }
        }
    };

    /**
     * With no Looper argument, the Handler uses the looper of the thread that created the service,
     * so stop messages run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP_LESCAN:
                    // Clearing the flag here is what lets a later startLeScan run.
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    break;
            }
        }
    };


    /**
     * 接收命令
     */
    private BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d("action: " + action);
            // The filter admits only the actions tested below, so action is one of these strings.
            if (action.equals(ACTION_SET_APP_ID)) {//set AppID
                // Null when the extra is absent; it is passed on as it is.
                byte[] appId = intent.getByteArrayExtra(SET_APP_ID_DATA);
                LogUtil.d("ACTION_SET_APP_ID appId: "+CRC16.bytesToHexString(appId));
                mBTCmd.setID(appId);
            }else if (action.equals(ACTION_SET_LE_MAC)) {//set Mac
                String mac = intent.getStringExtra(SET_LE_MAC_DATA);
                LogUtil.d("SET_LE_MAC mac: "+mac );
                setLeMac(mac);
            }else if (action.equals(START_LE_SCAN)) {//start scan
                startLeScan();
            }else if (action.equals(ACTION_GET_UNLOCK_KEY)) { //get unlock key
                // Before services are discovered, write() logs and drops the command; any reply
                // from the device arrives as a notification handled by mBTCmd.
                write(mBTCmd.getUnlockKeyCmd());
            }else if (action.equals(ACTION_UNLOCK)) { //send unlock
                write(mBTCmd.getUnlockCmd());
            }else if (action.equals(ACTION_LOCK)) { //send lock
                write(mBTCmd.getLockCmd());
            }else if (action.equals(ACTION_QUERY)) { //send query
                write(mBTCmd.getQueryCmd());
            }else if (action.equals(ACTION_GET_UNUPLOAD)) { //send get unupload
                write(mBTCmd.getGetUnuploadCmd());
            }else if (action.equals(ACTION_CLEAN_UNUPLOAD)) { //send clean unupload
                write(mBTCmd.getCleanUnuploadCmd());
            }else if (action.equals(READ_DATA)) { //read data
                read();
            }

        }
    };


    /**
     * 连接BLE设备
     */

    public boolean connect(final String address) {
        // Fails without touching the current handle.
        if (mBluetoothAdapter == null || address == null) {
            LogUtil.w("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }


        // A further advertisement or a second scan connects again; the handle it replaces is closed.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // 以autoConnect为false的方式直接连接扫描到的BLE设备
        mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, mGattCallback);
        LogUtil.d("Trying to create a new connection.");
        // A non-null handle means only that the attempt started; the real outcome arrives in
        // onConnectionStateChange and onServicesDiscovered.
        if (mBluetoothGatt != null) {
            LogUtil.d("Connect succeed.");
            mBluetoothGattMac = address;
            return true;
        } else {
            LogUtil.e("BluetoothGatt null.");
            return false;
        }


    }


    /**
     * GATT客户端回调：连接状态、服务发现、特征值读写及通知
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        /**
         * Updated value as a result of a characteristic notification
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogUtil.d("onCharacteristicChanged uuid: "+characteristic.getUuid().toString() );
            LogUtil.d("onCharacteristicChanged value: "+CRC16.bytesToHexString(characteristic.getValue()) );
            // Raw notified bytes go to mBTCmd, which received this service as its context when it
            // was created.
            mBTCmd.dealReceivedCmds(characteristic.getValue());
        }


        /**
         * Result of a characteristic read operation
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.d("onCharacteristicRead uuid: "+characteristic.getUuid().toString() );
            // The read result is only logged; no broadcast carries it.
            LogUtil.d("onCharacteristicRead value: "+CRC16.bytesToHexString(characteristic.getValue()) );
        }

        /**
         * Result of a characteristic write operation
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is only logged; a failed write is not retried.
            LogUtil.d("status = " + status);
            LogUtil.d("onCharacteristicWrite------>" + CRC16.bytesToHexString(characteristic.getValue()));

        }

        /**
         * connect to the gatt server Callback indicating when GATT client has
         * connected/disconnected to/from a remote GATT server.
         */

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Services must be discovered before getService can find anything, so the
            // characteristic lookup waits for onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.d("onConnectionStateChange Connect succeed.");
                //开始查找服务
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.d("onConnectionStateChange disconnected, gatt close.");
                //这里必须要释放资源
                gatt.close();
            }
        }

        /**
         * Result of a descriptor read operation
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        /**
         * Result of a descriptor write operation
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        /**
         * Callback reporting the RSSI for a remote device connection.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        /**
         * Callback invoked when the list of remote services, characteristics and
         * descriptors for the remote device have been updated, ie new services
         * have been discovered.
         */

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("onServicesDiscovered status: " + status);

                // These lookups go through the mBluetoothGatt field rather than the gatt
                // parameter; for the current connection both are the same handle.
                mReadCharacteristic = getCharacteristic(SERVICE_UUID, CHAR_READ_UUID);
                mWriteCharacteristic = getCharacteristic(SERVICE_UUID, CHAR_WRITE_UUID);
                mNoticeCharacteristic = getCharacteristic(SERVICE_UUID, CHAR_NOTICE_UUID);

                // 开通Notice监听
                setCharacteristicNotification(mNoticeCharacteristic, true);

                //广播连接成功
                Intent intent = new Intent();
                intent.setAction(RECEIVER_CONNECT_SUCCESS);
                // Success is announced only after service discovery and the characteristic
                // lookups, so a client may send command actions as soon as it receives this. The
                // descriptor write for notices may still be pending then; a command written
                // before it completes can be refused (write() logs the returned flag).
                sendBroadcast(intent);
            } else {
                LogUtil.w("onServicesDiscovered status: " + status);

                Intent intent = new Intent();
                // Clients receive this when discovery reports any status other than GATT_SUCCESS.
                intent.setAction(RECEIVER_CONNECT_FAILURE);
                sendBroadcast(intent);
            }
        }
    };



    /**
     * 根据UUID获取BluetoothGattService对象实例
     */

    private BluetoothGattService getService(UUID uuid) {
        // A null result here also makes getCharacteristic return null, which covers calls made
        // before any connection exists.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.e("BluetoothAdapter not initialized");
            return null;
        } else {
            // Returns null when the service was not found during discovery.
            return mBluetoothGatt.getService(uuid);
        }
    }

    /**
     * 获取BluetoothGattCharacteristic对象实例
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        LogUtil.d("serviceUUID: " + serviceUUID.toString());
        LogUtil.d("characteristicUUID: " + characteristicUUID.toString());
        BluetoothGattService gattService = getService(serviceUUID);
        if (gattService == null) {
            LogUtil.e("Can not find BluetoothGattService");
            return null;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUUID);
        if (gattCharacteristic == null) {
            LogUtil.e("Can not find BluetoothGattCharacteristic");
            return null;
        } else {
            return gattCharacteristic;
        }
    }

    /**
     * 使能notice
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.e("BluetoothAdapter not initialized");
            return false;
        }
        // Null when the device lacks the notice characteristic; the system call would dereference it.
        if (characteristic == null) {
            LogUtil.e("Notification failed. GattCharacteristic is null.");
            return false;
        }

        // This call only routes notices to this client inside the phone; its result says nothing
        // about the descriptor write below.
        boolean flag = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The device itself sends notices only once its client configuration descriptor says so.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Asynchronous; its completion reaches onDescriptorWrite, which only calls the base
            // class.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
        return flag;
    }

    /**
     * 写数据
     */
    private void write(byte[] data) {
        if (mWriteCharacteristic == null) {
            LogUtil.e("Write failed. GattCharacteristic is null.");
            return;
        }
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.e("BluetoothAdapter not initialized");
            return;
        }
        // The value is stored on the shared characteristic object first, then the write sends
        // whatever value that object holds.
        mWriteCharacteristic.setValue(data);

        // False means the write was not started, for example while another GATT operation is
        // pending; the command is then lost.
        boolean ret = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
        LogUtil.d("writeCharacteristic ret = " + ret);
    }

    /**
     * 读数据
     */
    private void read() {
        if (mReadCharacteristic == null) {
            LogUtil.e("Read failed. GattCharacteristic is null.");
            return;
        }
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.e("BluetoothAdapter not initialized");
            return;
        }
        // The value read arrives later in onCharacteristicRead.
        boolean ret = mBluetoothGatt.readCharacteristic(mReadCharacteristic);
        LogUtil.d("readCharacteristic = " + ret);
    }


    /**
     * Created in onCreate; it builds command byte arrays for write() and parses the bytes from
     * each notice.
     */
    private BTCMD mBTCmd;

}
