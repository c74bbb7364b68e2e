/*
 * Handles a pick in the level dialog from AuthClickListener. The which argument indexes the
 * dialog's level list, and that level string becomes the row's requestAuth in the activity's
 * records before the list is redrawn to show it.
 */
package kr.welvilin.kyauth.activity;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

public class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final AuthClickListener authListener;
    public final ArrayAdapter arrayAdapter;
    public ChoiceClickListener(AuthClickListener authListener, ArrayAdapter arrayAdapter) {
        this.authListener = authListener;
        this.arrayAdapter = arrayAdapter;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        authListener.adapter.outerActivity().records.get(authListener.position).requestAuth = (String) arrayAdapter.getItem(which);
        authListener.adapter.outerActivity().adapter.notifyDataSetChanged();
    }
}
