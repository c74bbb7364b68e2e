/*
 * Lists KaraokeInfo rows in a RecyclerView, each showing name, phone and address, with a checkbox
 * that is checked while the item is not hidden. Every bind attaches a fresh
 * RemoteEditClickListener holding that row's item and holder, and that listener reads the callback
 * passed to this adapter.
 */
package app.auth2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.karaoke.data.KaraokeInfo;
import kr.welvilin.kyauth.R;

public class RemoteEditAdapter extends RecyclerView.Adapter {
    /**
     * Callers fill and change this list directly. Nothing here notifies the view, so the caller
     * must do so after an edit.
     */
    public ArrayList<KaraokeInfo> items;

    public RemoteEditCallback listener;

    public RemoteEditAdapter(RemoteEditCallback listener) {
        items = new ArrayList<>();
        this.listener = listener;
    }

    static public class RemoteEditHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public TextView primaryText;
        public TextView secondaryText;
        public TextView tertiaryText;

        public RemoteEditHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.item_rcedit_checkbox);
            primaryText = itemView.findViewById(R.id.item_rcedit_tv0);
            secondaryText = itemView.findViewById(R.id.item_rcedit_tv1);
            tertiaryText = itemView.findViewById(R.id.item_rcedit_tv2);
        }
    }

    /**
     * Declares no methods. RemoteEditClickListener casts it to RemoteEditListener, so any other
     * implementation fails on a click.
     */
    public interface RemoteEditCallback {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_rcedit_list, viewGroup, false);
        return new RemoteEditHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RemoteEditHolder holder = (RemoteEditHolder) viewHolder;
        KaraokeInfo item = items.get(i);
        boolean checked = item.hidden == false;

        holder.checkBox.setChecked(checked);

        String title = item.name;
        holder.primaryText.setText(title);

        String phone = item.phone;
        holder.secondaryText.setText(phone);

        String address = item.address;
        holder.tertiaryText.setText(address);

        // setOnClickListener replaces the listener left by an earlier bind, so a recycled holder
        // only acts for its current item.
        holder.checkBox.setOnClickListener(new RemoteEditClickListener(this, item, holder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
