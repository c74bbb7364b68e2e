/*
 * Passes the agency list straight to AgentDealCheckAdapter, so its rows and check boxes behave
 * exactly as they do there.
 */
package app.agency;

import android.content.Context;

import java.util.ArrayList;

/**
 * Agency rows with a check box for the registration and my-agency lists.
 */
public class AgencyCheckAdapter extends AgentDealCheckAdapter {
    public AgencyCheckAdapter(Context c, int layout, ArrayList<AgencyItem> list) {
        super(c, layout, list);
    }
}
