/*
 * Runs request and reply exchanges with a BLE device over a GATT connection and reports the
 * results to a server API. Each exchange builds a framed packet with AuthorityCommon.buildPacket,
 * clears the shared response field with resetResponse, writes the packet with GattWriter and then
 * polls response every 100 ms for about 10 seconds. Nothing in this class sets response to a
 * non-null value, so another thread must fill it while these blocking methods sleep. recvTable
 * feeds sendTable, which runAuthorityFlow and processAuthorityRecords both read. mode chooses
 * between uploading the whole table and sending a single key-store entry. The server calls adjust
 * usedTokens and the session's token count.
 */
package app.dealer;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.format.DateFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.auth2.AuthManager;
import app.auth.api.ApiService;
import app.ble.GattWriter;
import app.auth.cache.DealerInfo;

import okhttp3.ResponseBody;
import retrofit2.Response;

import app.auth.AuthHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.AuthLib;
import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.auth.AuthorityCommon;

/**
 * All protocol state lives in public mutable fields that every method shares, and each exchange
 * resets and reads the same response field, so one instance can carry only one exchange at a time.
 */
public class AuthorityManager {

	public AppStatus appStatus;
	public ApiService apiService;
	public AuthorityCommon.Common commonFrame = new AuthorityCommon.Common();

	/**
	 * Holds the last reply frame. Every write first sets it to null, and the wait loops poll it
	 * until it is non-null or they time out. Its command byte tells which request the reply
	 * answers.
	 */
	public AuthorityCommon.Common response = null;
	/**
	 * Rebuilt from recvTable at the start of runAuthorityFlow. Both tables hold 90 item slots,
	 * which the constructor creates.
	 */
	public AuthorityCommon.Table sendTable = new AuthorityCommon.Table();
	public AuthorityCommon.Table recvTable = new AuthorityCommon.Table();
	/**
	 * In the non-zero mode path, storedEntry snapshots sendTable item 0 and workingEntry is the
	 * copy that is serialized into the 0x30 packet.
	 */
	public AuthorityCommon.TableItem storedEntry = new AuthorityCommon.TableItem();
	public AuthorityCommon.TableItem workingEntry = new AuthorityCommon.TableItem();
	public AuthorityCommon.StatusBlock statusBlock = new AuthorityCommon.StatusBlock();
	/**
	 * readDeviceRecords fills these eight slots. Slots past the count of its latest reply keep
	 * their earlier value, or null.
	 */
	public AuthorityCommon.DeviceRecord[] deviceRecords = new AuthorityCommon.DeviceRecord[8];
	public AuthorityCommon.ExtraBlock extraBlock = new AuthorityCommon.ExtraBlock();
	
	/**
	 * In runAuthorityFlow, 0 selects the chunked table upload and any other value selects the
	 * key-store path. In processAuthorityRecords, only the value 1 turns on server records for
	 * item 0.
	 */
	public int mode;
	public boolean paused = false;
	
	/**
	 * restoreTokens adds to this count and reportTokenUse subtracts from it.
	 * processAuthorityRecords reports it to the server when its wait is interrupted.
	 */
	public int usedTokens = 0;

	public AuthorityManager(Context context){
		appStatus = (AppStatus)context.getApplicationContext();
		// Every one of the 90 slots must exist because runAuthorityFlow reads items by index
		// without null checks. This includes slots past count when it packs full 15-item chunks.
		for(int i=0; i<90; i++) {
			sendTable.items[i] = new AuthorityCommon.TableItem();
			recvTable.items[i] = new AuthorityCommon.TableItem();
		}

		// The server calls below use synchronous execute(), so each one blocks the calling thread
		// for up to this 3-second timeout.
		apiService = AuthHelper.getAuthApiWithTimeout(3, TimeUnit.SECONDS);
	}

