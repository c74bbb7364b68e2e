/*
 * Scans for Bluetooth Low Energy devices for up to ten seconds, lists each newly seen device name
 * in a RecyclerView and connects to the first device whose name contains either of two fixed
 * markers, stopping the scan at that point. The GATT callbacks then run in order: on connection
 * the client cache is refreshed and services are discovered, and discovery turns on notifications
 * for the 6e400003 characteristic by writing its configuration descriptor. Each notification
 * arrives on a Bluetooth thread and is posted to the UI thread, where its bytes are appended to
 * logView as hex. The send button writes a fixed text to the 6e400002 characteristic in 20-byte
 * pieces from a background thread. The fields gatt, address and deviceAdapter are shared by the
 * scan callback, the GATT callbacks and the button handler.
 */
package kr.welvilin.kyauth.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.DeviceAdapter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kr.welvilin.kyauth.R;

public class BleMainActivity extends Activity implements View.OnClickListener {
    public BluetoothAdapter bluetoothAdapter;
    public DeviceAdapter deviceAdapter;

    /**
     * Set by connectDevice and cleared by onDestroy; the GATT callbacks and the send thread read
     * it, so it is null before the first connection and after the screen closes.
     */
    public BluetoothGatt gatt;
    public Handler handler;
    public String address;

    /**
     * Scan results can arrive on a Bluetooth thread, so all work, including changes to the
     * adapter's device list, is posted to the UI thread.
     */
    @SuppressLint("NewApi")
    public final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String name = device.getName();


                    if(name != null)
                    {
                        if(device.getName().contains("KY_BLE")  || device.getName().contains("FR:R20:SN1018"))
                        {
                            // address is set before connectDevice runs, so inside it the saved
                            // address always equals the device's and only a non-null gatt decides
                            // between reconnecting the existing client and opening a new one.
                            address = device.getAddress();

                            BleMainActivity.this.connectDevice(device.getName(), device.getAddress());
                            // Stopping here ends the scan as soon as one matching device is found,
                            // without waiting for the ten-second timeout.
                            BleMainActivity.this.scanLeDevices(false);
                        }

                    }

