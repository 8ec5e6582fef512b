/*
 * Turns any Runnable into a dialog click listener. The button index is ignored, and a null action
 * makes the click do nothing.
 */
package app.vpn.ui;

import android.content.DialogInterface;

/**
 *  Helper class to handle dialog on click listener.
 */
public final class RunOnClickListener implements DialogInterface.OnClickListener {

    public final Runnable action;

    public RunOnClickListener(final Runnable action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (action != null) { action.run(); }
    }
}
