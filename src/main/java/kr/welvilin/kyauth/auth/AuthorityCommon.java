/*
 * Bridges Java code to the native kyauth-jni library: static wrappers pass bytes to native packet
 * building and decryption, copy the results into one shared static buffer, and decodeCommon splits
 * a decrypted block into the shared Common object. The wrappers share buffer, packetLength and
 * common, so each call overwrites what the previous one left, and callers must take what they need
 * before the next call. The nested classes are fixed-size byte holders whose arrays are allocated
 * in their constructors. toHex and toHexWithLength render bytes as uppercase hex.
 */
package kr.welvilin.kyauth.auth;

public class AuthorityCommon {

    static {
        // Runs when the class is first used, before any native method can be called; if the
        // library cannot be found the JVM throws UnsatisfiedLinkError and the class cannot
        // initialize.
        System.loadLibrary("kyauth-jni");
    }
    public static native byte[] Native_Cmd_Packet(AuthorityCommon.Common common, byte flag, byte[] framePayload, int length, byte mode, boolean enabled);
    public static native int Native_public_random_key_enable(int flag);
    public static native int Native_songrange_key_enable(int flag);
    public static native byte[] Native_Decryption_data(byte[] encData);
    public static native byte[] Native_Cmd_Decryption(byte[] data);
    public static native byte[] Native_get_read_data();
    public static native void Native_setRead_data_null();
    public static native int Native_create_public_random_key(byte[] key);
    public static native int Native_public_random_key_set(int size, byte[] buffer);
    public static native int Native_set_songrange_key(byte[] key);
    /**
     * Shared result area of 1056 bytes, the 32-byte prefix plus the 1024 data bytes read by
     * decodeCommon; decryptCommand and buildPacket copy into it, while decodeCommon replaces it
     * with the array the native call returns.
     */
    public static byte[] buffer = new byte[1056];
    public static AuthorityCommon.Common common = new AuthorityCommon.Common();

    /**
     * Number of valid bytes in buffer after the last buildPacket; bytes past it still hold older
     * content.
     */
    public static int packetLength;

    /**
     * The native reply is copied to the start of buffer, so it must be no longer than buffer or
     * arraycopy throws ArrayIndexOutOfBoundsException; the shared buffer itself is returned, not a
     * copy.
     */
    public static byte[] decryptCommand(byte[] input) {
        byte[] response = AuthorityCommon.Native_Cmd_Decryption(input);
        System.arraycopy(response, 0, AuthorityCommon.buffer, 0, response.length);
        String.format("%X %d", Byte.valueOf(input[1]), Integer.valueOf(input.length));
        String.format("%s", AuthorityCommon.toHex(AuthorityCommon.buffer));
        return AuthorityCommon.buffer;
    }

    /**
     * The parameter common shadows the static field of the same name and goes to the native side
     * as given. packetLength tells callers how much of the returned shared buffer is the packet;
     * for example a 40-byte packet sets it to 40 and leaves buffer[40] onward unchanged.
     */
    public static byte[] buildPacket(AuthorityCommon.Common common, byte command, byte[] data, int length, byte mode, boolean enabled) {
        byte[] packet = AuthorityCommon.Native_Cmd_Packet(common, command, data, length, mode, enabled);
        AuthorityCommon.packetLength = packet.length;
        System.arraycopy(packet, 0, AuthorityCommon.buffer, 0, packet.length);
        return AuthorityCommon.buffer;
    }

