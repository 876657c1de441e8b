/*
 * Feeds an expandable list of offline map regions, where each group is a province name paired with
 * its list of OfflineMapCity rows. The owning fragment supplies the data with setDataList, the
 * already downloaded cities with setDownloadedList and the OfflineMapManager with setMapManager.
 * Rows read that shared state each time they are drawn. Each city row builds a fresh download
 * listener and hands it to the fragment under the city name, so progress and removal updates reach
 * that row's progress text. Tapping a row's download image starts a download by city name, and a
 * long press asks for confirmation before removing that city's map.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileDisplayUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Description: 省市列表适配器
 */
public class ExpandableDataAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "ExpandableDataAdapter";

    /**
     * Groups in display order: first is the province label, second the cities shown as its
     * children. It starts as an empty list so the counts are zero before setDataList.
     */
    private List<Pair<String, ArrayList<OfflineMapCity>>> mList;

    /**
     * The hosting fragment supplies the Context for inflating rows and toasts, and the strings; it
     * must be an OfflineMapFragment because getChildView casts it to one.
     */
    private Fragment mContext;

    /**
     * Cities already downloaded. It stays null until setDownloadedList is called, and the row
     * listeners add to and remove from this same list.
     */
    private ArrayList<OfflineMapCity> mDownloadedList;

    /**
     * Used by the row actions to start and remove downloads, so it must be set before a row is
     * tapped or long pressed.
     */
    private OfflineMapManager mOfflineMapManager;

    public ExpandableDataAdapter(Fragment context){
        mContext = context;
        mList = new LinkedList<Pair<String, ArrayList<OfflineMapCity>>>();
    }

    /**
     * The given list is kept, not copied, and notifyDataSetChanged redraws the rows; the other two
     * setters trigger no redraw, so they take effect on the next draw.
     */
    public void setDataList(List<Pair<String, ArrayList<OfflineMapCity>>> list){
        mList = list;
        notifyDataSetChanged();
    }

    public void setDownloadedList(ArrayList<OfflineMapCity> downloadedList){
        mDownloadedList = downloadedList;
    }

    public void setMapManager(OfflineMapManager manager){
        mOfflineMapManager = manager;
    }

    @Override
    public int getGroupCount() {
        return mList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mList.get(groupPosition).second.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mList.get(groupPosition).first;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mList.get(groupPosition).second.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ProvinceViewHolder provinceViewHolder;
        // A recycled row already carries its holder as its tag, so only a new row is inflated and
        // bound.
        if(convertView == null){
            provinceViewHolder = new ProvinceViewHolder();
            convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.view_offline_download_province_item, null);
            ButterKnife.bind(provinceViewHolder, convertView);
            convertView.setTag(provinceViewHolder);
        }else{
            provinceViewHolder = (ProvinceViewHolder)convertView.getTag();
        }

        provinceViewHolder.mProvinceTv.setText(mList.get(groupPosition).first);
        // The arrow shows ic_down while the group is open and ic_next while it is closed.
        if (isExpanded){
            provinceViewHolder.mProvinceImg.setImageResource(R.drawable.ic_down);
        }else {
            provinceViewHolder.mProvinceImg.setImageResource(R.drawable.ic_next);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final CityViewHolder holder;
        if (convertView == null){
            holder = new CityViewHolder();
            convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.view_offline_download_city_item, null);
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        }else{
            holder = (CityViewHolder)convertView.getTag();
        }

        holder.mCity = mList.get(groupPosition).second.get(childPosition);
        holder.mCityTv.setText(holder.mCity.getCity());
        // The size text is the city's size made readable by FileDisplayUtil, then placed into the
        // string_holder format.
        holder.mCitySizeTv.setText(String.format(mContext.getString(R.string.string_holder),
                FileDisplayUtil.getSizeString(holder.mCity.getSize(), mContext.getContext())));
        // The progress text is hidden first because the row may be recycled from another city. It
        // is shown again only if this city is in the downloaded list or its state is SUCCESS.
        holder.mProgressTv.setVisibility(View.GONE);
        if (mDownloadedList != null && mDownloadedList.contains(holder.mCity)){
            holder.mProgressTv.setVisibility(View.VISIBLE);
            holder.mProgressTv.setText(mContext.getString(R.string.already_download));
        }
        // state 4: download finished
        if (holder.mCity.getState() == OfflineMapStatus.SUCCESS) {
            holder.mProgressTv.setVisibility(View.VISIBLE);
            holder.mProgressTv.setText(mContext.getString(R.string.already_download));
        }

        // boundCity records which city this listener was made for. If the row showing Beijing is
        // recycled for Tianjin, holder.mCity becomes Tianjin, so a late Beijing callback fails the
        // identity check and returns.
        final OfflineMapCity boundCity = holder.mCity;
        // A new listener is made on every draw of the row and handed to the fragment under the
        // city name right after it is built.
        holder.mListener = new OfflineDownloadListener() {
            @Override
            public void onDownload(int status, int completeCode, String downName) {
                if (holder.mCity != boundCity) {
                    return;
                }
                // Any callback shows the progress text, because it may have been hidden when the
                // row was drawn.
                if (holder.mProgressTv.getVisibility() == View.GONE) {
                    holder.mProgressTv.setVisibility(View.VISIBLE);
                }
                // 0 downloading, 1 unzipping, 2 waiting, 3 paused, 4 finished, 5 stopped
                switch (status) {
                    case OfflineMapStatus.SUCCESS:
                        holder.mProgressTv.setText(mContext.getString(R.string.already_download));
                        // A finished city joins the shared downloaded list, so a later redraw of
                        // this row still shows the finished text.
                        mDownloadedList.add(holder.mCity);
                        break;
                    case OfflineMapStatus.LOADING:
                        // With completeCode 42, the text is the downloading string, a space, then
                        // 42%.
                        holder.mProgressTv.setText(mContext.getString(R.string.offline_map_downloading)+ " " + String.valueOf(completeCode)+"%");
                        break;
                    case OfflineMapStatus.UNZIP:
                        holder.mProgressTv.setText(mContext.getString(R.string.offline_map_unzip)+" "+String.valueOf(completeCode)+"%");
                        break;
                    case OfflineMapStatus.PAUSE:
                        holder.mProgressTv.setText(mContext.getString(R.string.offline_map_pause));
                        break;
                    case OfflineMapStatus.WAITING:
                        holder.mProgressTv.setText(mContext.getString(R.string.offline_map_wait_download));
                        break;
                    case OfflineMapStatus.STOP:
                        holder.mProgressTv.setText(mContext.getString(R.string.offline_map_stop));
                        break;
                    // Any other status value shows the failed text.
                    default:
                        holder.mProgressTv.setText(mContext.getString(R.string.offline_map_download_failed));
                        break;
                }
            }

            @Override
            public void onRemove(boolean status, String name, String describe) {
                if (holder.mCity != boundCity) {
                    return;
                }
                // Only a successful removal changes the text and drops the city from the
                // downloaded list; a failed removal leaves the row unchanged.
                if (status) {
                    holder.mProgressTv.setText(mContext.getString(R.string.offline_map_delete));
                    if (mDownloadedList != null && !mDownloadedList.isEmpty()){
                        mDownloadedList.remove(holder.mCity);
                    }
                }
            }

            @Override
            public void onCheckUpdate(boolean has, String name) {

            }
        };
        ((OfflineMapFragment)mContext).addMapDownloadListener(holder.mCity.getCity(), holder.mListener);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list deliver clicks on child rows.
        return true;
    }

    /**
     * Holds one city row's views, the city it currently shows and the listener made for it. Its
     * click and LongClick methods are wired up by the view binder and act through the outer
     * adapter's manager and fragment.
     */
    class CityViewHolder{
        private OfflineDownloadListener mListener;
        private OfflineMapCity mCity;
        LinearLayout mCityLayout;
        TextView mCityTv;
        TextView mCitySizeTv;
        TextView mProgressTv;
        ImageView mDownloadImg;

        public void click(){
            Log.i(TAG, "click: download map");
            // The start toast is shown only after the call succeeds; a failure shows a failed
            // toast instead.
            try {
                // The city is picked by the name shown in the row, not by mCity. Any exception is
                // logged and reported to the user.
                mOfflineMapManager.downloadByCityName(mCityTv.getText().toString());
                Toast.makeText(mContext.getContext(), mContext.getString(R.string.offline_map_start_download), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.i(TAG, "click: download error");
                e.printStackTrace();
                Toast.makeText(mContext.getContext(), mContext.getString(R.string.offline_map_download_failed), Toast.LENGTH_SHORT).show();
            }
        }

        public boolean LongClick(){
            Log.i(TAG, "LongClick: delete map");
            // Builds a two-button dialog titled with the delete string followed by the row's city
            // name. Only the positive button removes that map through the manager, and
            // setCancelable(false) stops back or an outside tap from closing it.
            AlertDialog alertDialog = new AlertDialog.Builder(mContext.getContext()).create();
            alertDialog.setTitle(mContext.getString(R.string.delete)+mCityTv.getText().toString());
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mOfflineMapManager.remove(mCityTv.getText().toString());
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
            // AlertDialog creates its buttons only once the dialog is shown, so their size and
            // color are set after show.
            Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            positive.setTextSize(18);
            positive.setTextColor(mContext.getResources().getColor(R.color.blacknine));
            negative.setTextSize(18);
            negative.setTextColor(mContext.getResources().getColor(R.color.blacknine));
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    }

    /**
     * Holds a group row's label and arrow image; it is stored as the row's tag so the row can be
     * reused.
     */
    class ProvinceViewHolder{
        TextView mProvinceTv;
        ImageView mProvinceImg;
    }
}
