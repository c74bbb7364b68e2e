/*
 * Shows StringPair entries as read-only rows, first in the regdate view and second in contents.
 * Every row reports itself disabled, so the list neither highlights nor clicks any of them. Row
 * views are recycled through a KaraokeViewHolder kept in each view's tag.
 */
package app.karaoke.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.welvilin.kyauth.R;

import app.auth3.StringPair;

public class KaraokeAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public KaraokeViewHolder holder;
    public ArrayList<StringPair> items;
    public int layoutRes;

    /**
     * The raw list is assigned to a typed field without a check; a non-StringPair element only
     * fails, with ClassCastException, when getView reads it.
     */
    public KaraokeAdapter(Context c, int layout, ArrayList list) {
        this.inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = list;
        this.layoutRes = layout;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int id) {
        return this.items.get(id);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position, together with areAllItemsEnabled returning false,
        // keeps all rows unselectable.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int id, View view, ViewGroup container) {
        // Views are looked up only on first inflation; reused views supply their cached holder.
        if (view == null) {
            view = this.inflater.inflate(this.layoutRes, container, false);
            this.holder = new KaraokeViewHolder();
            this.holder.regDate = (TextView)view.findViewById(R.id.regdate);
            this.holder.contents = (TextView)view.findViewById(R.id.contents);
            view.setTag(this.holder);
        } else {
            this.holder = (KaraokeViewHolder)view.getTag();
        }
        this.holder.regDate.setText(items.get(id).first);
        this.holder.contents.setText(items.get(id).second);
        return view;
    }
}