	/**
	 * Sends command 0x8d with no payload. Returns 1 only when the reply's command is 0x8e; a
	 * timeout, an interrupt or any other reply gives -1.
	 */
	public int requestAuthorityStatus(BluetoothGatt g) {
		byte[] data = AuthorityCommon.buildPacket(commonFrame, (byte) 0x8d, null, 0, (byte) 0x75, appStatus.initialized);
		resetResponse();
		GattWriter.writeData(g, data, AuthorityCommon.packetLength);

		long start = System.currentTimeMillis();
		int waitCount = 0;
		// Stops after 100 polls spaced 100 ms apart, so the wait lasts about 10 seconds before it
		// gives up.
		while(true){
			if(response != null)
				break;
			else{
				waitCount++;
				if(waitCount > 100)
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		long end = System.currentTimeMillis();
		
		if(response != null){
			if(response.command == (byte)0x8e) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Returns 1 on success. In mode 0 it returns -1 on timeout and -5 on interrupt. In any other
	 * mode it returns -2 when the key-store step fails and -1 when the final 0x30 exchange fails.
	 */
	public int runAuthorityFlow(String keyStoreFile, BluetoothGatt g) {

		// Only room, serial, checkRom and uuid are copied from recvTable. sendTable keeps whatever
		// status and auth values it already held, and those are what the chunks send.
		sendTable.count = recvTable.count;
		for(int i=0; i<recvTable.count; i++) {
			sendTable.items[i].room = recvTable.items[i].room;
			System.arraycopy(recvTable.items[i].serial, 0, sendTable.items[i].serial, 0, 16);
			sendTable.items[i].checkRom = recvTable.items[i].checkRom;
			System.arraycopy(recvTable.items[i].uuid, 0, sendTable.items[i].uuid, 0, 16);
		}

		if(mode == 0){
			// Mode 0 opens with an empty 0x40 packet. From then on, the command of each device
			// reply picks which chunk to send next.
			byte[] request = AuthorityCommon.buildPacket(commonFrame, (byte)0x40, null, 0, (byte)0x75, appStatus.initialized);

			resetResponse();

			GattWriter.writeData(g, request, AuthorityCommon.packetLength);

			// One pass per device reply. Each branch resets response and writes the next packet,
			// then the loop waits again. Only the 0x47 end step returns 1, and only a timeout or
			// an interrupt leaves with an error.
			while(true){
				long start = System.currentTimeMillis();
				int waitCount = 0;
				while(true){
					if(response != null)
						break;
					else{
						waitCount++;
						if(waitCount > 100)
							break;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return -5;
						}
					}
				}
				long end = System.currentTimeMillis();

				if(response == null){
					return -1;
				} else{
					byte count = sendTable.count;
					// Four header bytes plus 40 bytes per item. For example, count 20 gives 804:
					// the first chunk carries 604 bytes (header and items 0 to 14) and the next
					// carries the remaining 200 bytes (items 15 to 19).
					int dataSize = count * 40 + 4;
					// the table is sent in chunks of 15 items, each answered by the device before the next one
					switch (response.command) {
						case (byte)0x40:
							if(dataSize ==0)
								return -1;

							// Layout of the first chunk: count in byte 0, three header bytes, then
							// 15 items of 40 bytes each. Within an item, room is at 0, status at
							// 1, auth at 2-3, serial at 4-19 and uuid at 21-36. Byte 20 and bytes
							// 37-39 stay zero in these chunks.
							byte[] data = new byte[604];

							data[0] = count;
							System.arraycopy(sendTable.header, 0, data, 1, 3);
							// All 15 slots are packed whatever count is. When count is below 15,
							// the length passed to buildPacket is dataSize rather than 604; for
							// example, count 10 passes 404.
							for(int i=0; i<15; i++){
								int index = (i * 40) + 4;
								data[index] = sendTable.items[i].room;
								data[index + 1] = sendTable.items[i].status;
								System.arraycopy(sendTable.items[i].auth, 0, data, index + 2, 2);
								System.arraycopy(sendTable.items[i].serial, 0, data, index + 4, 16);
								System.arraycopy(sendTable.items[i].uuid, 0, data, index + 21, 16);
							}

							// More than 15 items need further chunks, so the full 604 bytes go out
							// under 0x41. Otherwise only dataSize bytes are sent.
							if(dataSize > 604) {
								byte[] data2 = AuthorityCommon.buildPacket(commonFrame, (byte)0x41, data, 604, (byte)0x75, appStatus.initialized);
								resetResponse();
								GattWriter.writeData(g, data2, AuthorityCommon.packetLength);
							} else{
								byte[] data2 = AuthorityCommon.buildPacket(commonFrame, (byte)0x41, data, dataSize, (byte)0x75, appStatus.initialized);
								resetResponse();
								GattWriter.writeData(g, data2, AuthorityCommon.packetLength);
							}

							break;
						// The device answers chunk one with 0x41. This branch packs items 15 to 29
						// into a 600-byte block that has no header. If the whole table fit in the
						// first chunk (dataSize of 604 or less), it sends the 0x47 end packet
						// instead and returns 1.
						case (byte)0x41:
							data = new byte[600];

							for(int i=0; i<15; i++){
								int index = i * 40;
								int real = 15 + i;
								data[index] = sendTable.items[real].room;
								data[index + 1] = sendTable.items[real].status;
								System.arraycopy(sendTable.items[real].auth, 0, data, index + 2, 2);
								System.arraycopy(sendTable.items[real].serial, 0, data, index + 4, 16);
								System.arraycopy(sendTable.items[real].uuid, 0, data, index + 21, 16);
							}

							if(dataSize > 604) {
								// Bytes still left after the first chunk. For count 40, dataSize
								// is 1604, and 1604 - 604 = 1000 is more than 600, so a full
								// 600-byte 0x42 chunk goes out. On the next reply, 1604 - 1204 =
								// 400 bytes cover items 30 to 39.
								int dataSize2 = dataSize - 604;
								if(dataSize2 > 600) {
									byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x42, data, 600, (byte)0x75, appStatus.initialized);
									resetResponse();
									GattWriter.writeData(g, data3, AuthorityCommon.packetLength);
								} else{
									byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x42, data, dataSize2, (byte)0x75, appStatus.initialized);
									resetResponse();
									GattWriter.writeData(g, data3, AuthorityCommon.packetLength);
								}
							} else {
								byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x47, null, 0, (byte)0x75, appStatus.initialized);
								resetResponse();
								GattWriter.writeData(g, data3, AuthorityCommon.packetLength);

								return 1;
							}

							break;
						// Covers items 30 to 44. The thresholds 1204, 1804, 2404 and 3004 equal 4
						// + 40 × 30, 45, 60 and 75 items, so each compares dataSize against the
						// bytes already sent.
						case (byte)0x42:
							data = new byte[600];

							for(int i=0; i<15; i++){
								int index = i * 40;
								int real = 30 + i;
								data[index] = sendTable.items[real].room;
								data[index + 1] = sendTable.items[real].status;
								System.arraycopy(sendTable.items[real].auth, 0, data, index + 2, 2);
								System.arraycopy(sendTable.items[real].serial, 0, data, index + 4, 16);
								System.arraycopy(sendTable.items[real].uuid, 0, data, index + 21, 16);
							}

							if(dataSize > 1204) {
								int dataSize2 = dataSize - 1204;
								if(dataSize2 > 600) {
									byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x43, data, 600, (byte)0x75, appStatus.initialized);
									resetResponse();
									GattWriter.writeData(g, data3, AuthorityCommon.packetLength);
								} else{
									byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x43, data, dataSize2, (byte)0x75, appStatus.initialized);
									resetResponse();
									GattWriter.writeData(g, data3, AuthorityCommon.packetLength);
								}
							} else {
								byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x47, null, 0, (byte)0x75, appStatus.initialized);
								resetResponse();
								GattWriter.writeData(g, data3, AuthorityCommon.packetLength);

								return 1;
							}

							break;
						// Covers items 45 to 59 and sends them under 0x44, or ends with 0x47 when
						// the table is already complete.
						case (byte)0x43:
							data = new byte[600];

							for(int i=0; i<15; i++){
								int index = i * 40;
								int real = 45 + i;
								data[index] = sendTable.items[real].room;
								data[index + 1] = sendTable.items[real].status;
								System.arraycopy(sendTable.items[real].auth, 0, data, index + 2, 2);
								System.arraycopy(sendTable.items[real].serial, 0, data, index + 4, 16);
								System.arraycopy(sendTable.items[real].uuid, 0, data, index + 21, 16);
							}

							if(dataSize > 1804) {
								int dataSize2 = dataSize - 1804;
								if(dataSize2 > 600) {
									byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x44, data, 600, (byte)0x75, appStatus.initialized);
									resetResponse();
									GattWriter.writeData(g, data3, AuthorityCommon.packetLength);
								} else{
									byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x44, data, dataSize2, (byte)0x75, appStatus.initialized);
									resetResponse();
									GattWriter.writeData(g, data3, AuthorityCommon.packetLength);
								}
							} else {
								byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x47, null, 0, (byte)0x75, appStatus.initialized);
								resetResponse();
								GattWriter.writeData(g, data3, AuthorityCommon.packetLength);

