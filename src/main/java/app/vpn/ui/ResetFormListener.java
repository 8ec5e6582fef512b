/*
 * Resets the payload form to its defaults. It clears the host field, unchecks the six numbered
 * options, checks the default one and rebuilds the payload. It then moves both spinners to their
 * first entry and saves the spinner positions and the host text to prefs.
 */
package app.vpn.ui;

import android.content.DialogInterface;

import net.alrolin.openvpn.OpenVPNPayload;

/**
 *  Helper class to reset the payload form.
 */
public final class ResetFormListener implements DialogInterface.OnClickListener {

    public final OpenVPNPayload payload;

    public ResetFormListener(OpenVPNPayload payload) {
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        payload.hostInput.getText().clear();
        payload.fifthOption.setChecked(false);
        payload.sixthOption.setChecked(false);
        payload.firstOption.setChecked(false);
        payload.secondOption.setChecked(false);
        payload.thirdOption.setChecked(false);
        payload.fourthOption.setChecked(false);
        // The default option is checked only after the others are cleared, and updatePayload runs
        // after that, so it builds from the reset state.
        payload.defaultOption.setChecked(true);
        payload.updatePayload();
        payload.firstGetSpinner.setSelection(0);
        // The stored value is read back from the spinner after setSelection(0), so "get1" is 0
        // when the spinner has items. With no items it is AdapterView.INVALID_POSITION (-1).
        payload.prefs.setInt("get1", payload.firstGetSpinner.getSelectedItemPosition());
        payload.secondGetSpinner.setSelection(0);
        payload.prefs.setInt("get2", payload.secondGetSpinner.getSelectedItemPosition());
        // The host field was cleared at the start, so the saved host text is empty.
        payload.prefs.setString("URL_HOST_KEY", payload.hostInput.getText().toString());
    }
}
