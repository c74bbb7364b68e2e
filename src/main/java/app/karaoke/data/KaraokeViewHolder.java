/*
 * Caches a row's two TextViews so recycled rows skip lookups.
 */
package app.karaoke.data;

import android.widget.TextView;

public class KaraokeViewHolder {
    public TextView regDate = null;
    public TextView contents = null;
}
