/*
 * Sends a byte request over a BLE GATT connection. writeData appends a fixed four-byte trailer,
 * splits the result into 20-byte chunks and writes them in order to every characteristic whose
 * UUID matches a fixed string, retrying each refused write. The static writeFailed flag is shared
 * by all calls: once an interrupted retry sets it, every later writeData returns without writing.
 * toHex turns bytes into spaced lowercase hex text.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;

public class GattWriter {

    /**
     * Set only when a retry sleep is interrupted; nothing here clears it.
     */
    public static boolean writeFailed = false;

    /**
     * Each byte becomes two hex digits and a space, so {0x0A, 0xFF} gives "0a ff ".
     */
    public static String toHex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for(byte b : bytes){
            sb.append(String.format("%02x ", b&0xff));
        }
        return sb.toString();
    }

    public static void writeData(BluetoothGatt gatt, byte[] req, int req_length) {
        String resultString = "";
        if(gatt == null)
            return;

        if (writeFailed)
            return;

        byte[] crc_info = {0x01,0x02,0x03,0x04};
        // The trailer is written into req itself, so req needs at least req_length + 4 bytes or
        // arraycopy throws.
        System.arraycopy(crc_info,0,req,req_length,crc_info.length);
        req_length += crc_info.length; //crc 추가 및 정보
        // Example: req_length 41 becomes 45, which gives two full 20-byte chunks and a last chunk
        // of 5 bytes.
        int chunkCount = req_length / 20;
        int lastChunkLength = req_length % 20;

        byte[] data = req;
        String temp = "";
        for (byte x : data){
            temp = temp + String.format("%02X ", x & 0xFF);
        }

        List<BluetoothGattService> gattServices = gatt.getServices();
        for(int i = 0; i < gattServices.size(); i++) {
            BluetoothGattService service = gattServices.get(i);

            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
            for(int j = 0; j < gattCharacteristics.size(); j++) {
                BluetoothGattCharacteristic characteristic = gattCharacteristics.get(j);
                String uuid = characteristic.getUuid().toString();

                if(uuid.equals("6e400002-b5a3-f393-e0a9-e50e24dcca9e")) {
                    int chunk;
                    for (chunk = 0; chunk < chunkCount; chunk++) {
                        final byte[] setByte = Arrays.copyOfRange(data, chunk * 20, (chunk + 1) * 20);
                        characteristic.setValue(setByte);
                        resultString ="시작 - "+setByte;

                        // writeCharacteristic returns false when the write could not be started.
                        // The loop then retries every 100 ms, gives up after about 100 retries and
                        // moves on to the next chunk.
                        boolean result = gatt.writeCharacteristic(characteristic);
                        int cnt = 0;
                        while (!result) {
                            result = gatt.writeCharacteristic(characteristic);
                            cnt++;
                            if (cnt > 100)
                                break;
                            try {
                                Thread.sleep(100);
                            } catch(InterruptedException e) {
                                e.printStackTrace();
                                // An interrupt aborts the whole request and, through the flag,
                                // blocks all later calls.
                                writeFailed = true;
                                return;
                            }
                        }

                    }

                    // chunk equals chunkCount here. When the total length is a multiple of 20,
                    // this range is empty and an empty value is written.
                    final byte[] setByte = Arrays.copyOfRange(data, chunk * 20, chunk * 20 + lastChunkLength);
                    characteristic.setValue(setByte);

                    boolean result = gatt.writeCharacteristic(characteristic);
                    int cnt = 0;
                    while (!result) {
                        result = gatt.writeCharacteristic(characteristic);
                        cnt++;
                        if (cnt > 100)
                            break;

                        try {
                            Thread.sleep(100);
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                            writeFailed = true;
                            return;
                        }
                    }
                }
            }
        }
    }

}