    public static AuthorityCommon.Common decodeCommon(byte[] encrypted) {
        byte[] decrypted = AuthorityCommon.Native_Decryption_data(encrypted);
        // From here buffer is the native array itself, so its length is whatever the native call
        // returned; the copies below need at least 1056 bytes (32 + 1024) or they throw, and later
        // buildPacket and decryptCommand calls write into this array.
        AuthorityCommon.buffer = decrypted;

        // The static instance is filled in place and returned, so every call hands back the same
        // object and overwrites the previous result.
        AuthorityCommon.Common common = AuthorityCommon.common;

        common.command = AuthorityCommon.buffer[1];

        // Layout: byte 1 is the command, 4..7 the header, 12..15 the length, 16..31 the session key
        // and 32..1055 the data.
        System.arraycopy(AuthorityCommon.buffer, 4, common.header, 0, 4);

        System.arraycopy(AuthorityCommon.buffer, 12, common.length, 0, 4);
        System.arraycopy(AuthorityCommon.buffer, 16, AuthorityCommon.common.sessionKey, 0, 16);
        System.arraycopy(AuthorityCommon.buffer, 32, AuthorityCommon.common.data, 0, 1024);
        // Always 1024, the full size of data, and not taken from the length bytes copied above.
        AuthorityCommon.common.dataLength = AuthorityCommon.common.data.length;
        return AuthorityCommon.common;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so {0x0A, (byte) 0xF3} gives
     * "0AF3"; null and empty input both give null rather than an empty string.
     */
    public static String toHex(byte[] bytes) {
        // bytes == null 일 때 null 리턴, bytes.length == 0 일 때 null 리턴
        if(bytes == null || !(bytes.length > 0)) {
            return null;
        }

        String[] map = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

        byte temp1;
        byte temp2;

        StringBuffer sb = new StringBuffer(bytes.length * 2);
        // 배열의 길이 만큼 루프
        for (int i=0; i<bytes.length; i++) {
            // 상위 4비트와 하위 4비트를 각각 16진수 문자로 변환합니다.
            temp1 = (byte)((byte)(bytes[i] & 0xFF) & 0xF0);
            // Worked example for 0xA7: temp1 is (byte) 0xA0, which is -96; the shift works on the
            // sign-extended int and the cast keeps (byte) 0xFA, so the mask below is what brings
            // it back to 10 and selects "A".
            temp2 = (byte)(temp1 >>> 4);
            temp2 &= 0x0F;
            sb.append(map[(int) temp2]);
            temp1 = (byte)(bytes[i] & 0x0F);
            sb.append(map[(int) temp1]);
        }
        // StringBuffer 를 String 으로 변경해서 리턴합니다.
        return new String(sb);
    }

    /**
     * Same conversion as toHex but over the first len bytes only: len must not exceed bytes.length
     * or the loop throws ArrayIndexOutOfBoundsException, len 0 on a non-empty array gives an empty
     * string, and a negative len makes the StringBuffer constructor throw.
     */
    public static String toHexWithLength(byte[] bytes, int len) {
        // bytes == null 일 때 null 리턴, bytes.length == 0 일 때 null 리턴
        if(bytes == null || !(bytes.length > 0)) {
            return null;
        }

        String[] map = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

        byte temp1;
        byte temp2;

        StringBuffer sb = new StringBuffer(len * 2);
        // len 만큼 루프
        for (int i=0; i<len; i++) {
            // 상위 4비트와 하위 4비트를 각각 16진수 문자로 변환합니다.
            temp1 = (byte)((byte)(bytes[i] & 0xFF) & 0xF0);
            temp2 = (byte)(temp1 >>> 4);
            temp2 &= 0x0F;
            sb.append(map[(int) temp2]);
            temp1 = (byte)(bytes[i] & 0x0F);
            sb.append(map[(int) temp1]);
        }
        // StringBuffer 를 String 으로 변경해서 리턴합니다.
        return new String(sb);
    }

    /**
     * Holds ten fixed-size byte fields, 80 bytes in total (16 + 8 + 14 + 16 + 4 × 4 + 3 + 7), each
     * array zero-filled by the constructor.
     */
    public static class DeviceRecord {
        public byte[] counter;
        public byte[] flags;
        public byte[] mac;
        public byte[] padding;
        public byte[] payload;
        public byte[] seqA;
        public byte[] seqB;
        public byte[] seqC;
        public byte[] seqD;
        public byte[] sessionKey;

        public DeviceRecord() {
            super();
            this.sessionKey = new byte[16];
            this.counter = new byte[8];
            this.payload = new byte[14];
            this.mac = new byte[16];
            this.seqA = new byte[4];
            this.seqB = new byte[4];
            this.seqC = new byte[4];
            this.seqD = new byte[4];
            this.flags = new byte[3];
            this.padding = new byte[7];
        }
    }

    /**
     * Field sizes match the decodeCommon layout: a 4-byte header and length, a 16-byte session
     * key and 1024 bytes of data.
     */
    public static class Common {
        public byte[] data;
        public int dataLength;
        public byte command;
        public byte[] header;
        public byte[] sessionKey;
        public byte[] length;

        public Common() {
            super();
            this.header = new byte[4];
            this.length = new byte[4];
            this.sessionKey = new byte[16];
            this.data = new byte[1024];
            this.dataLength = 0;
        }
    }

    public static class StatusBlock {
        public byte[] bytes;

        public StatusBlock() {
            super();
            this.bytes = new byte[10];
        }
    }

    public static class ExtraBlock {
        public byte[] bytes;

        public ExtraBlock() {
            super();
            this.bytes = new byte[16];
        }
    }

    /**
     * The three single-byte fields are not set by the constructor and start at 0, while uuid,
     * serial and auth are zero-filled arrays of 16, 16 and 2 bytes.
     */
    public static class TableItem {
        public byte[] uuid;
        public byte checkRom;
        public byte[] serial;
        public byte[] auth;
        public byte status;
        public byte room;

        public TableItem() {
            super();
            this.auth = new byte[2];
            this.serial = new byte[16];
            this.uuid = new byte[16];
        }
    }

    /**
     * count is a signed byte, so it can hold values up to 127, enough to count all 90 slots of
     * items.
     */
    public static class Table {
        public byte[] header;
        public AuthorityCommon.TableItem[] items;
        public byte count;

        public Table() {
            super();
            this.header = new byte[3];
            // Only the array is allocated; all 90 entries stay null until a TableItem is stored.
            this.items = new AuthorityCommon.TableItem[90];
        }
    }

    public static byte[] key = new byte[16];

    /** The module's id: [0..15] of its 0x8a reply, [0..9] refreshed by each 0x8b reply. */
    public static byte[] deviceId = new byte[16];

    public static class DeviceInfo {
    }
}
