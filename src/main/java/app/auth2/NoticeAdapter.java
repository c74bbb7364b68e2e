/*
 * Shows the notices list in a RecyclerView, one item_notice row per NoticeModel with its title and
 * formatted date. Every bound row gets a NoticeClickListener that holds this adapter and that
 * row's notice. The public notices list is read directly by getItemCount and onBindViewHolder, so
 * callers fill it and then notify the RecyclerView before changes appear.
 */
package app.auth2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.Retrofit.NoticeModel;

public class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<NoticeModel> notices = new ArrayList<>();
    /**
     * Stored only so that NoticeClickListener can cast it to NoticeAdapterListener. The interface
     * itself declares nothing.
     */
    public NoticeListener listener;

    public interface NoticeListener {

    }

    public NoticeAdapter(NoticeListener clickListener) {
        listener = clickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_notice, viewGroup, false);
        return new NoticeViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final NoticeViewHolder holder = (NoticeViewHolder) viewHolder;
        final NoticeModel notice = notices.get(position);
        String title = notice.getTitle();
        String date = notice.getCreatedAtWithForm();
        holder.titleView.setText(title);
        holder.dateView.setText(date);

        // A new listener is set on every bind because rows are recycled, and a click must open the
        // notice currently shown in the row, not an earlier one.
        holder.itemView.setOnClickListener(new NoticeClickListener(this, notice));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return notices.size();
    }

    /**
     * Looks up the title and date views once per row view so that binding does not search the
     * layout again.
     */
    public static class NoticeViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView dateView;

        public NoticeViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.item_notice_title_tv);
            dateView = v.findViewById(R.id.item_notice_date_tv);
        }
    }
}
