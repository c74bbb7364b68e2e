/*
 * Lets the parent adapter build or recycle the row, then overwrites the check box on every call. A
 * recycled row therefore never keeps a previous item's tick.
 */
package app.agency;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;

import kr.welvilin.kyauth.R;

/**
 * AgentDealAdapter rows with a check box that shows each item's checked flag.
 */
public class AgentDealCheckAdapter extends AgentDealAdapter {
    public AgentDealCheckAdapter(Context c, int layout, ArrayList<AgencyItem> list) {
        super(c, layout, list);
    }

    @Override
    public View getView(int id, View view, ViewGroup container) {
        view = super.getView(id, view, container);
        ((CheckBox)view.findViewById(R.id.check)).setChecked(items.get(id).checked);
        return view;
    }
}
