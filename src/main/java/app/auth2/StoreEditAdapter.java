/*
 * Shows ShopAuthRecord rows in a RecyclerView: a checkbox from the hide flag, the room, serial,
 * request date, last login date, current remote auth and two status texts. setItems replaces the
 * rows and redraws them all. Each bind attaches a StoreEditClickListener for that row's record and
 * holder, which reads the callback given to the constructor.
 */
package app.auth2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.karaoke.data.ShopAuthRecord;
import kr.welvilin.kyauth.R;

public class StoreEditAdapter extends RecyclerView.Adapter {
    /**
     * Callers also write this list directly, and such changes show only after the caller notifies
     * the adapter. setItems does this notification itself.
     */
    public ArrayList<ShopAuthRecord> items;

    public StoreEditCallback listener;

    public StoreEditAdapter(StoreEditCallback listener) {
        items = new ArrayList<>();
        this.listener = listener;
    }

    static public class StoreEditHolder extends RecyclerView.ViewHolder {

        public CheckBox checkBox;
        public TextView roomNumberText;
        public TextView dateText;
        public TextView numberText;
        public TextView loginDateText;
        public TextView remoteAuthText;
        public TextView authStateText;
        public TextView authRequestText;

        public StoreEditHolder(View itemView) {
            super(itemView);

            // Every id looked up here must exist in item_ksedit_list. Otherwise the field stays
            // null and binding throws when it sets text.
            checkBox = itemView.findViewById(R.id.item_ksedit_checkBox);
            ImageView folderIv = itemView.findViewById(R.id.item_ksedit_folder_iv);
            roomNumberText = itemView.findViewById(R.id.item_ksedit_room_number_tv);
            numberText = itemView.findViewById(R.id.auth_info_number_tv);
            dateText = itemView.findViewById(R.id.auth_info_date_tv);
            loginDateText = itemView.findViewById(R.id.auth_info_login_date_tv);
            remoteAuthText = itemView.findViewById(R.id.item_ksedit_remote_auth_tv);
            authStateText = itemView.findViewById(R.id.item_ksedit_auth_state_tv);
            authRequestText = itemView.findViewById(R.id.item_ksedit_auth_request_tv);
        }
    }

    /**
     * Has no methods. StoreEditClickListener casts it to StoreInfoEditListener, so only that type
     * works once a row is clicked.
     */
    public interface StoreEditCallback {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_ksedit_list, viewGroup, false);
        return new StoreEditHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        StoreEditHolder holder = (StoreEditHolder) viewHolder;
        ShopAuthRecord item = items.get(i);
        // Any flag other than "0" after trimming shows as checked, including an empty one, so "1"
        // and " 1 " are both checked. hide must not be null.
        String hiddenTxt = item.hide.trim();
        boolean checked = hiddenTxt.equals("0") == false;

        holder.checkBox.setChecked(checked);

        String roomNumber = item.room;

        holder.roomNumberText.setText(roomNumber);

        // These fields are trimmed before display and must be non-null. room and currentAuth
        // are shown exactly as stored.
        String serialNumber = item.serial.trim();
        String authRequestDate = item.requestDate.trim();
        String loginDate = item.lastDate.trim();

        holder.numberText.setText(serialNumber);
        holder.dateText.setText(authRequestDate);
        holder.loginDateText.setText(loginDate);

        String remoteId = item.currentAuth;

        holder.remoteAuthText.setText(remoteId);

        // Both status strings are trimmed as well and must not be null.
        String authState = item.authStatusValue.trim();
        String authRequest = item.authStatusRequestValue.trim();

        holder.authStateText.setText(authState);
        holder.authRequestText.setText(authRequest);

        // Replaces any listener from an earlier bind, so a recycled holder acts only for its
        // current record.
        holder.checkBox.setOnClickListener(new StoreEditClickListener(this, item, holder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<ShopAuthRecord> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
