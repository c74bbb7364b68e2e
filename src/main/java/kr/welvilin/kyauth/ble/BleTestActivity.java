/*
 * Connects to a paired Bluetooth device over a classic RFCOMM serial link and exchanges text lines
 * with it. Once Bluetooth is on, the bonded devices are offered in a dialog; the chosen one is
 * connected on a worker thread, after which output and inputStream are set and a LineReader is
 * started with this activity and a UI-thread Handler. The send button writes the typed text plus a
 * newline to output, and onDestroy interrupts the reader and closes the socket.
 */
package kr.welvilin.kyauth.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ble.LineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kr.welvilin.kyauth.R;

public class BleTestActivity extends Activity {

    public BluetoothAdapter adapter;
    public Set<BluetoothDevice> bondedDevices;
    public BluetoothDevice selectedDevice;
    /**
     * socket, output, inputStream and readThread stay null until a connection succeeds; the
     * connecting thread sets them and the UI thread reads them.
     */
    public BluetoothSocket socket = null;
    public OutputStream output = null;
    public InputStream inputStream = null;
    public Thread readThread = null;

    public TextView receiveLog;
    public EditText sendInput;
    public Button sendButton;

    public byte[] readBuffer;
    public int readBufferPosition;
    public int bondedCount;

    public BleTestActivity() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_test);

        receiveLog = findViewById(R.id.textView_receive);
        sendInput = findViewById(R.id.editText_send);
        sendButton = findViewById(R.id.button_send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before a connection exists output is null, so the write throws
                // NullPointerException, which the catch below absorbs; the text is encoded with
                // the platform default charset.
                String msg = sendInput.getText().toString();
                msg += "\n";
                try {
                    output.write(msg.getBytes());
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        adapter = BluetoothAdapter.getDefaultAdapter();

        // Without a Bluetooth adapter nothing further happens and no dialog appears.
        if(adapter != null) {
            if (adapter.isEnabled()) {
                showPairedDevices();
            }
            else {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 10);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 10 is the enable request made in onCreate; refusing it closes the activity.
        switch(requestCode) {
            case 10:
                if (resultCode == RESULT_OK) {
                    showPairedDevices();
                }
                else {
                    finish();
                }
                break;
        }
    }

    /**
     * With no bonded devices no dialog is shown; otherwise one item per bonded device name is
     * listed with "취소" last, and since the dialog ignores back and outside taps, choosing an item
     * is the only way out.
     */
    public final void showPairedDevices() {
        bondedDevices = adapter.getBondedDevices();
        bondedCount = bondedDevices.size();

        if (bondedCount == 0) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle("페어링 되어 있는 블루투스 디바이스 목록");

        List<String> list = new ArrayList<String>();
        Iterator<BluetoothDevice> deviceIter = bondedDevices.iterator();
        while(deviceIter.hasNext()) {
            BluetoothDevice device = deviceIter.next();
            list.add(device.getName());
        }
        list.add("취소");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped item is mapped back to a device by name, so when two bonded devices
                // share a name the first one the iterator returns is used.
                String name = items[item].toString();
                Iterator<BluetoothDevice> deviceIter = bondedDevices.iterator();

                while(deviceIter.hasNext()) {
                    BluetoothDevice device = deviceIter.next();
                    if(name.equals(device.getName())) {
                        selectedDevice = device;
                        break;
                    }
                }

                // 취소를 선택하면 연결할 기기가 없음
                if (selectedDevice == null) {
                    return;
                }

                // 00001101-0000-1000-8000-00805f9b34fb is the standard Serial Port Profile UUID.
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

                // Created here on the UI thread, so anything posted to it runs on the UI thread.
                final Handler handler = new Handler();
                // connect blocks, so the connection is made off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            socket = selectedDevice.createRfcommSocketToServiceRecord(uuid);
                            // connect blocks until the link is up or throws IOException. On failure,
                            // output and input stay null, the socket is closed and no reader thread
                            // starts.
                            socket.connect();

                            output = socket.getOutputStream();
                            inputStream = socket.getInputStream();
                            // The read buffer and its position are reset before the reader thread
                            // starts, so each connection begins with an empty 1024-byte buffer.
                            readBufferPosition = 0;
                            readBuffer = new byte[1024];
                            readThread= new Thread(new LineReader(
                                    BleTestActivity.this, handler));
                            readThread.start();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            closeSocket();
                        }
                    }
                }).start();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The reader thread is stopped, and closing the socket closes its streams too.
        if (readThread != null) {
            readThread.interrupt();
        }
        closeSocket();
    }

    /**
     * Does nothing when no socket was ever created; the field keeps the closed socket, and a
     * failure to close is only printed.
     */
    private void closeSocket() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
