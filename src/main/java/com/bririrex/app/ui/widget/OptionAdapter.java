/*
 * Each row shows an option's text, an optional description under it, and a check mark on the
 * selected row. The selected index lives only here; setSelectedIndex redraws the list so the mark
 * moves.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cam.cre_app.R;

/** A list of choices with one marked selected (the camera's current setting). */
public class OptionAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final String[] options;
    private final String[] descriptions;
    private final int layoutRes;
    /**
     * May lie outside 0..count-1, such as -1, and then no row shows the check.
     */
    private int selectedIndex;

    public OptionAdapter(Context context, String[] options, int layoutRes, int selectedIndex) {
        this(context, options, null, layoutRes, selectedIndex);
    }

    public OptionAdapter(Context context, String[] options, String[] descriptions, int layoutRes, int selectedIndex) {
        this.inflater = LayoutInflater.from(context);
        this.options = options;
        this.descriptions = descriptions;
        this.layoutRes = layoutRes;
        this.selectedIndex = selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows carry an earlier row's state, so every view below is set on each call.
        View v = convertView != null ? convertView : inflater.inflate(layoutRes, parent, false);
        ((TextView) v.findViewById(R.id.option_text)).setText(options[position]);
        TextView desc = (TextView) v.findViewById(R.id.option_desc);
        // Descriptions may be null, shorter than options, or hold nulls; each case hides that
        // row's description, so 3 options with 2 descriptions leave the third row without one.
        boolean hasDesc = descriptions != null && position < descriptions.length && descriptions[position] != null;
        desc.setVisibility(hasDesc ? View.VISIBLE : View.GONE);
        if (hasDesc) desc.setText(descriptions[position]);
        // INVISIBLE keeps the mark's space in the row, so rows do not shift when the selection
        // moves.
        v.findViewById(R.id.option_check).setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        return v;
    }
}
