/*
 * Passes the context, row layout and agency list unchanged to AgentDealAdapter and adds no
 * behaviour of its own.
 */
package app.agency;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of the agencies to buy keys from or to call; each row is clickable.
 */
public class AgencyAdapter extends AgentDealAdapter {
    public AgencyAdapter(Context c, int layout, ArrayList<AgencyItem> list) {
        super(c, layout, list);
    }
}
