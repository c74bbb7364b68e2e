/*
 * Binds a list of AgencyItem objects to list rows. Each row's layout is inflated once and its
 * three TextViews are cached in an AgencyViewHolder stored as the row's tag, so recycled rows only
 * have their text refreshed.
 */
package app.agency;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.welvilin.kyauth.R;

/**
 * Rows show an AgencyItem's location, displayName and detail, each trimmed.
 */
public class AgentDealAdapter
        extends BaseAdapter {
    public LayoutInflater inflater;
    /**
     * Overwritten on every getView call, so it only ever refers to the row currently being bound,
     * never to a particular position.
     */
    public AgencyViewHolder holder;
    public ArrayList<AgencyItem> items;
    public int layoutRes;

    /**
     * The list is stored, not copied, so getCount and getView see any later changes the caller
     * makes to it.
     */
    public AgentDealAdapter(Context c, int layout, ArrayList<AgencyItem> list) {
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
        // The position doubles as the id, so an id follows the slot rather than the item if the
        // list is reordered.
        return id;
    }

    @Override
    public View getView(int id, View view, ViewGroup container) {
        // A recycled view already carries its holder in its tag, so findViewById runs only when a
        // row is first inflated.
        if (view == null) {
            view = this.inflater.inflate(this.layoutRes, container, false);
            this.holder = new AgencyViewHolder();
            this.holder.name = (TextView)view.findViewById(R.id.agentDealName);
            this.holder.location = (TextView)view.findViewById(R.id.agentDealLocation);
            this.holder.code = (TextView)view.findViewById(R.id.agentDealTel);
            view.setTag(this.holder);
        } else {
            this.holder = (AgencyViewHolder)view.getTag();
        }
        // location, displayName and detail must be non-null, since trim() on null throws.
        // displayName goes to agentDealName and detail to agentDealTel.
        this.holder.location.setText(items.get(id).location.trim());
        this.holder.name.setText(items.get(id).displayName.trim());
        this.holder.code.setText(items.get(id).detail.trim());
        return view;
    }
}