                    // 같은 이름의 기기가 목록에 없을 때만 추가
                    DeviceAdapter adapter = BleMainActivity.this.deviceAdapter;
                    // Devices are deduplicated by name, not address: two devices sharing a name
                    // appear once, and unnamed devices are never listed.
                    if (device.getName() != null) {
                        boolean found = false;
                        for (int i = 0; i < adapter.devices.size(); i++) {
                            if (device.getName().equals(adapter.devices.get(i).getName())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            adapter.devices.add(device);
                        }
                    }
                    BleMainActivity.this.deviceAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @SuppressLint("NewApi")
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Converts the value to hex here on the callback thread and posts only the view update,
        // since views may only be touched on the UI thread; for example bytes {0x01, (byte) 0xAB}
        // append "\n01 ab ".
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            if(characteristic.getUuid().toString().equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))
            {
                final byte[] data = characteristic.getValue();

                String  hexString = bytesToHex(data);

                BleMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logView.append("\n" + hexString);
                    }
                });
            }
        }

        // Only successful reads of the notify characteristic are logged, and the whole log text is
        // rebuilt and replaced rather than appended.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(characteristic.getUuid().toString().equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))
                {
                    final byte[] data = characteristic.getValue();

                    String  hexString = bytesToHex(data);
                    final String text = logView.getText().toString();

                    final String logText = text + "\n" + hexString;

                    BleMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logView.setText(logText);
                        }
                    });
                }
            }
        }

        // Only the connected state is handled; a disconnect leaves gatt in place, so a later
        // connectDevice for the same address reuses it through gatt.connect().
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 숨겨진 refresh 메서드로 GATT 캐시를 비움
                try {
                    // If the method is missing or fails, getMethod or invoke throws, the exception
                    // is ignored and discovery below still runs.
                    Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                    if (refreshMethod != null) {
                        refreshMethod.invoke(gatt, new Object[0]);
                    }
                } catch (Exception e) {
                    e.toString();

                }
                // The results arrive in onServicesDiscovered, which is what subscribes to
                // notifications; without this call nothing would ever be logged.
                gatt.discoverServices();

            }

        }

        // Walks every characteristic of every service and acts only on the 6e400003
        // characteristic; a failed discovery status does nothing, so notifications stay off until
        // a later discovery succeeds.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();

                Iterator<BluetoothGattService> serviceIter = services.iterator();
                while (serviceIter.hasNext()) {
                    BluetoothGattService service = serviceIter.next();
                    UUID uuid = service.getUuid();

                    String log = "onServicesDiscovered: service = " + uuid;

                    Iterator<BluetoothGattCharacteristic> charIter = service.getCharacteristics().iterator();
                    while (charIter.hasNext()) {
                        BluetoothGattCharacteristic characteristic = charIter.next();
                        uuid = characteristic.getUuid();

                        log = "onServicesDiscovered: characteristic=" + uuid;


                        if (!characteristic.getUuid().toString().equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
                            continue;
                        }

                        // Uses the activity's gatt field rather than the callback parameter, so
                        // once onDestroy has set it to null, late discovery results subscribe
                        // nothing.
                        if (BleMainActivity.this.bluetoothAdapter == null || BleMainActivity.this.gatt == null) {
                            continue;
                        }

                        // This only enables delivery on the phone side; the peripheral starts
                        // sending once the descriptor write below reaches it.
                        BleMainActivity.this.gatt.setCharacteristicNotification(characteristic, true);

                        if (characteristic.getUuid().toString().equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
                            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

                            String descLog = null;
                            int count = 0;
                            while(count< descriptors.size()) {
                                descLog ="SDLKJFLSDJKLDJL " +  descriptors.get(count).getUuid();
                                descLog.toString();
                                count++;
                            }

                            // 알림을 켜기 위해 CCCD 디스크립터에 기록
                            BluetoothGattDescriptor cccd = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            // 0x2902 is the standard Client Characteristic Configuration
                            // descriptor; cccd is used without a null check, so the characteristic
                            // must have it or this throws NullPointerException on the Bluetooth
                            // thread.
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            BleMainActivity.this.gatt.writeDescriptor(cccd);
                        }
                    }
                }
            }
        }
    };

    public static final int DEFAULT_FLAG = 0;

    static {
        "0123456789ABCDEF".toCharArray();
    }

    public  TextView logView;

    public BleMainActivity() {
        super();
    }

    /**
     * Only the test send button is handled, and nothing is sent before a GATT connection exists.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.testSendButton:
            {
                if (BleMainActivity.this.gatt == null) {
                    return;
                }

                String message = "byejune\nhahahhahahahahahahahaha\nkakakkakakakakaakkak\nokokookookookooooooo\nend";
                byte[] data = message.getBytes();

                // The text is split into loop full 20-byte chunks and one final chunk of remain
                // bytes; for example 75 bytes give loop 3 and remain 15, sent as bytes 0–19,
                // 20–39, 40–59 and then 60–74.
                int length = data.length;
                int chunkSize = 20;

                int loop = length / chunkSize;
                int remain = length % chunkSize;

                // The writes and their pauses run off the UI thread, one send at a time.
                final BluetoothGatt gatt = BleMainActivity.this.gatt;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Locking the activity makes a second press wait until the first thread
                        // has sent every chunk, so the pieces of two sends never interleave.
                        synchronized (BleMainActivity.this) {
                            Iterator<BluetoothGattService> serviceIter = gatt.getServices().iterator();
                            while (serviceIter.hasNext()) {

                                BluetoothGattService service = serviceIter.next();

                                Iterator<BluetoothGattCharacteristic> charIter = service.getCharacteristics().iterator();
                                while (charIter.hasNext()) {
                                    BluetoothGattCharacteristic characteristic = charIter.next();

                                    // Every characteristic with the 6e400002 UUID receives the
                                    // full message; all others are skipped.
                                    if (!characteristic.getUuid().toString().equals("6e400002-b5a3-f393-e0a9-e50e24dcca9e")) {
                                        continue;
                                    }

                                    // 20바이트씩 나누어 전송
                                    int offset = 0;
                                    for (int i = 0; i < loop; i++) {
                                        characteristic.setValue(Arrays.copyOfRange(data, offset, offset + chunkSize));
                                        // The write is queued and completes later, so the 500 ms
                                        // pause keeps the next setValue from replacing the value
                                        // while this write may still be pending; an interrupt only
                                        // cuts the pause short and sending continues.
                                        gatt.writeCharacteristic(characteristic);
                                        try
                                        {
                                            Thread.sleep(500);
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        offset += chunkSize;
                                    }

                                    // When the length is an exact multiple of 20, remain is 0 and
                                    // this copies an empty range, so a zero-length write is still
                                    // sent; for example 60 bytes give three full chunks and then
                                    // copyOfRange(data, 60, 60).
                                    characteristic.setValue(Arrays.copyOfRange(data, length - remain, length));
                                    gatt.writeCharacteristic(characteristic);
                                    try
                                    {
                                        Thread.sleep(500);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }).start();
                break;
            }
        }
    }

    /**
     * Sets up the list and button before the Bluetooth checks, then scans at once if Bluetooth is
     * on, or asks the user to enable it and waits for onActivityResult with request code 2200.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ble_main);

        RecyclerView recyclerView = this.findViewById(R.id.recyclerView);
        deviceAdapter = new DeviceAdapter(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(deviceAdapter);
        findViewById(R.id.testSendButton).setOnClickListener(this);
        logView = findViewById(R.id.bleTestTextView);

        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "해당 기기는 저전력 블루투스가 지원되지 않습니다.", Toast.LENGTH_SHORT).show();
            // finish only schedules the close and does not return, so the lines below still run on
            // a device without Bluetooth Low Energy.
            this.finish();
        }

        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
            scanLeDevices(true);
        }
        else {
            this.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2200);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A scan still running would connect to a device found after the screen is gone.
        if (this.bluetoothAdapter != null) {
            scanLeDevices(false);
        }

        if (this.gatt == null) {
            return;
        }

        // close releases the client for good, unlike disconnect; clearing the field makes
        // onServicesDiscovered skip subscribing and connectDevice open a new client.
        this.gatt.close();
        this.gatt = null;
    }

    /**
     * Lowercase hex with a space after each byte, e.g. {0x0A, (byte) 0xFF} gives "0a ff "; masking
     * with 0xff passes each byte as an int from 0 to 255.
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes)
            sb.append(String.format("%02x ", b & 0xff));
        return sb.toString();
    }

    /**
     * Reuses the existing client through connect() when the address matches the saved one and a
     * client exists; otherwise opens a new client with autoConnect true, which lets the platform
     * connect whenever the device comes into range. Does nothing without an adapter or address.
     */
    private void connectDevice(String name, String deviceAddress) {
        if (this.bluetoothAdapter == null || deviceAddress == null) {
            return;
        }

        if ((this.address != null) && (deviceAddress.equals(this.address)) && (this.gatt != null)) {
            this.gatt.connect();
        }
        else {
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(deviceAddress);
            if (device != null) {
                this.gatt = device.connectGatt(this, true, this.gattCallback);
                this.address = deviceAddress;
            }
        }
    }

    /**
     * Each start posts a fresh ten-second stop, so starting twice leaves two pending stops; the
     * Handler is created on the first start on the UI thread, where every caller here runs, and
     * stopping needs a non-null bluetoothAdapter.
     */
    public final void scanLeDevices(boolean enable) {
        if (!enable) {
            this.bluetoothAdapter.stopLeScan(this.scanCallback);
        }
        else {
            if (this.handler == null) {
                this.handler = new Handler();
            }
            // 10초 후 스캔 중지
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BleMainActivity.this.scanLeDevices(false);
                }
            }, 10000);

            this.bluetoothAdapter.startLeScan(this.scanCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored.
        if ((requestCode == 2200) && (resultCode == RESULT_CANCELED)) {
            Toast.makeText(this, "블루투스를 활성화하여야 기능을 사용할 수 있습니다.", Toast.LENGTH_SHORT).show();
        }
        else if ((requestCode == 2200) && (resultCode == RESULT_OK)) {
            this.scanLeDevices(true);
        }
    }
}
