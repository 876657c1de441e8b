/*
 * Lets the user edit a Chinese/English subtitle pair and hands it back to the caller. The pair
 * arrives in the "cn" and "en" extras and leaves through setResult. Below the editor, a list shows
 * pages of six subtitles fetched from SubtitleService, and tapping a row copies it into the two
 * fields. A background task can fill the English field by translating the Chinese one. The
 * subtitles list backs both the adapter and the row-click handler, and pageIndex sets which page
 * the next load asks for. Loading starts automatically only on the first onInternetReady call.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.paiyouq.service.SubtitleService;
import com.bririrex.app.sdk.bz.paiyouq.model.ImgSubtitles;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.core.FeatureChecks;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SubtitlesActivity extends InternetNeedActivity implements View.OnClickListener {
    private SubtitlesAdapter subtitleAdapter;
    private EditText cnEditText;
    private EditText enEditText;
    private Button translateButton;
    private Button nextButton;
    private View waitView;
    private ListView subtitleList;
    private Intent intent;
    /**
     * Shared by SubtitlesAdapter and the row-click handler, so a position means the same entry in
     * both; its contents are replaced only in onPostExecute on the UI thread.
     */
    private List<ImgSubtitles> subtitles = new ArrayList<ImgSubtitles>();
    /**
     * Makes onInternetReady trigger the automatic load only once, however many times it is called.
     */
    private boolean firstLoad = true;
    /**
     * 1-based number of the next page to request; it rises by one after every non-empty page and
     * drops back to 1 when a later page comes back empty.
     */
    private int pageIndex = 1;
    
    // 字幕的管理
    private SubtitleService subtitleService;

    private void bindListeners(){
        nextButton.setOnClickListener(this);
        translateButton.setOnClickListener(this);
        subtitleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The local variable shadows the field, so the field is reached through
                // SubtitlesActivity.this; position indexes the same list the adapter renders.
                ImgSubtitles subtitles = SubtitlesActivity.this.subtitles.get(position);
                cnEditText.setText(subtitles.cn);
                enEditText.setText(subtitles.en);
            }
        });
    }
    
    /**
     * Writes the result into the launching intent taken from getIntent, so unrelated extras it
     * carried go back too. It reports hasSubtitle=false only when both fields are empty; with cn
     * "" and en "Hello" it reports hasSubtitle=true, cn "", en "Hello".
     */
    private void saveAndFinish(){
        String tempCnString = cnEditText.getText().toString();
        String tempEnString = enEditText.getText().toString();

        if (StringUtils.isEmpty(tempCnString) && StringUtils.isEmpty(tempEnString)) {
            intent.putExtra("hasSubtitle", false);
            tempEnString = "";
            intent.putExtra("cn", "");
        }
        else {
            intent.putExtra("hasSubtitle", true);
            intent.putExtra("cn", tempCnString);
        }
        intent.putExtra("en", tempEnString);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 从网络分页读取字幕，没有更多时回到第一页
     */
    private void loadNextSubtitles(){
        // The same capability check hides the translation and server-subtitle sections in
        // onCreate, so this returns early when those sections are hidden.
        if(!FeatureChecks.DeviceCapability.isEnabled(null)){
            return;
        }
        AsyncTask<Object, Object, List<ImgSubtitles>> task = new AsyncTask<Object, Object, List<ImgSubtitles>>() {
            @Override
            protected List<ImgSubtitles> doInBackground(Object... params) {
                List<ImgSubtitles> tempList = null;
                // Runs off the UI thread and asks for page pageIndex with a page size of 6.
                tempList = subtitleService.querySubtitles(pageIndex, 6);

                return tempList;
            }

            @Override
            protected void onPostExecute(List<ImgSubtitles> result) {
                // A null result is treated as a network failure and shown as a toast, while an
                // empty list means the pages have run out.
                if (null != result) {
                    if(result.size() > 0){
                        pageIndex ++;
                        // The adapter is told the old data is invalid before the shared list is
                        // cleared, and told about the change after it is refilled.
                        subtitleAdapter.notifyDataSetInvalidated();
                        subtitles.clear();
                        subtitles.addAll(result);
                        subtitleAdapter.notifyDataSetChanged();
                    }
                    else if(pageIndex != 1){
                        pageIndex = 1;
                        loadNextSubtitles();
                    }
                }
                else {
                    ToastUtils.show(R.string.svr_network_err);
                }
                // The wait spinner is hidden after every outcome: data, empty or error.
                waitView.setVisibility(View.GONE);
            }

            @Override
            protected void onPreExecute() {
                waitView.setVisibility(View.VISIBLE);
            }
        };
        SystemUtils.asyncTaskExec(task);
    }

    /**
     * The Chinese text is read on the UI thread before the task starts, and nothing happens when
     * it is empty. An empty translation leaves the current English text untouched instead of
     * clearing it.
     */
    private void translateChinese(){
        final String sourceStr = cnEditText.getText().toString();
        if(StringUtils.isEmpty(sourceStr)){
            return;
        }
        AsyncTask<Object,Object,String> task = new AsyncTask<Object, Object, String>(){
            @Override
            protected String doInBackground(Object... params) {
                // 将中文字幕翻译为英文
                String from = "zh";
                String to = "en";
                return StringUtils.translateStr(sourceStr, from, to);
            }

            @Override
            protected void onPostExecute(String eStr) {
                if(!StringUtils.isEmpty(eStr)){
                    enEditText.setText(eStr);
                }
                waitView.setVisibility(View.GONE);
            }

            @Override
            protected void onPreExecute() {
                waitView.setVisibility(View.VISIBLE);
            }
        }; 
        SystemUtils.asyncTaskExec(task);
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onInternetReady(boolean isReady) {
        // Hides the spinner that onCreate showed, whether or not the connection is ready.
        waitView.setVisibility(View.GONE);
        if (firstLoad) {
            firstLoad = false;
            // The first page is loaded only when the connection is ready and the build is not the
            // Custom_jac_app custom type; otherwise the list stays on its empty view until Next is
            // pressed.
            if (isReady && AppConfig.customType != AppConfig.CustomType.Custom_jac_app) {
                loadNextSubtitles();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_translate) {
            translateChinese();
        }
        if (v.getId() == R.id.btn_next_subtitles) {
            loadNextSubtitles();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.image_activity_subtitles_layout);
        getSupportActionBar().setTitle(R.string.comm_btn_subtitles);

        // Kept so that saveAndFinish can reuse it as the result intent.
        intent = getIntent();

        cnEditText = (EditText) findViewById(R.id.etxt_subtitles_zh);
        enEditText = (EditText) findViewById(R.id.etxt_subtitles_en);
        String tempCnString = intent.getStringExtra("cn");
        String tempEnString = intent.getStringExtra("en");
        // Empty or missing extras leave the fields with their layout defaults.
        if (!StringUtils.isEmpty(tempCnString)) {
            cnEditText.setText(tempCnString);
        }
        if (!StringUtils.isEmpty(tempEnString)) {
            enEditText.setText(tempEnString);
        }
        translateButton = (Button) findViewById(R.id.btn_translate);
        nextButton = (Button) findViewById(R.id.btn_next_subtitles);
        waitView = findViewById(R.id.wait_progress);
        // Shown until onInternetReady runs, which hides it again.
        waitView.setVisibility(View.VISIBLE);
        subtitleList = (ListView) findViewById(R.id.list_subtitles);
        subtitleList.setVerticalScrollBarEnabled(false);
        subtitleAdapter = new SubtitlesAdapter();
        subtitleList.setAdapter(subtitleAdapter);
        View emptyView = findViewById(R.id.empty);
        // The empty view shows while the subtitle list holds no entries, such as before the first
        // page arrives or when loading was skipped.
        subtitleList.setEmptyView(emptyView);

        bindListeners();
        subtitleService = new SubtitleService();
        // Hides the translate and server-subtitle sections; loadNextSubtitles checks the same
        // condition and does nothing in that case.
        if(!FeatureChecks.DeviceCapability.isEnabled(null)){
            findViewById(R.id.subtitle_trans_layout).setVisibility(View.GONE);
            findViewById(R.id.svr_subtitles_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save returns the fields with RESULT_OK. Home finishes without setResult, so the caller
        // gets Android's default RESULT_CANCELED.
        if(item.getItemId() == R.id.action_save_btn){
            saveAndFinish();
        }
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the activity's subtitles list directly instead of keeping a copy, so
     * notifyDataSetChanged must follow any change to it.
     */
    private class SubtitlesAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return subtitles.size();
        }

        @Override
        public Object getItem(int position) {
            return subtitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row keeps its ViewHolder in its tag, so the child lookups happen only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getBaseContext(), R.layout.item_subtitles_layout, null);
                holder.cnText = (TextView) convertView.findViewById(R.id.txt_cn_item);
                holder.enText = (TextView) convertView.findViewById(R.id.txt_en_item);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            ImgSubtitles subtitles = SubtitlesActivity.this.subtitles.get(position);
            holder.cnText.setText(subtitles.cn);
            holder.enText.setText(subtitles.en);

            return convertView;
        }
    }

    public static class ViewHolder{
        public TextView cnText;
        public TextView enText;
    }
}
