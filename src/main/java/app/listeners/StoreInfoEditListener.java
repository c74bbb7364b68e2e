/*
 * Holds the store-info edit activity as the StoreEditAdapter's callback; no callback methods are
 * overridden here.
 */
package app.listeners;

import kr.welvilin.kyauth.activity.activity_Karaoke_StoreInfoEdit;

import app.auth2.StoreEditAdapter;

public class StoreInfoEditListener implements StoreEditAdapter.StoreEditCallback {
    public final activity_Karaoke_StoreInfoEdit edit;

    public StoreInfoEditListener(final activity_Karaoke_StoreInfoEdit activity) {
        this.edit = activity;
    }
}
