/*
 * Opens a single-choice dialog for one list row so the user can pick the auth level to request for
 * that room. The tap first marks the row checked through the activity's adapter. Cancelling goes
 * to CancelClickListener, which unchecks the row, and a pick goes to ChoiceClickListener, which
 * stores the level.
 */
package kr.welvilin.kyauth.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import kr.welvilin.kyauth.R;

public class AuthClickListener implements View.OnClickListener {
    public final int position;
    public final activity_Karaoke_StoreInfo.RemoteAuthAdapter adapter;
    public AuthClickListener(activity_Karaoke_StoreInfo.RemoteAuthAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
    @Override
    public void onClick(View v) {
        ArrayList<String> newAuths = new ArrayList<>();
        newAuths.clear();
        adapter.outerActivity().adapter.setChecked(position, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.outerActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(adapter.outerActivity().getString(R.string.choice_one_item));
        ArrayAdapter<String> levelAdapter = new ArrayAdapter<>(adapter.outerActivity(),
                android.R.layout.select_dialog_singlechoice);
        int min = Integer.parseInt(adapter.records.get(position).currentAuth.trim());
        int max = adapter.outerActivity().dealerInfo.authNo;

        // Lists the levels from dealerInfo.authNo down to one above currentAuth. With currentAuth
        // 3 and authNo 6 the choices are 6, 5 and 4; when currentAuth is at or above authNo the
        // list is empty.
        while (max > min) {
            levelAdapter.add(Integer.toString(max));
            max--;
        }

        builder.setNegativeButton("취소", new CancelClickListener(this));
        builder.setAdapter(levelAdapter, new ChoiceClickListener(this, levelAdapter));
        builder.show();
    }
}
