/*
 * Holds the state behind one authorization list row. The constructor copies the room, the current
 * auth number and the starting choice, then builds the spinner's adapter over the given labels
 * using the platform's simple spinner layouts.
 */
package app.dealer;

import android.content.Context;
import android.widget.ArrayAdapter;

import app.karaoke.data.ShopAuthRecord;

/**
 * One room of an authorization list and the auth numbers offered for it.
 */
public class SpinnerConfig {
    /** Checked for authorization. */
    public boolean enabled;
    /** Room number. */
    public int roomNumber;
    /** The room's current auth number. */
    public int maxValue;
    /** Index of the choice in optionAdapter. */
    public int value;
    /** Keys to apply, set when the selection is confirmed. */
    public int position;
    /**
     * Starts at the same index as value; value may change later, while this keeps the number the
     * constructor was given.
     */
    public int initialValue;
    /** Status text. */
    public String status;
    public ArrayAdapter<String> optionAdapter;
    /** The server's record of the room, for rooms listed from the server. */
    public ShopAuthRecord record;

    public SpinnerConfig(Context context, boolean enabled, byte room, short authNo, int value, String[] items, String status) {
        this.enabled = enabled;
        // byte and short widen with their sign, so a room passed as (byte) 200 is stored as -56.
        this.roomNumber = room;
        this.maxValue = authNo;
        this.value = value;
        this.initialValue = value;
        this.status = status;
        optionAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
        optionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
