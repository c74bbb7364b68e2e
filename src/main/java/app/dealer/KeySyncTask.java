/*
 * Runs one blocking Bluetooth exchange with a device over a GATT connection and reports the
 * outcome to a Handler as Messages. After a CONNECT write, it trades 16-byte public random keys
 * with the device, then asks for its version. A status reply (command 97) leads either to a file
 * upload, when the device's 10-character status string sorts before the file's name, or to reading
 * one key record. A version reply (96) leads to reading a key table of up to 90 records over six
 * packets. Every request is built by AuthorityCommon.buildPacket on the shared session frame, and
 * each reply is awaited by polling session.response. On success each record becomes a
 * SpinnerConfig message and recvTable is mirrored into sendTable.
 */
package app.dealer;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

import app.auth.cache.DealerInfo;
import app.ble.GattWriter;
import app.auth.AuthHelper;
import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.activity.activity_main;
import kr.welvilin.kyauth.auth.AuthorityCommon;

/**
 * Each instance carries a single retry budget in retryCount, so a timeout retry re-enters run() on
 * the same object and shares all of its fields.
 */
public class KeySyncTask implements Runnable {
    public DealerInfo data;
    public Handler handler;
    public String address;
    public String filePath;
    public Context context;
    public boolean secure;
    /**
     * Shared protocol state: run() reads each reply from session.response and writes keys, mode,
     * paused and both record tables into it as the exchange proceeds.
     */
    public AuthorityManager session;
    /**
     * Counts timeout retries of the key exchange; nothing resets it, so one task makes at most
     * four attempts in total.
     */
    public int retryCount = 0;
    public BluetoothGatt gatt;

