/*
 * A plain holder for the widgets of one room row, with no behaviour of its own; any field that
 * whoever fills it does not assign stays null.
 */
package app.dealer;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Caches the views of one room row (shop management list; authorization lists, which also
 * have the check and the auth number choice).
 */
public class RoomViewHolder {
    public ImageView folderImage;
    public TextView roomNumber;
    public TextView authNowText;
    public TextView authStateText;
    public CheckBox check;
    public Spinner spinner;
}
