/*
 * Keeps a strict order. First each chosen room's target auth number is written into the manager's
 * send table, then the dealer's key count is checked. After that, the status, id, flow and record
 * steps run on the same GATT connection, each only after the one before returned 1. The first
 * failure ends the pass with a single what 0 code. Per-room outcomes are read back from the send
 * table afterwards.
 */
package app.dealer;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import app.auth.cache.DealerInfo;
import kr.welvilin.kyauth.activity.activity_VisitAuth;

/**
 * Applies the confirmed rooms to the module: status check (0x8d), module id (0x8a), the new key
 * table (mode 0) or the key-store record and item (mode 1), then the apply loop (0x8b), which
 * sends a record per applied room to the server. Reports to the screen's visitHandler: what 1 per
 * applied room (arg1 its index, arg2 the keys used), then what 0 with arg1 0 done, 1 too few keys,
 * 2 module error, 3 no key-store record for the auth number, 4 refused by the module. Nothing
 * reaches a screen that was torn down meanwhile.
 */
public class AuthWorkerThread extends Thread {
    public final activity_VisitAuth activity;
    public final Handler handler;
    public final AuthState state;
    public final DealerInfo dealer;
    public final AuthorityManager manager;
    public final String keyStoreFile;
    public final boolean secure;
    public final BluetoothGatt gatt;

    public AuthWorkerThread(activity_VisitAuth activity, Handler handler, AuthState state, DealerInfo dealer,
                            AuthorityManager manager, String keyStoreFile, boolean secure, BluetoothGatt gatt) {
        this.activity = activity;
        this.handler = handler;
        this.state = state;
        this.dealer = dealer;
        this.manager = manager;
        this.keyStoreFile = keyStoreFile;
        this.secure = secure;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        // One entry per table item: the keys its room takes (0 for rooms left as they are).
        ArrayList<DealerInfo> certList = new ArrayList<DealerInfo>();
        int needed = 0;
        for (int i = 0; i < state.rooms.size(); i++) {
            SpinnerConfig room = state.rooms.get(i);
            DealerInfo cert = new DealerInfo();
            if (room.enabled && room.position > 0) {
                cert.tokenCount = room.position;
                // The new auth number is stored big-endian in two bytes: maxValue 3 plus position
                // 2 gives 5, written as 0x00 then 0x05. sendTable must hold an item for every room
                // index.
                int auth = room.maxValue + room.position;
                manager.sendTable.items[i].auth[0] = (byte) (auth >> 8);
                manager.sendTable.items[i].auth[1] = (byte) auth;
                needed += room.position;
            }
            certList.add(cert);
        }
        // Checked before any module call, so a shortage ends the pass before anything is sent to
        // the module.
        if (needed > dealer.tokenCount) {
            end(1);
            return;
        }
        if (manager.requestAuthorityStatus(gatt) != 1 || manager.readDeviceId(gatt) != 1) {
            end(2);
            return;
        }
        int result = manager.runAuthorityFlow(keyStoreFile, gatt);
        if (result != 1) {
            // A flow result of -2 means no key-store record matched; every other failure is
            // reported as a module error.
            end(result == -2 ? 3 : 2);
            return;
        }
        result = manager.processAuthorityRecords(activity, dealer, certList, gatt);
        if (result == 1) {
            for (int i = 0; i < certList.size(); i++) {
                byte status = manager.sendTable.items[i].status;
                // In mode 1 every room counts as applied. Otherwise, only items whose status byte
                // came back as one of these two values count.
                boolean applied = manager.mode == 1 || status == (byte) 0x05 || status == (byte) 0x06;
                if (applied && certList.get(i).tokenCount > 0) {
                    report(handler.obtainMessage(1, i, certList.get(i).tokenCount, "완  료"));
                }
            }
            end(0);
        } else {
            // A result of -2 here means the module refused the records; other failures map to code
            // 2.
            end(result == -2 ? 4 : 2);
        }
    }

    private void end(int code) {
        report(handler.obtainMessage(0, code, 0));
    }

    /** Delivered on the screen's thread unless the screen was torn down (a server failure, say) first. */
    private void report(final Message msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the post is delivered, not when it is queued, so a teardown
                // in between drops the message.
                if (!state.running) handler.dispatchMessage(msg);
            }
        });
    }
}
