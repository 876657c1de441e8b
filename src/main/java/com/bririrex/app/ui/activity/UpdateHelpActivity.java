/*
 * Shows a fixed help list about why a firmware update can fail. There are four sections: download,
 * camera link, upload and camera reboot. Each list row has a title and a block of detail lines,
 * both taken from string resources. The row for a position is rebuilt on every bind. After
 * creation the list jumps to the section named by the "extra_help_index" extra, which defaults to
 * 0.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;

public class UpdateHelpActivity extends AbsActionbarActivity {
    private ListView listView;
    private HelpAdapter helpAdapter;

    /**
     * Position of the section to scroll to; positions 0 to 3 match the four branches in getView.
     */
    private int helpIndex = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_help_layout);
        getSupportActionBar().setTitle(getString(R.string.sliderbar_lab_onlinehelp));
        
        helpIndex = getIntent().getIntExtra("extra_help_index", 0);

        listView = (ListView) findViewById(R.id.update_help_pull_refresh_list);
        helpAdapter = new HelpAdapter(this);
        listView.setAdapter(helpAdapter);
        listView.setSelection(helpIndex);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            this.finish();
        }
        // Returns true for every item, so the menu event is consumed and never reaches the
        // superclass.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static, so it holds the activity only through the context passed to its constructor, which
     * it uses to inflate views and read resources.
     */
    private static class HelpAdapter extends BaseAdapter{
        private Context context;

        /**
         * Construct.
         *
         * @param context
         */
        public HelpAdapter(Context context){
            this.context = context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // The count is fixed at 4 to match the four position branches in getView.
            return 4;
        }

        @Override
        public Object getItem(int position) {
            // There is no backing data list, so the position itself is returned as the item.
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HelpItemHolder holder = null;
            if (null == convertView) {
                convertView = View.inflate(context, R.layout.udpate_help_item_layout, null);
                holder = new HelpItemHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.help_item_title);
                holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.help_detail_description);
                convertView.setTag(holder);
            }
            else {
                holder = (HelpItemHolder) convertView.getTag();
            }

            String title = "";
            Resources res = context.getResources();
            // Preset to the download-failure array; position 0 loads the same array again in its
            // branch.
            String[] items = res.getStringArray(R.array.update_failed_for_downed);
            // Positions map to sections as 0 download, 1 camera link, 2 upload and 3 reboot.
            if (0 == position) {
                title = res.getString(R.string.update_help_down_failed_reason);
                items = res.getStringArray(R.array.update_failed_for_downed);
            }
            else if (1 == position) {
                title = res.getString(R.string.update_help_cam_link_failed_reason);
                items = res.getStringArray(R.array.update_failed_for_conn);
            }
            else if (2 == position){
                title = res.getString(R.string.update_help_upload_failed_reason);
                items = res.getStringArray(R.array.update_failed_for_upload);
            }else if (3 == position){
                title = res.getString(R.string.update_help_cam_reboot_failed_reason);
                items = res.getStringArray(R.array.update_failed_for_reboot);
            }
            holder.titleView.setText(title);

            // A recycled row still holds the previous section's detail lines. Without this clear,
            // a row reused from a 3-line section to show a 2-line one would display 5 lines.
            holder.detailLayout.removeAllViews();
            // Each detail string gets a freshly inflated view on every bind; detail views are not
            // reused.
            for (int i = 0; i < items.length; i++) {
                RelativeLayout itemView = (RelativeLayout)View.inflate(context, R.layout.update_help_item_detail_layout, null);
                TextView textView = (TextView) itemView.findViewById(R.id.detail_item);
                textView.setText(items[i]);
                holder.detailLayout.addView(itemView);
            }

            return convertView;
        }

    }

    static class HelpItemHolder {
        TextView titleView;
        LinearLayout detailLayout;
    }
}
