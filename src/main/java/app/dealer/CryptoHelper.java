/*
 * Provides header parsing and one-shot AES block operations for the key-store file. parseHeader
 * picks a key-table entry by the header's version, decrypts the record key with it and copies the
 * other fields into a Packet. Callers then pass that Packet's key to decrypt to read the records.
 * KeyTable is the in-memory form of one record.
 */
package app.dealer;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the key-store (.ran) file: a 32-byte header {magic "KYSW", version, flag, the record key
 * encrypted with keyTable[version], nonce, record count (LE short)}, then records of 544 bytes,
 * each AES-encrypted with the record key, counted back from a 16-byte tail at the end of the file.
 */
public class CryptoHelper {
    /** Key-table keys, one per key-store version; the module holds the same table. */
    public static byte[][] keyTable = {
            "KY-KEYTABLE-V0-0".getBytes(),
            "KY-KEYTABLE-V1-1".getBytes(),
    };

    public final Context context;

    public CryptoHelper(Context context) {
        this.context = context;
    }

    /** The 32-byte header, with the record key decrypted; null for an unknown version. */
    public Packet parseHeader(byte[] header) {
        Packet p = new Packet();
        System.arraycopy(header, 0, p.magic, 0, 4);
        // version is a signed byte, so values from 0x80 up are negative. The range check below
        // rejects them, along with any version that has no table entry.
        p.version = header[4];
        p.flag = header[5];
        if (p.version < 0 || p.version >= keyTable.length) return null;
        byte[] key = new byte[16];
        System.arraycopy(header, 6, key, 0, 16);
        // This is a single 16-byte block, so ECB with no padding decrypts it on its own.
        key = decrypt(key, 16, keyTable[p.version]);
        if (key == null) return null;
        System.arraycopy(key, 0, p.key, 0, 16);
        System.arraycopy(header, 22, p.nonce, 0, 8);
        // Little-endian: byte 30 is the low byte and byte 31 the high byte, so 0x10 and 0x02 give
        // 0x0210, which is 528.
        p.recordCount = (header[30] & 0xFF) | (header[31] & 0xFF) << 8;
        return p;
    }

    /** The first len bytes (a multiple of 16) decrypted with key; null on failure. */
    public byte[] decrypt(byte[] in, int len, byte[] key) {
        return run(Cipher.DECRYPT_MODE, in, len, key);
    }

    /** The first len bytes (a multiple of 16) encrypted with key; null on failure. */
    public byte[] encrypt(byte[] in, int len, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, in, len, key);
    }

    private static byte[] run(int mode, byte[] in, int len, byte[] key) {
        try {
            // With NoPadding, len must be a multiple of 16; any other length makes doFinal throw,
            // and the method returns null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Only the first 16 bytes of key are used: longer arrays are accepted and shorter ones
            // fail.
            cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
            return cipher.doFinal(in, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class Packet {
        public byte[] magic = new byte[4];
        public byte version;
        public byte flag;
        public byte[] key = new byte[16];
        public byte[] nonce = new byte[8];
        public int recordCount;
    }

    /** One record: sequence (the auth number it unlocks), number, and its key material. */
    public class KeyTable {
        public short sequence;
        public short number;
        public byte[] head = new byte[4];
        public byte[] tail = new byte[4];
        public byte[][] triples = new byte[3][3];
        public byte[] tag = new byte[11];
        public short[] words = new short[256];
    }
}
