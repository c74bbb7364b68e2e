/*
 * Binds rooms to recycled rows and writes the user's edits straight back into each SpinnerConfig.
 * The check box sets enabled and the spinner sets value, and the worker threads later read both. A
 * change to editable shows only on rows bound after it.
 */
package app.dealer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import kr.welvilin.kyauth.R;

/**
 * Rows of an authorization list: a check for the room, its number, its current auth number, the
 * auth number to reach and its status. Rooms below baseValue (the dealer's auth number) show red.
 */
public class RoomAdapter extends BaseAdapter {
    /** Whether the checks and choices may be changed. */
    public boolean editable = true;
    public final LayoutInflater inflater;
    public final int layoutRes;
    public final List<SpinnerConfig> rooms;
    public final int baseValue;

    public RoomAdapter(Context context, int layoutRes, List<SpinnerConfig> rooms, int baseValue) {
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.rooms = rooms;
        this.baseValue = baseValue;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RoomViewHolder holder;
        if (view == null) {
            view = inflater.inflate(layoutRes, parent, false);
            holder = new RoomViewHolder();
            holder.folderImage = (ImageView) view.findViewById(R.id.folder_img);
            holder.roomNumber = (TextView) view.findViewById(R.id.room_number);
            holder.authNowText = (TextView) view.findViewById(R.id.auth_now);
            holder.authStateText = (TextView) view.findViewById(R.id.authstate);
            holder.check = (CheckBox) view.findViewById(R.id.check);
            holder.spinner = (Spinner) view.findViewById(R.id.spinner);
            view.setTag(holder);
        } else {
            holder = (RoomViewHolder) view.getTag();
        }
        final SpinnerConfig room = rooms.get(position);
        // The comparison is strict: with baseValue 5, a room at 4 is red and a room at 5 is blue.
        holder.folderImage.setImageResource(baseValue > room.maxValue ? R.drawable.folder_r : R.drawable.folder_b);
        holder.roomNumber.setText(Integer.toString(room.roomNumber));
        holder.authNowText.setText(Integer.toString(room.maxValue));
        holder.authStateText.setText(room.status);

        // The listener is removed first, so that setChecked on a recycled row cannot write into
        // the room the row showed before.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(room.enabled);
        holder.check.setEnabled(editable);
        // The new listener captures this row's room, so toggles reach the right item even after
        // the row is recycled.
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                room.enabled = checked;
            }
        });

        // Cleared for the same reason as the check box listener, before the adapter and selection
        // change.
        holder.spinner.setOnItemSelectedListener(null);
        holder.spinner.setAdapter(room.optionAdapter);
        // An out-of-range value, as with an empty option list, leaves the selection to the
        // spinner.
        if (room.value < room.optionAdapter.getCount()) holder.spinner.setSelection(room.value);
        holder.spinner.setEnabled(editable);
        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View itemView, int index, long id) {
                // Stores the option index, not the level; RemoteAuthThread.target turns it back
                // into a level.
                room.value = index;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        return view;
    }
}
