/*
 * The fields stay null until a caller assigns the views found in a row.
 */
package app.agency;

import android.widget.TextView;

/**
 * Caches the row TextViews of the agency and deal lists.
 */
public class AgencyViewHolder {
    public TextView name;
    public TextView location;
    public TextView code;
}