    /**
     * Only stores the collaborators that run() uses; nothing is sent to the device until run() is
     * called.
     */
    public KeySyncTask(Handler handler, DealerInfo data, AuthorityManager session, String address, String filePath, Context context, boolean secure, boolean disconnect, BluetoothGatt gatt) {
        this.handler = handler;
        this.data = data;
        this.context = context;
        this.session = session;
        this.address = address;
        this.filePath = filePath;
        this.secure = secure;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        // Each of -1, -2, -3, 1 and 111 selects a distinct Handler message after the block; any
        // other value takes the success path that publishes the table.
        int returnCode = 0;
        Handler bluetoothHandler = handler;
        Context context = this.context;
        long nStartTime;
        byte[] send;
        int wait_count;
        // Each attempt, including retries, starts unpaused in mode 0 with both native keys
        // disabled, so state from an earlier attempt does not carry into this one.
        session.paused = false;
        session.mode = 0;
        AuthorityCommon.Native_public_random_key_enable(0);
        AuthorityCommon.Native_songrange_key_enable(0);
        byte[] ConnectPacket = "CONNECT    ".getBytes();
        // The length argument is 11 - 4 = 7, matching CONNECT without its four trailing spaces.
        GattWriter.writeData(gatt, ConnectPacket, ConnectPacket.length - 4);

        // Labelled block so any step can break out to the shared result handling with returnCode
        // already set.
        exchange:
        {
            try {
                // Gives the device a second after CONNECT before the first keyed packet; an
                // interrupt here counts as failure (-1).
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                returnCode = -1;
                break exchange;
            }

            int nV = -1;
            if (activity_main.appVersionCode == 108) {
                nV = 1;
            } else {
                System.exit(0);
            }

            if (nV == 1) {
                AuthorityCommon.Native_create_public_random_key(session.extraBlock.bytes);
            } else {
                AuthorityCommon.Native_create_public_random_key(null);
            }

            // Installs our 16-byte key into slot 0 before it is sent; slot 1 receives the device's
            // key once it answers.
            AuthorityCommon.Native_public_random_key_set(0, nV == 1 ? session.extraBlock.bytes : null);

            // 공개 키 교환
            send = AuthorityCommon.buildPacket(session.commonFrame, (byte) -128, session.extraBlock.bytes, 16, (byte) 0x75, session.appStatus.initialized);
            session.resetResponse(); // 응답 패킷 리셋
            // This first packet, carrying the 16-byte key, is written with a fixed length of 48
            // rather than packetLength.
            GattWriter.writeData(gatt, send, 48);

            nStartTime = System.currentTimeMillis();
            wait_count = 0;

            // Polls every 100 ms; after 20 empty polls (about 2 s) it stops with 111, which
            // retries the whole run instead of failing at once.
            while (true) {
                AuthorityCommon.Common response0 = session.response;
                if (response0 == null) {
                    wait_count++;
                    if (wait_count > 20) {
                        returnCode = 111;
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        returnCode = -1;
                        break;
                    }
                    continue;
                }

                nStartTime = System.currentTimeMillis();
                AuthorityCommon.toHex(session.extraBlock.bytes);

                AuthorityCommon.Common response = session.response;
                if (response != null) {
                    byte msgId0 = response.command;
                    // A -128 reply carries the device's 16-byte key, which overwrites extraBlock
                    // and fills slot 1; -120 gives -2 and any other command gives -1.
                    if (msgId0 == -128) {
                        System.arraycopy(response.data, 0, session.extraBlock.bytes, 0, 16);

                        AuthorityCommon.Native_public_random_key_set(1, session.extraBlock.bytes);

                        // returnCode becomes packetLength here; only -1, -2 and 111 stop the
                        // exchange at the check below.
                        returnCode = AuthorityCommon.packetLength;
                    } else if (msgId0 == -120) {
                        returnCode = -2;
                    } else {
                        returnCode = -1;
                    }
                } else {
                    returnCode = -1;
                }
                break;
            }

            if (returnCode == -1 || returnCode == -2 || returnCode == 111) {
                break exchange;
            }

            // 버전 확인
            send = AuthorityCommon.buildPacket(session.commonFrame, (byte) 97, null, 0, (byte) 0x75, session.appStatus.initialized);
            session.resetResponse(); // 응답 패킷 리셋
            GattWriter.writeData(gatt, send, AuthorityCommon.packetLength);

            nStartTime = System.currentTimeMillis();
            wait_count = 0;
            int versionResult = -1;
            while (true) {
                // Waits up to 100 polls (about 10 s). An interrupt falls through to the break with
                // versionResult still -1, so it ends as a version failure (-3), not -1.
                if (session.response == null && ++wait_count <= 100) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    nStartTime = System.currentTimeMillis();
                    AuthorityCommon.Common response = session.response;
                    if (response != null) {
                        byte msgId = response.command;
                        // A 97 reply is accepted only with a nonzero header, which switches to
                        // mode 1 and copies 10 status bytes; a zero header leaves versionResult at
                        // -1.
                        if (msgId == 97) {
                            if (AuthHelper.bytesToInt(response.header) != 0) {
                                session.mode = 1;
                                System.arraycopy(session.response.data, 0, session.statusBlock.bytes, 0, 10);
                                AuthorityCommon.toHex(session.statusBlock.bytes);
                                versionResult = 0;
                            }
                        } else if (msgId == 96) {
                            String appVersion = ((AppStatus) context.getApplicationContext()).appVersion;
                            byte[] version = new byte[10];
                            System.arraycopy(session.response.data, 0, version, 0, 10);
                            AuthorityCommon.toHex(session.response.data);
                            String recv;
                            try {
                                recv = new String(version, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                recv = "";
                            }
                            // The comparison is by string, not by number, so "9" sorts after "10"
                            // and would pass against an app version of "10".
                            if (recv.compareTo(appVersion) >= 0) {
                                versionResult = AuthorityCommon.packetLength;
                            }
                        }
                    }
                }
                break;
            }

            // A timeout, a zero-header 97 reply, a too-old 96 version or any other command all end
            // here with -3.
            if (versionResult == -1) {
                returnCode = -3;
                break exchange;
            }

            // Mode 1 is set only by an accepted 97 reply; a 96 reply leaves mode 0 and takes the
            // key-table branch.
            if (session.mode == 1) {
                // Compares the 10 status bytes, decoded with the default charset, against the 10
                // characters before filePath's 4-character extension; for "a/ABCDEFGHIJ.bin"
                // (length 16) that is substring(2, 12) = "ABCDEFGHIJ". filePath must have at least
                // 14 characters.
                int n = new String(session.statusBlock.bytes, 0, session.statusBlock.bytes.length).compareTo(filePath.substring(filePath.length() - 14, filePath.length() - 4));
                // A negative result, meaning the device string sorts first, starts the upload;
                // otherwise the device is asked for a single key record.
                if (n < 0) {
                    // paused stays true for the whole upload and is cleared only when the upload
                    // ends with returnCode 1.
                    session.paused = true;

                    Message message = new Message();
                    // what=2, arg1=2 announces the start of the upload; the other what=2 results
                    // are sent only after the exchange ends.
                    message.what = 2;
                    // 다운로드 시작 메시지
                    message.arg1 = 2;
                    message.arg2 = 0;
                    bluetoothHandler.sendMessage(message);

                    // 파일 전송
                    upload:
                    {
                        int fileSize;
                        byte[] file;
                        // The whole file is read into memory once to get its size and checksum,
                        // then reopened below to stream it in chunks.
                        try (RandomAccessFile copy = new RandomAccessFile(filePath, "r")) {
                            fileSize = (int) copy.length();
                            file = new byte[fileSize];

                            copy.read(file);
                            copy.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            returnCode = -1;
                            break upload;
                        }

                        // The checksum adds signed byte values into an int, so bytes 0x01 and 0xFF
                        // contribute 1 + (-1) = 0.
                        int checkSum = 0;
                        for (byte fileByte : file) {
                            checkSum += (int) fileByte;
                        }

                        String fileName = filePath.substring(filePath.length() - 14, filePath.length() - 4);
                        // 18-byte header: the size in bytes 0-3 and the checksum in 4-7, in
                        // whatever byte order AuthHelper.intToBytes produces, then the
                        // 10-character name from the comparison above in 8-17.
                        byte[] headerData = new byte[18];
                        System.arraycopy(AuthHelper.intToBytes(fileSize), 0, headerData, 0, 4);
                        System.arraycopy(AuthHelper.intToBytes(checkSum), 0, headerData, 4, 4);
                        System.arraycopy(fileName.getBytes(), 0, headerData, 8, 10);

                        send = AuthorityCommon.buildPacket(session.commonFrame, (byte) 100, headerData, 18, (byte) 0x75, session.appStatus.initialized);

                        session.resetResponse(); // 응답 패킷 리셋
                        GattWriter.writeData(gatt, send, AuthorityCommon.packetLength);

                        nStartTime = System.currentTimeMillis();
                        wait_count = 0;
                        // Same 10-second wait as before; a missing reply or any command other than
                        // 100 aborts the upload with -1.
                        while (session.response == null && ++wait_count <= 100) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                returnCode = -1;
                                break upload;
                            }
                        }

                        nStartTime = System.currentTimeMillis();

                        AuthorityCommon.Common headerAck = session.response;
                        if (headerAck == null || headerAck.command != 100) {
                            returnCode = -1;
                            break upload;
                        }

                        // The buffer holds 1024 bytes, but only 512 are read for each packet.
                        byte[] dataBuf = new byte[1024];
                        try (RandomAccessFile f = new RandomAccessFile(filePath, "r")) {
                            int lastSectN = 0;

                            while (true) {
                                int received = f.read(dataBuf, 0, 512);
                                lastSectN += received;
                                // Full 512-byte chunks go as 101 and the chunk that reaches
                                // fileSize goes as 102. For example, 1200 bytes are sent as 512
                                // (101), 512 (101), 176 (102), and exactly 1024 bytes as 512
                                // (101), then 512 (102).
                                if (received == 512 && (fileSize != lastSectN)) {
                                    send = AuthorityCommon.buildPacket(session.commonFrame, (byte) 101, dataBuf, received, (byte) 0x75, session.appStatus.initialized);
                                } else {
                                    send = AuthorityCommon.buildPacket(session.commonFrame, (byte) 102, dataBuf, received, (byte) 0x75, session.appStatus.initialized);
                                }

                                session.resetResponse();
                                GattWriter.writeData(gatt, send, AuthorityCommon.packetLength);

                                nStartTime = System.currentTimeMillis();
                                wait_count = 0;
                                // Each chunk waits up to 10 s for its own reply before the next
                                // chunk is read.
                                while (session.response == null && ++wait_count <= 100) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        returnCode = -1;
                                        break upload;
                                    }
                                }

                                nStartTime = System.currentTimeMillis();

                                AuthorityCommon.Common ack = session.response;
                                if (ack != null) {
                                    byte ackId = ack.command;
                                    // -123 ends the upload with -2, and -122 ends it with 1, the
                                    // only way to reach returnCode 1; any other reply continues
                                    // while data remains.
                                    if (ackId != 101 && ackId != 102) {
                                        if (ackId == -123) {
                                            f.close();
                                            returnCode = -2;
                                            break upload;
                                        }
                                        if (ackId == -122) {
                                            f.close();
                                            returnCode = 1;
                                            break upload;
                                        }
                                    }
                                    // Once the last chunk is answered with anything other than
                                    // -122 or -123, or no reply arrives at all, control falls
                                    // through to the -1 exit below.
                                    if (fileSize != lastSectN) {
                                        continue;
                                    }
                                }

                                f.close();
                                returnCode = -1;
                                break upload;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            returnCode = -1;
                        }
                    }

                    // A negative code from the upload (-1 or -2) goes straight to result handling
                    // with paused still true.
                    if (returnCode < 0) {
                        break exchange;
                    }

                    session.paused = false;
                    // A finished upload skips the key-record step and is reported through the
                    // returnCode 1 message.
                    returnCode = 1;
                    break exchange;
                }

