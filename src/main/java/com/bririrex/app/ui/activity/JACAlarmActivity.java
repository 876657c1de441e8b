/*
 * Lists alarm messages from the first connected camera in a pull-to-refresh list paged by 20.
 * onCreate and pull-down reload page 1 and replace the list; pull-up asks for page pageIndex+1 and
 * merges entries not yet held. Every load passes through refreshData, which checks the internet
 * through netMgr and connects first when it is missing. The query runs in a VTask's doBackground,
 * and the result is applied in doPost. Tapping a row opens the detail screen for a result, and an
 * alarm returned as deleted is removed from the list.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.devicemanager.ConnectResultListener;
import com.bririrex.app.sdk.bz.alarm.model.JacAlarm;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.ProgressDialog;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JACAlarmActivity extends AbsActionbarActivity implements
        PullToRefreshBase.OnPullRefreshListener<ListView> {
    private PullToRefreshListView refreshListView;
    private BaseAdapter           adapter;
    private ProgressDialog        loadingDialog;
    private LinearLayout          emptyLayout;
    /**
     * Backs the adapter and is changed by both load tasks and onActivityResult; after each load it
     * is sorted by JacAlarm's natural order.
     */
    private List<JacAlarm>        alarms = new ArrayList<>();
    /**
     * Holds the number of 20-item pages currently loaded, rounded up and at least 1, so pull-up
     * asks for pageIndex+1.
     */
    private int                   pageIndex = 1;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    private String alarmTypeName(int type) {
        // The default label is the same as type 7's, so any unlisted type code shows it too; type
        // 9, for example, gets the second label.
        String alarmName = "行车碰撞";
        switch (type) {
            case 7:
                alarmName = alarmName;
                break;
            case 9:
                alarmName = "停车碰撞";
                break;
            case 22:
                alarmName = "记录仪抓拍";
                break;
            case 23:
                alarmName = "停车拍照";
                break;
        }
        return alarmName;
    }

    private void initData() {
        getSupportActionBar().setTitle("消息列表");
        // 设置自定义标题内容
        setTitleCenter(getSupportActionBar(), "消息列表");
        updatePageIndex();
        refreshData(true, true);
    }

    private void showLoading(boolean isShowLoading) {
        if (isShowLoading) {
            // Creates a new dialog on every call with a 20-second timeout and replaces the
            // reference that onAlarmsLoaded later dismisses.
            loadingDialog = ProgressDialog.create(getContext(), getString(R.string.comm_loading));
            loadingDialog.showWithTimeout(20);
        }
    }

    private void refreshData(final boolean isPullDown, final boolean isShowLoading) {
        VLog.v("JACAlarmActivity", "refreshData isPullDown = "+isPullDown);
        // The availability answer comes through compareTo's Boolean argument; its int return value
        // is always 0.
        netMgr.checkInternetAvailable(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean isNetWorkAvailableOfGet) {
                VLog.v("JACAlarmActivity", "isNetWorkAvailableOfGet = " + isNetWorkAvailableOfGet);
                if (isNetWorkAvailableOfGet) {
                    showLoading(isShowLoading);
                    loadData(isPullDown, isShowLoading);
                } else {
                    netMgr.connect(new ConnectResultListener() {
                        @Override
                        public boolean onPreConn(boolean isNetWorkAvailableOfPreConnect, boolean isManual) {
                            // When offline, the dialog is shown before the connect outcome is
                            // known, and loading starts from either the pre-connect check or the
                            // final result.
                            showLoading(isShowLoading);
                            if (isNetWorkAvailableOfPreConnect) {
                                loadData(isPullDown, isShowLoading);
                            }
                            return isNetWorkAvailableOfPreConnect;
                        }

                        @Override
                        public void onConnectResult(boolean isNetWorkAvailableOfResult,
                                                    boolean isNetOK) {
                            if (isNetWorkAvailableOfResult) {
                                loadData(isPullDown, isShowLoading);
                            } else {
                                // A failed connection shows a toast, closes the screen and stops
                                // the refresh animation.
                                ToastUtils.showToast(R.string.svr_network_err);
                                finish();
                                refreshListView.onRefreshComplete();
                            }
                        }
                    });
                }
                return 0;
            }
        });
    }

    private void initViews() {
        refreshListView = (PullToRefreshListView) findViewById(R.id.jac_alarm_pull_refresh_list);
        refreshListView.setVerticalScrollBarEnabled(false);
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.setOnRefreshListener(this);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        refreshListView.setEmptyView(emptyLayout);
        adapter = new AlarmAdapter();
        refreshListView.setAdapter(adapter);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                Intent intent = new Intent(JACAlarmActivity.this, JACAlarmDetailActivity.class);
                // The tapped position is shifted down by one before indexing, so list position 1
                // opens alarms.get(0).
                intent.putExtra("jac_alarm_detail", (Serializable) alarms.get(position - 1));
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(intent, 0);
            }
        });
    }

    private void loadFirstPage(final boolean isShowLoading) {
        new VTask<Object, List<JacAlarm>>() {

            private List<JacAlarm> queryAlarms(Object param) {
                // Only the first connected device is used; with none, the result is null and the
                // list stays as it was.
                CameraDevice cameraDevice = ( SdkManager.getInstance().deviceMgr.getConnectedDevices().size()>0 )
                        ?SdkManager.getInstance().deviceMgr.getConnectedDevices().get(0):null;
                List<JacAlarm> tmpAlarms = null;
                if(cameraDevice!=null){
                    // 获取当前第一个连接的设备
                    tmpAlarms = SdkManager.getInstance().alarmMgr.queryAlarms(
                            SdkManager.getInstance().deviceMgr.getConnectedDevices().get(0), 1, 20);
                }
                return tmpAlarms;

            }

            @Override
            protected List<JacAlarm> doBackground(Object param) {
                return queryAlarms(param);
            }

            @Override
            protected void doPost(List<JacAlarm> result) {
                onAlarmsLoaded(result);
            }

            protected void onAlarmsLoaded(List<JacAlarm> result) {
                VLog.v("JACAlarmActivity", "List<JACAlarm>:" + result);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                refreshListView.onRefreshComplete();
                // A null or empty result leaves the current list in place, but the dialog and
                // refresh animation are still ended.
                if (result!=null && result.size() > 0) {
                    updatePageIndex();
                    // Sorting relies on JacAlarm being Comparable; the whole list is then replaced
                    // by this page.
                    Collections.sort(result);
                    alarms.clear();
                    alarms.addAll(result);
                    adapter.notifyDataSetInvalidated();
                }
            }

            @Override
            protected void doPre(){
                super.doPre();
                // A dialog may already exist from showLoading; a new one, with a 5-second timeout,
                // is created only when none exists.
                if (isShowLoading && loadingDialog==null) {
                    loadingDialog = ProgressDialog.create(getContext(), getString(R.string.comm_loading));
                    loadingDialog.showWithTimeout(5);
                }
            }
        };
    }

    private void loadData(final boolean isPullDown, final boolean isShowLoading) {
        if (isPullDown) {
            loadFirstPage(isShowLoading);
        } else {
            loadNextPage();
        }
    }

    private void loadNextPage() {
        new VTask<Object, List<JacAlarm>>() {

            private List<JacAlarm> queryAlarms(Object param) {
                List<JacAlarm> tmpAlarms = null;
                if (SdkManager.getInstance().deviceMgr.getConnectedDevices().size() > 0) {
                    tmpAlarms = SdkManager.getInstance().alarmMgr.queryAlarms(
                            SdkManager.getInstance().deviceMgr.getConnectedDevices().get(0), pageIndex + 1, 20);
                }
                return tmpAlarms;
            }

            @Override
            protected List<JacAlarm> doBackground(Object param) {
                return queryAlarms(param);
            }

            @Override
            protected void doPost(List<JacAlarm> result) {
                onAlarmsLoaded(result);
            }

            protected void onAlarmsLoaded(List<JacAlarm> result) {
                refreshListView.onRefreshComplete();
                if (result!=null && result.size() > 0) {
                    adapter.notifyDataSetInvalidated();
                    for (JacAlarm alarm : result) {
                        // contains uses JacAlarm.equals, so entries that reappear on overlapping
                        // pages are not added twice.
                        if (!alarms.contains(alarm)) {
                            alarms.add(alarm);
                        }
                    }
                    // The page count is recomputed from the merged size before re-sorting, so the
                    // next pull-up asks for the following page.
                    updatePageIndex();
                    Collections.sort(alarms);
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the detail screen with data are handled; removal matches by equals and
        // refreshes the list only if something was removed.
        if (requestCode == 0 && data != null) {
            JacAlarm deleteAlarm = (JacAlarm) data.getSerializableExtra("delete_jac_alam");
            boolean result = false;
            if (deleteAlarm != null) {
                result = alarms.remove(deleteAlarm);
                if (result) {
                    adapter.notifyDataSetInvalidated();
                }
            }
            VLog.v("JACAlarmActivity", "delete JACAlarm result =" + result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jac_alarm);
        initViews();
        initData();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down reloads page 1 without the loading dialog; pull-up at 671 loads the next page
        // the same way.
        refreshData(true, false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        refreshData(false, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updatePageIndex(){
        // Example: 45 alarms give 45/20 = 2, and remainder 5 adds 1 for 3 pages. 40 alarms give
        // exactly 2, while 15 or 0 give 0, which becomes 1.
        pageIndex = alarms.size()/20;
        if (pageIndex!=0) {
            pageIndex = pageIndex+(alarms.size() % 20==0 ? 0:1);
        } else {
            pageIndex = 1;
        }
    }

    class AlarmAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return alarms.size();
        }

        @Override
        public Object getItem(int position) {
            return alarms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A view is inflated only when none is recycled; the holder is kept in its tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(JACAlarmActivity.this, R.layout.item_jac_alarm_msg, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_item_jac_alarm_msg);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_jac_item_alarm_title);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_jac_item_alarm_time);
                holder.serverTimeView = (TextView) convertView.findViewById(R.id.tv_jac_item_alarm_server_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JacAlarm alarm = alarms.get(position);
            // Glide uses the application context and loads the alarm's image URL into the row's
            // image view.
            Glide.with(VApplication.getContext()).load(alarm.getImageUrl()).into(holder.imageView);
            holder.titleView.setText(alarmTypeName(alarm.getType()));
            holder.timeView.setText(TimeUtils.getTimePlayBackSeekBar(alarm.getTime(), true));
            // The server time is shown as "MM/dd  HH:mm", while the alarm time goes through the
            // playback seek-bar formatter.
            holder.serverTimeView.setText(TimeUtils.format(alarm.getServerTime(),"MM/dd  HH:mm",true));
            return convertView;
        }
    }

    private static class ViewHolder {
        public TextView  titleView;
        public TextView  timeView,serverTimeView;
        public ImageView imageView;

    }

}
