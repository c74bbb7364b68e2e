/*
 * Sets the button's selected state to the opposite of the clicked view's state. When registered on
 * that same button, each click flips it on or off.
 */
package app.listeners;

import android.view.View;
import android.widget.ImageButton;

import kr.welvilin.kyauth.activity.activity_main;

public class ToggleSelectedClickListener implements View.OnClickListener {
    public final ImageButton button;

    public ToggleSelectedClickListener(final activity_main activity, final ImageButton button) {
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        button.setSelected(!v.isSelected());
    }
}
