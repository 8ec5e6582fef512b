/*
 * Keeps spinners in step with string lists and draws their rows. setItems installs a new
 * FlagSpinnerAdapter only when the list differs from the adapter's current items. selectItem moves
 * the selection to an equal string, and getSelectedValue reads the selection back as a String. The
 * adapter inflates one row layout for both the closed spinner and its dropdown. It adds flag and
 * SIM icons by substring matching on the item text and colors the selected row's text in the
 * dropdown.
 */
package app.vpn.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.annotation.Nullable;

import com.misaki.nekovpn.R;

import java.util.Arrays;

/**
 *  Helper methods for spinner UI components.
 */
public final class SpinnerHelper {

    /**
     * Does nothing for a null value or one already selected. The loop does not stop at a match, so
     * with items [A, B, A], B selected and value A, index 0 and then index 2 are selected, leaving
     * 2.
     */
    public static void selectItem(Spinner spinner, String value) {
        if ((value != null) && !value.equals(spinner.getSelectedItem())) {
            ArrayAdapter<?> adapter = (ArrayAdapter<?>) spinner.getAdapter();
            for (int i = 0, count = adapter.getCount(); i < count; i++) {
                if (value.equals(adapter.getItem(i))) {
                    spinner.setSelection(i);
                }
            }
        }
    }

    /**
     * A null items array leaves the spinner as it is, and a spinner with no adapter always gets
     * one.
     */
    public static void setItems(Context context, Spinner spinner, String[] items) {
        if (items != null) {
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
            String[] oldItems = null;
            if (adapter != null) {
                int count = adapter.getCount();
                oldItems = new String[count];
                // The current items are copied into an array so Arrays.equals can compare them
                // element by element, in order. For example, [X, Y] against [Y, X] counts as
                // different and rebuilds the adapter.
                for (int i = 0; i < count; i++) {
                    oldItems[i] = adapter.getItem(i);
                }
            }
            if (oldItems == null || !Arrays.equals(items, oldItems)) {
                // When the same list is set again, setAdapter is not called, so the existing
                // adapter and its selection stay in place.
                spinner.setAdapter(new FlagSpinnerAdapter(context, items, spinner));
            }
        }
    }

    public static String getSelectedValue(Spinner spinner) {
        return (String) spinner.getSelectedItem();
    }

    /**
     * Adapter that renders every row, closed or dropdown, from R.layout.layout_dropdown. It keeps
     * the spinner so dropdown rows can compare their position with the selected one.
     */
    public static final class FlagSpinnerAdapter extends ArrayAdapter<String> {

        public final Spinner spinner;
        public final Context context;

        public FlagSpinnerAdapter(@NonNull final Context context, final String[] titles, final Spinner spinner) {
            super(context, android.R.layout.simple_spinner_dropdown_item, titles);
            this.context = context;
            this.spinner = spinner;
        }

        @Override
        @NonNull
        public final String getItem(int position) {
            return super.getItem(position);
        }

        @NonNull
        @Override
        public final View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // convertView is ignored here and in getView, so every row is inflated fresh by
            // buildView.
            return buildView(position, parent, true);
        }

        @NonNull
        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            return buildView(position, parent, false);
        }

        /**
         * Builds one row: the title always, the SIM icon only when isDropdownView is true, and the
         * flag in both cases.
         */
        public final View buildView(int position, @NonNull ViewGroup parent, final boolean isDropdownView) {
            final String item = getItem(position);

            final LayoutInflater inflater = LayoutInflater.from(context);

            final View rowView = inflater.inflate(R.layout.layout_dropdown, parent, false);
            final TextView name = rowView.findViewById(R.id.spinner_title);
            final ImageView flag = rowView.findViewById(R.id.spinner_image);
            final ImageView signal = rowView.findViewById(R.id.spinner_image_selected);

            name.setText(item);

            // The SIM icon starts hidden and is shown only in dropdown rows whose text contains
            // one of the three SIM words. The checks are case-sensitive and the first match wins.
            signal.setVisibility(View.GONE);
            if(isDropdownView) {
                if(item.contains("AIS") || item.contains("Ais")) {
                    signal.setVisibility(View.VISIBLE);
                    signal.setImageResource(R.drawable.ic_sim_ais);
                } else if(item.contains("DTAC") || item.contains("Dtac")) {
                    signal.setVisibility(View.VISIBLE);
                    signal.setImageResource(R.drawable.ic_sim_dtac);
                } else if(item.contains("TRUE") || item.contains("True")) {
                    signal.setVisibility(View.VISIBLE);
                    signal.setImageResource(R.drawable.ic_sim_true);
                }

                // The row at the spinner's selected position gets colorAccent text and the others
                // colorTransparent. Rows in the closed view keep the layout's text color.
                final int colorResId = (position == spinner.getSelectedItemPosition()) ? R.color.colorAccent : R.color.colorTransparent;
                name.setTextColor(ContextCompat.getColor(context, colorResId));
            }

            // The flag also starts hidden and is matched in a fixed order where the first hit
            // wins, so "Japan-Korea" shows the Japan flag. Names must appear without spaces, so
            // "United Kingdom" gets no flag.
            flag.setVisibility(View.GONE);
            if(item.contains("Singapore")) {
                flag.setVisibility(View.VISIBLE);
                flag.setImageResource(R.drawable.ic_icon_singapore);
            } else if(item.contains("Thailand")) {
                flag.setVisibility(View.VISIBLE);
                flag.setImageResource(R.drawable.ic_icon_thailand);
            } else if(item.contains("UnitedStates")) {
                flag.setVisibility(View.VISIBLE);
                flag.setImageResource(R.drawable.ic_icon_unitedstates);
            } else if(item.contains("Japan")) {
                flag.setVisibility(View.VISIBLE);
                flag.setImageResource(R.drawable.ic_icon_japan);
            } else if(item.contains("Korea")) {
                flag.setVisibility(View.VISIBLE);
                flag.setImageResource(R.drawable.ic_icon_korea);
            } else if(item.contains("Australia")) {
                flag.setVisibility(View.VISIBLE);
                flag.setImageResource(R.drawable.ic_icon_australia);
            } else if(item.contains("UnitedKingdom")) {
                flag.setVisibility(View.VISIBLE);
                flag.setImageResource(R.drawable.ic_icon_united_kingdom);
            } else if(item.contains("India")) {
                flag.setVisibility(View.VISIBLE);
                flag.setImageResource(R.drawable.ic_icon_india);
            } else if(item.contains("Germany")) {
                flag.setVisibility(View.VISIBLE);
                flag.setImageResource(R.drawable.ic_icon_germany);
            } else if(item.contains("Canada")) {
                flag.setVisibility(View.VISIBLE);
                flag.setImageResource(R.drawable.ic_icon_canada);
            }

            return rowView;
        }
    }

}