                // No upload needed: command 98 requests a single key record.
                send = AuthorityCommon.buildPacket(session.commonFrame, (byte) 98, null, 0, (byte) 0x75, session.appStatus.initialized);
                session.resetResponse(); // 응답 패킷 리셋
                GattWriter.writeData(gatt, send, AuthorityCommon.packetLength);

                nStartTime = System.currentTimeMillis();
                wait_count = 0;
                int keyResult = -1;
                while (true) {
                    // As in the version wait, an interrupt ends the wait with keyResult still -1,
                    // which becomes returnCode -1.
                    if (session.response == null && ++wait_count <= 100) {
                        try {
                            Thread.sleep(100);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        nStartTime = System.currentTimeMillis();
                        AuthorityCommon.Common response = session.response;
                        if (response != null && response.command == 98) {
                            // Record layout used throughout: room at 0, status at 1, auth at 2-3,
                            // serial at 4-19, checkRom at 20 and uuid at 21-36, 37 bytes in all.
                            session.recvTable.items[0].room = response.data[0];
                            session.recvTable.items[0].status = response.data[1];
                            System.arraycopy(response.data, 2, session.recvTable.items[0].auth, 0, 2);
                            System.arraycopy(session.response.data, 2 + 2, session.recvTable.items[0].serial, 0, 16);
                            session.recvTable.items[0].checkRom = session.response.data[20];
                            System.arraycopy(session.response.data, 21, session.recvTable.items[0].uuid, 0, 16);

                            // The record's serial becomes the native songrange key, and recvTable
                            // then holds exactly one record.
                            AuthorityCommon.Native_set_songrange_key(session.recvTable.items[0].serial);
                            session.recvTable.count = 1;
                            keyResult = AuthorityCommon.packetLength;
                        }
                    }
                    break;
                }

                if (keyResult == -1) {
                    returnCode = -1;
                    break exchange;
                }

                // Public random key mode 1 is enabled only after the single record arrives; the
                // table branch enables mode 2 before its first request.
                AuthorityCommon.Native_public_random_key_enable(1);
            } else {
                // 키 테이블 수신
                AuthorityCommon.Native_public_random_key_enable(2);
                // Command -112 opens the table transfer; each reply names the next request to
                // send, chaining -111, -110, -109, -108, -107 and -106.
                send = AuthorityCommon.buildPacket(session.commonFrame, (byte) -112, null, 0, (byte) 0x75, session.appStatus.initialized);
                session.resetResponse(); // 응답 패킷 리셋
                GattWriter.writeData(gatt, send, AuthorityCommon.packetLength);

                receive:
                while (true) {
                    nStartTime = System.currentTimeMillis();
                    wait_count = 0;
                    // Each step of the loop waits up to 10 s; an interrupt or a silent device
                    // fails the whole exchange with -1.
                    while (session.response == null && ++wait_count <= 100) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            returnCode = -1;
                            break exchange;
                        }
                    }