								return 1;
							}

							break;
						// Covers items 60 to 74 and sends them under 0x45, or ends with 0x47.
						case (byte)0x44:
							data = new byte[600];

							for(int i=0; i<15; i++){
								int index = i * 40;
								int real = 60 + i;
								data[index] = sendTable.items[real].room;
								data[index + 1] = sendTable.items[real].status;
								System.arraycopy(sendTable.items[real].auth, 0, data, index + 2, 2);
								System.arraycopy(sendTable.items[real].serial, 0, data, index + 4, 16);
								System.arraycopy(sendTable.items[real].uuid, 0, data, index + 21, 16);
							}

							if(dataSize > 2404) {
								int dataSize2 = dataSize - 2404;
								if(dataSize2 > 600) {
									byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x45, data, 600, (byte)0x75, appStatus.initialized);
									resetResponse();
									GattWriter.writeData(g, data3, AuthorityCommon.packetLength);
								} else{
									byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x45, data, dataSize2, (byte)0x75, appStatus.initialized);
									resetResponse();
									GattWriter.writeData(g, data3, AuthorityCommon.packetLength);
								}
							} else {
								byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x47, null, 0, (byte)0x75, appStatus.initialized);
								resetResponse();
								GattWriter.writeData(g, data3, AuthorityCommon.packetLength);

								return 1;
							}

							break;
						// Covers items 75 to 89, the last of the 90 slots. A later 0x46 reply has
						// no case of its own, so the default branch handles it.
						case (byte)0x45:
							data = new byte[600];

							for(int i=0; i<15; i++){
								int index = i * 40;
								int real = 75 + i;
								data[index] = sendTable.items[real].room;
								data[index + 1] = sendTable.items[real].status;
								System.arraycopy(sendTable.items[real].auth, 0, data, index + 2, 2);
								System.arraycopy(sendTable.items[real].serial, 0, data, index + 4, 16);
								System.arraycopy(sendTable.items[real].uuid, 0, data, index + 21, 16);
							}

							if(dataSize > 3004) {
								int dataSize2 = dataSize - 3004;
								if(dataSize2 > 600) {
									byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x46, data, 600, (byte)0x75, appStatus.initialized);
									resetResponse();
									GattWriter.writeData(g, data3, AuthorityCommon.packetLength);
								} else{
									byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x46, data, dataSize2, (byte)0x75, appStatus.initialized);
									resetResponse();
									GattWriter.writeData(g, data3, AuthorityCommon.packetLength);
								}
							} else {
								byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x47, null, 0, (byte)0x75, appStatus.initialized);
								resetResponse();
								GattWriter.writeData(g, data3, AuthorityCommon.packetLength);

								return 1;
							}

							break;

						// A 0x47 from the device is answered with 0x47 and the upload counts as
						// finished.
						case (byte)0x47:
							byte[] data3 = AuthorityCommon.buildPacket(commonFrame, (byte)0x47, null, 0, (byte)0x75, appStatus.initialized);
							resetResponse();
							GattWriter.writeData(g, data3, AuthorityCommon.packetLength);

							return 1;

						default:
							// another reply: wait for the next one
							resetResponse();
							// After the reset, the outer loop waits up to 10 seconds again, so a
							// run of unexpected replies keeps the upload alive.
							break;
					}
				}
			}
		} else{
			// Key-store path: it sends one matching key record (0x54) and then item 0 (0x30). ret
			// becomes 1 only when the 0x54 reply arrives; otherwise the method returns -2 below.
			int ret = -1;

			// pre_auth is item 0's auth read big-endian. For example, auth {0x01, 0x2C} gives 300.
			// The decrypted records are searched for this sequence number.
			short pre_auth = (short)((sendTable.items[0].auth[0] & 0xFF) << 8 | sendTable.items[0].auth[1] & 0xFF );
			storedEntry.room = sendTable.items[0].room;
			storedEntry.status = sendTable.items[0].status;
			System.arraycopy(sendTable.items[0].auth, 0, storedEntry.auth, 0, 2);
			System.arraycopy(sendTable.items[0].serial, 0, storedEntry.serial, 0, 16);
			storedEntry.checkRom = sendTable.items[0].checkRom;
			System.arraycopy(sendTable.items[0].uuid, 0, storedEntry.uuid, 0, 16);

			File keyStore = new File(keyStoreFile);
			// When the key-store file is missing, no 0x54 exchange happens, ret stays -1 and the
			// method returns -2.
			if(keyStore.exists()){
				CryptoHelper cryptoHelper = new CryptoHelper(appStatus.getApplicationContext());

				byte[] magic = new byte[4];
				byte[] key128 = new byte[16];
				byte[] nonce128 = new byte[8];
				CryptoHelper.KeyTable keyTable = cryptoHelper.new KeyTable();
				byte version = 0;
				byte flag = 0;
				short records_size = 0;
				// sequence of the matching record, or a negative error code
				short iter = -1;

				try{
					RandomAccessFile raf = new RandomAccessFile(keyStoreFile, "r");

					byte[] chunkData = new byte[32];

					// Reads the 32-byte header. An empty file leaves iter at -1, so nothing is
					// sent.
					if(raf.read(chunkData, 0, 32) <= -1){
						raf.close();
					} else{
						CryptoHelper.Packet h = cryptoHelper.parseHeader(chunkData);
						if(h == null){
							raf.close();
							iter = -3;
						} else{
							System.arraycopy(h.magic, 0, magic, 0, 4);
							version = h.version;
							flag = h.flag;
							System.arraycopy(h.key, 0, key128, 0, 16);
							System.arraycopy(h.nonce, 0, nonce128, 0, 8);

							// records_size is taken from header bytes 30-31 through
							// AuthHelper.bytesToShort. The payload later writes it low byte first.
							records_size = AuthHelper.bytesToShort(chunkData, 30);

							// magic bytes 'K', 'Y', 'S', 'W'
							if(h.magic[0] != 75 || h.magic[1] != 89 || h.magic[2] != 83 || h.magic[3] != 87){
								raf.close();
								iter = -2;
							} else{
								// records are stored from the end of the file backwards
								for(int i=0; ; i++){
									if(i >= h.recordCount){
										raf.close();
										iter = -3;
										break;
									}

									// Record i starts 544 × (i + 1) + 16 bytes before the end of
									// the file, which leaves a trailing 16-byte area. For example,
									// i = 0 reads from 560 bytes before the end and i = 1 from
									// 1104 bytes before the end.
									long size_i = i * 544 + 544 + 16;

									raf.seek(raf.length() - size_i);
									byte[] chunkData2 = new byte[544];
									if(raf.read(chunkData2, 0, 544) <= -1){
										raf.close();
										iter = -1;
										break;
									}

									// The raw, still-encrypted record is parsed into keyTable, and
									// this raw form is what goes to the device. Layout: sequence
									// 0-1, number 2-3, head 4-7, tail 8-11, three 3-byte triples
									// 12-20, tag 21-31, and 256 two-byte words 32-543.
									keyTable.sequence = AuthHelper.bytesToShort(chunkData2, 0);
									keyTable.number = AuthHelper.bytesToShort(chunkData2, 2);
									System.arraycopy(chunkData2, 4, keyTable.head, 0, 4);
									System.arraycopy(chunkData2, 8, keyTable.tail, 0, 4);
									System.arraycopy(chunkData2, 12, keyTable.triples[0], 0, 3);
									System.arraycopy(chunkData2, 15, keyTable.triples[1], 0, 3);
									System.arraycopy(chunkData2, 18, keyTable.triples[2], 0, 3);
									System.arraycopy(chunkData2, 21, keyTable.tag, 0, 11);
									for(int j=0; j<256; j++)
										keyTable.words[j] = AuthHelper.bytesToShort(chunkData2, 32 + (j * 2) );

									// The decrypted copy is parsed with the same layout only so
									// that its sequence can be compared. A failed decrypt ends the
									// search with -3.
									byte[] dec = cryptoHelper.decrypt(chunkData2, 544, h.key);
									if(dec == null){
										raf.close();
										iter = -3;
										break;
									}

									CryptoHelper.KeyTable tempKeyTable = cryptoHelper.new KeyTable();

									tempKeyTable.sequence = AuthHelper.bytesToShort(dec, 0);
									tempKeyTable.number = AuthHelper.bytesToShort(dec, 2);
									System.arraycopy(dec, 4, tempKeyTable.head, 0, 4);
									System.arraycopy(dec, 8, tempKeyTable.tail, 0, 4);
									System.arraycopy(dec, 12, tempKeyTable.triples[0], 0, 3);
									System.arraycopy(dec, 15, tempKeyTable.triples[1], 0, 3);
									System.arraycopy(dec, 18, tempKeyTable.triples[2], 0, 3);
									System.arraycopy(dec, 21, tempKeyTable.tag, 0, 11);
									for(int j=0; j<256; j++)
										tempKeyTable.words[j] = AuthHelper.bytesToShort(dec, 32 + (j * 2) );

									// On a match, iter takes the record's sequence. The header key
									// is then encrypted with CryptoHelper.keyTable[version], and
									// the rebuilt 32-byte header is encrypted again with the
									// AuthLib key. The resulting bytes replace magic, version,
									// flag, key, nonce and records_size before they are sent.
									if(tempKeyTable.sequence == pre_auth){
										raf.close();
										iter = tempKeyTable.sequence;

										byte[] tempKey128 = cryptoHelper.encrypt(key128, 16, CryptoHelper.keyTable[version]);
										System.arraycopy(tempKey128, 0, key128, 0, 16);

										byte[] tempData = new byte[32];
										System.arraycopy(magic, 0, tempData, 0, 4);
										tempData[4] = version;
										tempData[5] = flag;
										System.arraycopy(key128, 0, tempData, 6, 16);
										System.arraycopy(nonce128, 0, tempData, 22, 8);

										byte[] tempData2 = cryptoHelper.encrypt(tempData, 32, new AuthLib().getByteArrayKeyNew());
										System.arraycopy(tempData2, 0, magic, 0, 4);
										version = tempData2[4];
										flag = tempData2[5];
										System.arraycopy(tempData2, 6, key128, 0, 16);
										System.arraycopy(tempData2, 22, nonce128, 0, 8);
										records_size = AuthHelper.bytesToShort(tempData2, 30);

										break;
									}
								}
							}
						}
					}
				} catch(IOException e){
					// Any read or seek failure sets iter to -1, so the 0x54 exchange is skipped.
					iter = -1;
				}

				// Only a matching record leaves iter at zero or above. The error codes -1, -2 and
				// -3 skip the send. The 576-byte payload is the 32-byte transformed header
				// followed by the 544-byte raw record.
				if(iter >= 0){
					byte[] data0 = new byte[576];
					System.arraycopy(magic, 0, data0, 0, 4);
					data0[4] = version;
					data0[5] = flag;
					System.arraycopy(key128, 0, data0, 6, 16);
					System.arraycopy(nonce128, 0, data0, 22, 8);
					System.arraycopy(new byte[]{(byte)(records_size & 0xFF), (byte)(records_size >> 8 & 0xFF)}, 0, data0, 30, 2);

					// keyTable is written back at offset 32 in the same field layout that was read
					// from the file.
					System.arraycopy(AuthHelper.intToShortBytes(keyTable.sequence), 0, data0, 32, 2);
					System.arraycopy(AuthHelper.intToShortBytes(keyTable.number), 0, data0, 34, 2);
					System.arraycopy(keyTable.head, 0, data0, 36, 4);
					System.arraycopy(keyTable.tail, 0, data0, 40, 4);
					System.arraycopy(keyTable.triples[0], 0, data0, 44, 3);
					System.arraycopy(keyTable.triples[1], 0, data0, 47, 3);
					System.arraycopy(keyTable.triples[2], 0, data0, 50, 3);
					System.arraycopy(keyTable.tag, 0, data0, 53, 11);
					for(int j=0; j<256; j++){
						System.arraycopy(AuthHelper.intToShortBytes(keyTable.words[j]), 0, data0, 64 + (j * 2), 2);
					}

					byte[] data = AuthorityCommon.buildPacket(commonFrame, (byte)0x54, data0, 576, (byte)0x75, this.appStatus.initialized);

					resetResponse();

					GattWriter.writeData(g, data, AuthorityCommon.packetLength);

					long start = System.currentTimeMillis();
					int waitCount = 0;
					while(true){
						// Success counts only when the reply command is 0x54. A timeout, another
						// reply or an interrupt leaves ret at -1.
						if(response != null || ++waitCount > 100) {
							long end = System.currentTimeMillis();

							if(response != null && response.command == (byte)0x54){
								ret = 1;
							}
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			}

			if(ret == -1){
				return -2;
			}

			// item and workingEntry are the same object, so writing through either name changes
			// both.
			AuthorityCommon.TableItem item = workingEntry;

			item.room = storedEntry.room;
			item.status = storedEntry.status;
			System.arraycopy(storedEntry.auth, 0, item.auth, 0, 2);
			System.arraycopy(storedEntry.serial, 0, workingEntry.serial, 0, 16);
			item.checkRom = storedEntry.checkRom;
			System.arraycopy(storedEntry.uuid, 0, item.uuid, 0, 16);

			// The 40-byte entry uses the table-chunk layout but also carries checkRom at byte 20.
			// It is sent as 0x30.
			byte[] data = new byte[40];
			data[0] = item.room;
			data[1] = item.status;
			System.arraycopy(item.auth, 0, data, 2, 2);
			System.arraycopy(workingEntry.serial, 0, data, 4, 16);
			data[20] = item.checkRom;
			System.arraycopy(item.uuid, 0, data, 21, 16);

			data = AuthorityCommon.buildPacket(commonFrame, (byte)0x30, data, 40, (byte)0x75, appStatus.initialized);

			resetResponse();

			GattWriter.writeData(g, data, AuthorityCommon.packetLength);

			long start = System.currentTimeMillis();

			int waitCount = 0;
			while(true){
				if(response != null || ++waitCount > 100) {
					long end = System.currentTimeMillis();

					// 0x30 is below 0x80, so comparing the byte with the int literal matches
					// without a cast.
					if(response != null && response.command == 0x30){
						return 1;
					}
					return -1;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
	}

	/**
	 * Sends 0x8a. A matching reply copies its first 16 data bytes into the static
	 * AuthorityCommon.deviceId, which processAuthorityRecords puts into its packets. Returns -5 on
	 * interrupt and -1 on timeout or any other reply.
	 */
	public int readDeviceId(BluetoothGatt g) {
		byte[] data = AuthorityCommon.buildPacket(commonFrame, (byte)0x8a, null, 0, (byte)0x75, appStatus.initialized);
		resetResponse();
		GattWriter.writeData(g, data, AuthorityCommon.packetLength);

		long start = System.currentTimeMillis();
		int waitCount = 0;
		while(true){
			if(response != null)
				break;
			else{
				waitCount++;
				if(waitCount > 100)
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -5;
				}
			}
		}
		long end = System.currentTimeMillis();
		
		if(response == null){
			return -1;
		} else {
			switch (response.command) {
			case (byte)0x8a:
				System.arraycopy(response.data, 0, AuthorityCommon.deviceId, 0, 16);

				return 1;
			}
		}
		
		return -1;
	}

	/**
	 * Repeatedly sends 0x8b status packets. A 0x8b reply updates item status and token balances
	 * and loops again, 0x8c returns 1, 0x89 returns -2, and a timeout or any other reply returns
	 * -1. An interrupt during a wait settles usedTokens with the server first.
	 */
	public int processAuthorityRecords(Activity activity, DealerInfo dealer, ArrayList certList, BluetoothGatt g) {

		String idx = dealer.dealerId;
		// Local running balance. It drops by each confirmed item's cost and is written back to
		// dealer.tokenCount.
		int tempToken = dealer.tokenCount;

		activity.getString(R.string.dhtlqdlf);

		int count = 1;

		while(true){
			// The 48-byte payload is zero-padded: idx in bytes 0-15, token count as decimal text
			// in 16-23, date in 24-37 and device id in 38-47. The idx and token text must fit
			// their slots, or arraycopy throws.
			byte[] data = new byte[48];
			// The format "yyMMdd kk:mm" yields 12 characters, so the 14-byte slot ends with two
			// zero bytes. kk writes the hour as 1 to 24.
			String date = DateFormat.format("yyMMdd kk:mm", System.currentTimeMillis()).toString();
			byte[] idxBytes = new byte[16];
			System.arraycopy(idx.getBytes(), 0, idxBytes, 0, idx.length());
			byte[] tokenBytes = new byte[8];
			System.arraycopy(Integer.toString(tempToken).getBytes(), 0, tokenBytes, 0, Integer.toString(tempToken).length());
			byte[] dateBytes = new byte[14];
			System.arraycopy(date.getBytes(), 0, dateBytes, 0, date.length());
			System.arraycopy(idxBytes, 0, data, 0, 16);
			System.arraycopy(tokenBytes, 0, data, 16, 8);
			System.arraycopy(dateBytes, 0, data, 24, 14);
			System.arraycopy(AuthorityCommon.deviceId, 0, data, 38, 10);

			// Mode 1 builds a record for item 0 before each send. It posts the record only in the
			// first round (while count is 1), but debits certList entry 0's tokenCount in every
			// round.
			if(mode == 1){
				String serial = AuthorityCommon.toHexWithLength(sendTable.items[0].serial, 8);
				byte room = sendTable.items[0].room;
				int key = dealer.tokenCount;
				byte checkRom = sendTable.items[0].checkRom;
				String uuid = AuthorityCommon.toHexWithLength(sendTable.items[0].uuid, 16);
				short preAuth = (short)((recvTable.items[0].auth[0] & 0xFF) << 8 | recvTable.items[0].auth[1] & 0xFF);
				// The device's auth value after this use, e.g. 5 tokens + pre_auth 300 = 305.
				int currentAuth = ((DealerInfo) certList.get(0)).tokenCount + preAuth;
				int use = ((DealerInfo) certList.get(0)).tokenCount;
				byte status = sendTable.items[0].status;
				String record = activity.getText(R.string.idxidxidxidxidxidxidx) + idx
						+ activity.getText(R.string.serialserialserialserialserial) + serial
						+ activity.getText(R.string.datedatedatedatedatedate) + date
						+ activity.getText(R.string.roomroomroomroomroomroomroom) + (int) room
						+ activity.getText(R.string.keykeykeykeykeykeykeykey) + key
						+ activity.getText(R.string.pre_authpre_authpre_authpre_authpre_authpre_auth) + (int) preAuth
						+ activity.getText(R.string.current_authcurrent_authcurrent_authcurrent_auth) + currentAuth
						+ activity.getText(R.string.useuseuseuseuseuse) + use
						+ activity.getText(R.string.statusstatusstatusstatusstatusstatus) + (int) status
						+ activity.getText(R.string.check_romcheck_romcheck_romcheck_rom) + (int) checkRom
						+ activity.getText(R.string.uuiduuiduuiduuiduuiduuid) + uuid;
				activity.getApplicationContext().getFilesDir().getAbsolutePath();
				if(count == 1){
					// sendRecordToServer parses its text as &-separated key=value pairs. A
					// positive use makes it call restoreTokens after registering the record.
					if(!sendRecordToServer(record, use)){
						return -1;
					}
					count = 0;
				}
				// This debit runs in every mode-1 round, whether or not the record was posted in
				// that round.
				tempToken -= ((DealerInfo) certList.get(0)).tokenCount;
				dealer.addTokens(-((DealerInfo) certList.get(0)).tokenCount);
			}

			byte[] request = AuthorityCommon.buildPacket(commonFrame, (byte)0x8b, data, 48, (byte)0x75, appStatus.initialized);

			resetResponse();

			GattWriter.writeData(g, request, AuthorityCommon.packetLength);

			long start = System.currentTimeMillis();

			int waitCount = 0;
			while(true){
				if(response == null) {
					waitCount++;
					if(waitCount > 100)
						break;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();

						// Interrupted with pending usage: returns -4 when the report fails or
						// throws and -5 after a successful report. With nothing pending it returns
						// -6.
						if( usedTokens > 0 ) {
							try {
								if(reportTokenUse(usedTokens) == false){
									return -4;
								}else{
									return -5;
								}
							} catch (IOException e1) {
								e1.printStackTrace();

								return -4;
							}
						}
						return -6;
					}
				} else
					break;
			}
			long end = System.currentTimeMillis();

			if(response == null){
				break;
			}

			if(response.command == (byte)0x8b){
				// Reply bytes 4-13 refresh the device id used in the next round. Byte 0 is the
				// item index and byte 1 is its status.
				System.arraycopy(response.data, 4, AuthorityCommon.deviceId, 0, 10);

				// Status 5 or 6 marks an item as done. The index is checked against both tables
				// and certList, so negative byte values and out-of-range values return -1 before
				// anything is indexed.
				if(response.data[1] == (byte)0x05 || response.data[1] == (byte)0x06) {
					int itemIndex = response.data[0];
					if(itemIndex < 0 || itemIndex >= sendTable.items.length || itemIndex >= recvTable.items.length || itemIndex >= certList.size()){
						return -1;
					}
					sendTable.items[response.data[0]].status = response.data[1];
					if(sendTable.items[response.data[0]].status == (byte)0x05 || sendTable.items[response.data[0]].status == (byte)0x06){
						// Here the serial is the first 12 raw bytes, decoded with the platform
						// charset, not the hex form used in mode 1.
						String serial = new String( sendTable.items[response.data[0]].serial, 0, 12 );
						byte room = sendTable.items[response.data[0]].room;
						int key = dealer.tokenCount;
						short preAuth = (short)((recvTable.items[response.data[0]].auth[0] & 0xFF) << 8 | recvTable.items[response.data[0]].auth[1] & 0xFF);
						int currentAuth = ((DealerInfo) certList.get(response.data[0])).tokenCount + preAuth;
						int use = ((DealerInfo) certList.get(response.data[0])).tokenCount;
						byte status = sendTable.items[response.data[0]].status;
						byte checkRom = sendTable.items[response.data[0]].checkRom;
						String uuid = AuthorityCommon.toHexWithLength( sendTable.items[response.data[0]].uuid, 16 );
						String record = activity.getText(R.string.idxidxidxidxidxidxidx) + idx
								+ activity.getText(R.string.serialserialserialserialserial) + serial
								+ activity.getText(R.string.datedatedatedatedatedate) + date
								+ activity.getText(R.string.roomroomroomroomroomroomroom) + (int) room
								+ activity.getText(R.string.keykeykeykeykeykeykeykey) + key
								+ activity.getText(R.string.pre_authpre_authpre_authpre_authpre_authpre_auth) + (int) preAuth
								+ activity.getText(R.string.current_authcurrent_authcurrent_authcurrent_auth) + currentAuth
								+ activity.getText(R.string.useuseuseuseuseuse) + use
								+ activity.getText(R.string.statusstatusstatusstatusstatusstatus) + (int) status
								+ activity.getText(R.string.check_romcheck_romcheck_romcheck_rom) + (int) checkRom
								+ activity.getText(R.string.uuiduuiduuiduuiduuiduuid) + uuid;
						activity.getApplicationContext().getFilesDir().getAbsolutePath();
						// When the table has more than one item, count stays 1, so every confirmed
						// item is posted. With a single item, only the first confirmation is
						// posted.
						if(count == 1){
							if(!sendRecordToServer(record, use)){
								return -1;
							}
							if(recvTable.count == 1){
								count = 0;
							}
						}
						// Example: a balance of 100 and an item cost of 5 give 95. addTokens gets
						// the negated cost, and then tokenCount is overwritten with tempToken.
						tempToken -= ((DealerInfo) certList.get(response.data[0])).tokenCount;
						dealer.addTokens(-((DealerInfo) certList.get(response.data[0])).tokenCount);
						dealer.tokenCount = tempToken;
					}
				}
				// Loops back to send another 0x8b carrying the refreshed device id and balance.
				continue;
			}

			if(response.command == (byte)0x8c){
				return 1;
			}

			// In mode 1, a 0x89 reply posts a record with use 0, status 9 and current_auth equal
			// to pre_auth, then credits certList entry 0's tokens back through addTokens. It
			// returns -2 either way. The zero token argument means no restore or report call is
			// made.
			if(response.command == (byte)0x89){
				if(mode == 1){
					String serial = AuthorityCommon.toHexWithLength(sendTable.items[0].serial, 8);
					byte room = sendTable.items[0].room;
					int key = dealer.tokenCount;
					byte checkRom = sendTable.items[0].checkRom;
					String uuid = AuthorityCommon.toHexWithLength(sendTable.items[0].uuid, 16);
					short preAuth = (short)((recvTable.items[0].auth[0] & 0xFF) << 8 | recvTable.items[0].auth[1] & 0xFF);
					String params = "idx=" + idx + "&serial=" + serial + "&date=" + date + "&room=" + (int) room + "&key=" + key
							+ "&pre_auth=" + (int) preAuth + "&current_auth=" + (int) preAuth + "&use=0&status=9&check_rom="
							+ (int) checkRom + "&uuid=" + uuid;
					String record = activity.getText(R.string.idxidxidxidxidxidxidx) + idx
							+ activity.getText(R.string.idxidxidxidxidxidxidx) + serial
							+ activity.getText(R.string.idxidxidxidxidxidxidx) + date
							+ activity.getText(R.string.idxidxidxidxidxidxidx) + (int) room
							+ activity.getText(R.string.idxidxidxidxidxidxidx) + key
							+ activity.getText(R.string.idxidxidxidxidxidxidx) + (int) preAuth
							+ activity.getText(R.string.idxidxidxidxidxidxidx) + (int) preAuth
							+ activity.getText(R.string.idxidxidxidxidxidxidx) + "0"
							+ activity.getText(R.string.idxidxidxidxidxidxidx) + "9"
							+ activity.getText(R.string.idxidxidxidxidxidxidx) + (int) checkRom
							+ activity.getText(R.string.idxidxidxidxidxidxidx) + uuid;
					activity.getApplicationContext().getFilesDir().getAbsolutePath();
					if(!sendRecordToServer(params, 0)){
						return -2;
					}
					int tokens = ((DealerInfo) certList.get(0)).tokenCount;
					dealer.addTokens(((DealerInfo) certList.get(0)).tokenCount);
				}
				return -2;
			}

			if(mode == 1){
				int tokens = ((DealerInfo) certList.get(0)).tokenCount;
			}
			return -1;
		}

		if(mode == 1){
			int tokens = ((DealerInfo) certList.get(0)).tokenCount;
		}
		return -1;
	}

	/**
	 * Sends 0x87 and splits the reply into 80-byte records. Example: a length of 240 gives 3
	 * records in slots 0 to 2, and 250 also gives 3, dropping the trailing 10 bytes. Returns that
	 * count, or -1 on timeout, interrupt or another reply.
	 */
	public int readDeviceRecords(BluetoothGatt g) {
		byte[] data = AuthorityCommon.buildPacket(commonFrame, (byte)0x87, null, 0, (byte)0x75, appStatus.initialized);
		resetResponse();
		GattWriter.writeData(g, data, AuthorityCommon.packetLength);

		long start = System.currentTimeMillis();
		int waitCount = 0;
		while(true){
			if(response != null)
				break;
			else{
				waitCount++;
				if(waitCount > 100)
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		long end = System.currentTimeMillis();

		if(response == null){
			return -1;
		} else {
			switch (response.command) {
				case (byte)0x87:
					int real_size = AuthHelper.bytesToInt(response.length);
					int count = real_size / 80;

					for(int i=0; i<count; i++){
						AuthorityCommon.DeviceRecord temp = new AuthorityCommon.DeviceRecord();
						// Record layout: session key 0-15, counter 16-23, payload 24-37, mac
						// 38-53, four 4-byte sequences 54-69, flags 70-72 and padding 73-79.
						System.arraycopy(response.data, i * 80, temp.sessionKey, 0, 16);
						System.arraycopy(response.data, i * 80 + 16, temp.counter, 0, 8);
						System.arraycopy(response.data, i * 80 + 24, temp.payload, 0, 14);
						System.arraycopy(response.data, i * 80 + 38, temp.mac, 0, 16);
						System.arraycopy(response.data, i * 80 + 54, temp.seqA, 0, 4);
						System.arraycopy(response.data, i * 80 + 58, temp.seqB, 0, 4);
						System.arraycopy(response.data, i * 80 + 62, temp.seqC, 0, 4);
						System.arraycopy(response.data, i * 80 + 66, temp.seqD, 0, 4);
						System.arraycopy(response.data, i * 80 + 70, temp.flags, 0, 3);
						System.arraycopy(response.data, i * 80 + 73, temp.padding, 0, 7);

						deviceRecords[i] = temp;
					}

					return count;
			}
		}
		
		return -1;
	}

	/**
	 * Posts the ANDROID_ID, phone number, count, mac and dealer index to logAuthFail with a bearer
	 * token. On success it subtracts count from usedTokens and adds it to session.tokenCount.
	 * Otherwise it broadcasts "serverConnectionFail" and returns false. An IOException propagates
	 * to the caller.
	 */
	public boolean reportTokenUse(int count) throws IOException {

		HashMap<String, String> params = new HashMap<>();
		String deviceId = Settings.Secure.getString(appStatus.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID).trim();

		params.put("device_id", deviceId);
		params.put("phonenumber", appStatus.getPhoneNumber());
		params.put("usedToken", String.valueOf(count));
		params.put("mac", AuthManager.getMacAddress());
		params.put("userIndex", appStatus.session.dealerIdx);

			Response<ResponseBody> r = apiService.logAuthFail("Bearer " + appStatus.getToken(), params).execute();
			if (r.isSuccessful()) {

				usedTokens -= count;

				appStatus.session.tokenCount += count;
				return true;
			} else {

				LocalBroadcastManager.getInstance(appStatus.getApplicationContext()).sendBroadcast(new Intent("serverConnectionFail"));
				return false;
			}
	}

	/**
	 * Posts the user id, ANDROID_ID, phone number, count and mac to checkUser. Success needs a
	 * non-null body and adds count to usedTokens, which reportTokenUse later settles. A failure
	 * broadcasts "serverConnectionFail".
	 */
	public final boolean restoreTokens(int count) throws IOException {

		HashMap<String, String> params = new HashMap<>();
		String deviceId = Settings.Secure.getString(appStatus.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID).trim();

		params.put("userCode", appStatus.getMyId());
		params.put("device_id", deviceId);
		params.put("phonenumber", appStatus.getPhoneNumber());
		params.put("usedToken", String.valueOf(count));
		params.put("kyUserId", appStatus.getMyId());
		params.put("mac", AuthManager.getMacAddress());


			Response<ResponseBody> r = apiService.checkUser(params).execute();
			if (r.isSuccessful()  && r.body() != null) {
				usedTokens += count;
				return true;
			} else {
				LocalBroadcastManager.getInstance(appStatus.getApplicationContext()).sendBroadcast(new Intent("serverConnectionFail"));
				return false;
			}
	}

	/**
	 * Parses msg into a parameter map and registers it. A positive tokens value then calls
	 * restoreTokens, a negative one reports -tokens through reportTokenUse, and zero returns true.
	 * A failed or throwing call broadcasts "serverConnectionFail" and returns false. Example:
	 * "a=1&b=2" gives {a: 1, b: 2}.
	 */
	public boolean sendRecordToServer(String msg, int tokens){
		boolean result = false;

		String params = msg.trim();
		HashMap<String, String> paramMap = new HashMap<>();

		String[] pairs = params.split("&");
		for (String pair : pairs) {
			// Each pair needs '=' and a non-empty value, because split drops a trailing empty
			// string and "use=" then has no index 1. With duplicate keys, the later pair wins. A
			// value containing '=' keeps only the text before it.
			paramMap.put(pair.split("=")[0].trim(), pair.split("=")[1].trim());
		}

		try{
			if(apiService.registerCertification(paramMap).execute().isSuccessful()){
				if(tokens > 0){
					result = restoreTokens(tokens);
				} else if(tokens < 0){
					result = reportTokenUse(-tokens);
				} else{
					result = true;
				}
			} else{
				LocalBroadcastManager.getInstance(appStatus.getApplicationContext()).sendBroadcast(new Intent("serverConnectionFail"));
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			LocalBroadcastManager.getInstance(appStatus.getApplicationContext()).sendBroadcast(new Intent("serverConnectionFail"));
		}

		return result;
	}

	/**
	 * Each write in this class is preceded by this call, so a non-null response seen during a wait
	 * was set after the reset. It also calls AuthorityCommon's native read-buffer clearing between
	 * two reads of that buffer.
	 */
	public void resetResponse(){
		response = null;

		AuthorityCommon.toHex(AuthorityCommon.Native_get_read_data());
		AuthorityCommon.Native_setRead_data_null();
		AuthorityCommon.toHex(AuthorityCommon.Native_get_read_data());
	}
}
