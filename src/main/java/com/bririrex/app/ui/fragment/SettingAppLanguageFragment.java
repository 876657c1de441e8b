/*
 * Lists the app languages built by MessageCenter from the special locale code and name arrays, and
 * marks the currently set locale with a filled checkbox. Tapping a row stores that locale, updates
 * the activity's resources and starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP. onCreateView
 * builds the language list before the adapter is attached. selectCurrentLanguage then sets
 * selectedIndex, which getView compares with each row position.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.core.common.MessageCenter;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.util.ResourceUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SettingAppLanguageFragment extends AbsFragment {

    /**
     * Kept from onCreateView so the adapter can inflate rows.
     */
    private LayoutInflater inflater;
    private ListView languageList;
    private LanguageAdapter languageAdapter;
    private ArrayList<MessageCenter.LanguageItem> languages;
    private Locale currentLocale;

    /**
     * Stays 0 when no locale is set or none matches, so the first row is then shown as checked.
     */
    private int selectedIndex = 0;

    static class LanguageViewHolder {
        public ImageView checkIcon;
        public TextView labelText;
        /**
         * Records whether the row's last bind was the selected position.
         */
        public boolean selected = false;
    }

    private class LanguageAdapter extends BaseAdapter {
        public LanguageAdapter() {
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int pos) {
            return languages.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            LanguageViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.language_choice_line, null);
                holder = new LanguageViewHolder();
                holder.checkIcon = (ImageView) view.findViewById(R.id.dev_choice_cb);
                holder.labelText = (TextView) view.findViewById(R.id.dev_line_text);
                view.setTag(holder);
            } else {
                holder = (LanguageViewHolder) view.getTag();
            }

            MessageCenter.LanguageItem language = languages.get(pos);
            holder.labelText.setText(language.getName());

            // Exactly one row, the one at selectedIndex, gets the filled checkbox, and every other
            // row gets the empty gray one.
            if (pos == selectedIndex) {
                holder.selected = true;
                holder.checkIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.comm_img_checkbox_full));
            } else {
                holder.selected = false;
                holder.checkIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.comm_img_checkbox_empty_gray));
            }
            return view;
        }
    }

    @Override
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    @Override
    public String getActionBarTitle() {
        return getStringById(R.string.setting_title_app_language);
    }

    // 切换应用语言
    private void switchLanguage(Locale locale) {

        // The locale is saved before resources are updated and MainActivity is started. CLEAR_TOP
        // removes any activities above an existing MainActivity in the task.
        SdkManager.getInstance().settings.setLanguage(locale);
        ResourceUpdater.updateResources(getActivity());

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void bindListeners() {

        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the row that is already checked still goes through switchLanguage.
                switchLanguage(languages.get(i).getLocale());
            }
        });
    }

    private void selectCurrentLanguage() {

        // A null locale returns early and keeps the default index 0.
        currentLocale = SdkManager.getInstance().settings.getLanguage();
        if (currentLocale == null) {
            return;
        }

        for (int i = 0; i < languages.size(); i++) {
            // Locale.equals compares the whole locale, so "en" and "en_US" do not match; the first
            // match wins.
            if (languages.get(i).getLocale().equals(currentLocale)) {
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        View view = this.inflater.inflate(R.layout.setting_fragment_app_language_layout, null);

        // Codes and names are paired by index, and the loop stops at the shorter array. For
        // example, 5 codes with 4 names give 4 entries, and the fifth code is dropped. A repeated
        // code keeps the later name.
        String[] localeCodes = getActivity().getResources().getStringArray(R.array.special_locale_codes);
        String[] localeNames = getActivity().getResources().getStringArray(R.array.special_locale_names);
        HashMap<String, String> specialLocaleMap = new HashMap<>();
        for (int i = 0; i < localeCodes.length; i++) {

            if (i == localeNames.length) {
                break;
            }

            specialLocaleMap.put(localeCodes[i], localeNames[i]);
        }

        languages = MessageCenter.buildLanguageItems(specialLocaleMap);
        languageList = (ListView) view.findViewById(R.id.language_list);
        languageAdapter = new LanguageAdapter();
        languageList.setAdapter(languageAdapter);

        bindListeners();
        selectCurrentLanguage();

        return view;
    }
}