                    nStartTime = System.currentTimeMillis();
                    AuthorityCommon.Common response = session.response;
                    if (response == null) {
                        returnCode = -1;
                        break exchange;
                    }

                    switch (response.command) {
                        // The device echoes -112 to confirm, and the first table page is then
                        // requested.
                        case -112: {
                            byte[] request = AuthorityCommon.buildPacket(session.commonFrame, (byte) -111, null, 0, (byte) 0x75, session.appStatus.initialized);
                            session.resetResponse(); // 응답 패킷 리셋
                            GattWriter.writeData(gatt, request, AuthorityCommon.packetLength);
                            continue receive;
                        }
                        case -111: {
                            // data[0] is the record count and must fit both tables, because
                            // sendTable is later filled with the same count.
                            if (response.data[0] > session.recvTable.items.length
                                    || response.data[0] > session.sendTable.items.length) {
                                returnCode = -1;
                                break exchange;
                            }
                            session.recvTable.count = response.data[0];
                            // Bytes 1-3 hold a table header that is later copied unchanged into
                            // sendTable.
                            System.arraycopy(response.data, 1, session.recvTable.header, 0, 3);

                            // The first page always fills records 0-14, whatever the count. Its
                            // records start after the 4-byte count and header at a 40-byte stride,
                            // so record j sits at j*40+4; record 14 starts at 564 and its uuid
                            // ends at byte 600.
                            for (int j = 0; j < 15; j++) {
                                int offset = j * 40 + 4;
                                session.recvTable.items[j].room = session.response.data[offset];
                                session.recvTable.items[j].status = session.response.data[offset + 1];
                                System.arraycopy(session.response.data, offset + 2, session.recvTable.items[j].auth, 0, 2);
                                System.arraycopy(session.response.data, offset + 2 + 2, session.recvTable.items[j].serial, 0, 16);
                                session.recvTable.items[j].checkRom = session.response.data[offset + 20];
                                System.arraycopy(session.response.data, offset + 21, session.recvTable.items[j].uuid, 0, 16);
                            }

                            byte[] request = AuthorityCommon.buildPacket(session.commonFrame, (byte) -110, null, 0, (byte) 0x75, session.appStatus.initialized);
                            session.resetResponse(); // 응답 패킷 리셋
                            GattWriter.writeData(gatt, request, AuthorityCommon.packetLength);
                            continue receive;
                        }
                        case -110: {
                            // Later pages have no header, so record j of this page starts at
                            // (j-15)*40; together the six pages fill records 0-89, and items must
                            // be long enough to hold them.
                            for (int j = 15; j < 30; j++) {
                                int offset = (j - 15) * 40;
                                session.recvTable.items[j].room = session.response.data[offset];
                                session.recvTable.items[j].status = session.response.data[offset + 1];
                                System.arraycopy(session.response.data, offset + 2, session.recvTable.items[j].auth, 0, 2);
                                System.arraycopy(session.response.data, offset + 2 + 2, session.recvTable.items[j].serial, 0, 16);
                                session.recvTable.items[j].checkRom = session.response.data[offset + 20];
                                System.arraycopy(session.response.data, offset + 21, session.recvTable.items[j].uuid, 0, 16);
                            }
                            byte[] request = AuthorityCommon.buildPacket(session.commonFrame, (byte) -109, null, 0, (byte) 0x75, session.appStatus.initialized);
                            session.resetResponse(); // 응답 패킷 리셋
                            GattWriter.writeData(gatt, request, AuthorityCommon.packetLength);
                            continue receive;
                        }
                        case -109: {
                            for (int j = 30; j < 45; j++) {
                                int offset = (j - 30) * 40;
                                session.recvTable.items[j].room = session.response.data[offset];
                                session.recvTable.items[j].status = session.response.data[offset + 1];
                                System.arraycopy(session.response.data, offset + 2, session.recvTable.items[j].auth, 0, 2);
                                System.arraycopy(session.response.data, offset + 2 + 2, session.recvTable.items[j].serial, 0, 16);
                                session.recvTable.items[j].checkRom = session.response.data[offset + 20];
                                System.arraycopy(session.response.data, offset + 21, session.recvTable.items[j].uuid, 0, 16);
                            }
                            byte[] request = AuthorityCommon.buildPacket(session.commonFrame, (byte) -108, null, 0, (byte) 0x75, session.appStatus.initialized);
                            session.resetResponse(); // 응답 패킷 리셋
                            GattWriter.writeData(gatt, request, AuthorityCommon.packetLength);
                            continue receive;
                        }
                        case -108: {
                            for (int j = 45; j < 60; j++) {
                                int offset = (j - 45) * 40;
                                session.recvTable.items[j].room = session.response.data[offset];
                                session.recvTable.items[j].status = session.response.data[offset + 1];
                                System.arraycopy(session.response.data, offset + 2, session.recvTable.items[j].auth, 0, 2);
                                System.arraycopy(session.response.data, offset + 2 + 2, session.recvTable.items[j].serial, 0, 16);
                                session.recvTable.items[j].checkRom = session.response.data[offset + 20];
                                System.arraycopy(session.response.data, offset + 21, session.recvTable.items[j].uuid, 0, 16);
                            }
                            byte[] request = AuthorityCommon.buildPacket(session.commonFrame, (byte) -107, null, 0, (byte) 0x75, session.appStatus.initialized);
                            session.resetResponse(); // 응답 패킷 리셋
                            GattWriter.writeData(gatt, request, AuthorityCommon.packetLength);
                            continue receive;
                        }
                        case -107: {
                            for (int j = 60; j < 75; j++) {
                                int offset = (j - 60) * 40;
                                session.recvTable.items[j].room = session.response.data[offset];
                                session.recvTable.items[j].status = session.response.data[offset + 1];
                                System.arraycopy(session.response.data, offset + 2, session.recvTable.items[j].auth, 0, 2);
                                System.arraycopy(session.response.data, offset + 2 + 2, session.recvTable.items[j].serial, 0, 16);
                                session.recvTable.items[j].checkRom = session.response.data[offset + 20];
                                System.arraycopy(session.response.data, offset + 21, session.recvTable.items[j].uuid, 0, 16);
                            }
                            byte[] request = AuthorityCommon.buildPacket(session.commonFrame, (byte) -106, null, 0, (byte) 0x75, session.appStatus.initialized);
                            session.resetResponse(); // 응답 패킷 리셋
                            GattWriter.writeData(gatt, request, AuthorityCommon.packetLength);
                            continue receive;
                        }
                        // -106 is the last page, and -105 ends early with whatever pages have
                        // arrived; both leave returnCode to be set to 0 below, while -104 fails
                        // with -1.
                        case -106:
                            for (int j = 75; j < 90; j++) {
                                int offset = (j - 75) * 40;
                                session.recvTable.items[j].room = session.response.data[offset];
                                session.recvTable.items[j].status = session.response.data[offset + 1];
                                System.arraycopy(session.response.data, offset + 2, session.recvTable.items[j].auth, 0, 2);
                                System.arraycopy(session.response.data, offset + 2 + 2, session.recvTable.items[j].serial, 0, 16);
                                session.recvTable.items[j].checkRom = session.response.data[offset + 20];
                                System.arraycopy(session.response.data, offset + 21, session.recvTable.items[j].uuid, 0, 16);
                            }
                            break receive;
                        case -105:
                            break receive;
                        case -104:
                            returnCode = -1;
                            break exchange;
                        // An unexpected command is cleared and the loop waits again without
                        // resending, giving the device's next reply a fresh 10-second budget.
                        default:
                            // 다른 응답이 올 때까지 다시 대기
                            session.resetResponse();
                            continue receive;
                    }
                }
            }

            // Reached only by the key-record and key-table paths; 0 selects the success handling
            // after the block.
            returnCode = 0;
        }

        Message msg;
        // Failure is reported as what=0 with no arguments, the same message sent once retries run
        // out.
        if (returnCode == -1) {
            msg = new Message();
            msg.what = 0;
            msg.arg1 = 0;
            msg.arg2 = 0;
            bluetoothHandler.sendMessage(msg);
            return;
        }
        // -2 comes from a -120 reply to the key or a -123 reply during the upload, and maps to
        // what=2, arg1=1.
        if (returnCode == -2) {
            msg = new Message();
            msg.what = 2;
            msg.arg1 = 1;
            msg.arg2 = 0;
            bluetoothHandler.sendMessage(msg);
            return;
        }
        // A finished upload is reported as what=2, arg1=0.
        if (returnCode == 1) {
            msg = new Message();
            msg.what = 2;
            msg.arg1 = 0;
            msg.arg2 = 0;
            bluetoothHandler.sendMessage(msg);
            return;
        }
        // A failed version check is reported as what=2, arg1=3.
        if (returnCode == -3) {
            msg = new Message();
            msg.what = 2;
            msg.arg1 = 3;
            msg.arg2 = 0;
            bluetoothHandler.sendMessage(msg);
            return;
        }
        if (returnCode == 111) {
            // 응답 대기 시간 초과: 3회까지 재시도
            if (retryCount >= 3) {
                msg = new Message();
                msg.what = 0;
                msg.arg1 = 0;
                msg.arg2 = 0;
                bluetoothHandler.sendMessage(msg);
                return;
            }

            retryCount++;
            // Retries by calling run() recursively on the same thread, which resends CONNECT and
            // restarts every step from the key exchange.
            run();
            return;
        }

        //정상일때
        session.sendTable.count = session.recvTable.count;
        // Sends one SpinnerConfig message (what=1, arg1=1) per received record, ahead of the
        // closing what=1, arg1=0 message.
        for (int i = 0; i < session.recvTable.count; i++) {
            // auth holds authNo big-endian: bytes 0x01, 0x02 give 258, and a first byte of 0x80 or
            // more yields a negative short.
            short authNo = (short) (((session.recvTable.items[i].auth[0] & 0xFF) << 8) | (session.recvTable.items[i].auth[1] & 0xFF));
            byte room = session.recvTable.items[i].room;
            ArrayList<String> levels = new ArrayList<String>();
            String status;
            // A record below data.authNo gets every level from its own up to data.authNo plus the
            // waiting status text; otherwise it gets only its own level plus the completed status
            // text.
            if (authNo < data.authNo) {
                for (int level = authNo; level <= data.authNo; level++) {
                    levels.add(Integer.toString(level));
                }

                status = "대기중";
            } else {
                levels.add(Integer.toString(authNo));
                status = "완 료";
            }

            // Reversing gives descending order; for example, authNo 3 with data.authNo 5 yields 5,
            // 4, 3.
            Collections.reverse(levels);

            SpinnerConfig roomConfig = new SpinnerConfig(context, false, room, authNo, 0, levels.toArray(new String[0]), status);
            Message msg1 = new Message();
            msg1.what = 1;
            msg1.arg1 = 1;
            msg1.arg2 = 0;
            msg1.obj = roomConfig;
            bluetoothHandler.sendMessage(msg1);
        }

        session.sendTable.count = session.recvTable.count;
        System.arraycopy(session.recvTable.header, 0, session.sendTable.header, 0, 3);
        // Mirrors room, status, auth and serial into sendTable for the same count; checkRom and
        // uuid are not copied.
        for (int i = 0; i < session.recvTable.count; i++) {
            session.sendTable.items[i].room = session.recvTable.items[i].room;
            session.sendTable.items[i].status = session.recvTable.items[i].status;
            System.arraycopy(session.recvTable.items[i].auth, 0, session.sendTable.items[i].auth, 0, 2);
            System.arraycopy(session.recvTable.items[i].serial, 0, session.sendTable.items[i].serial, 0, 16);
        }

        // Sent last, so the Handler receives it after every per-record message, in the order they
        // were sent.
        msg = new Message();
        msg.what = 1;
        msg.arg1 = 0;
        msg.arg2 = 0;
        bluetoothHandler.sendMessage(msg);
    }
}
