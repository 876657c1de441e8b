/*
 * Lists offline map provinces and their cities in an expandable list and forwards per-city
 * download events from the AMap OfflineMapManager. onCreateView binds the list, sets up the
 * toolbar title and attaches an ExpandableDataAdapter. The first onResume calls getOfflineMapInfo,
 * which builds the manager, fills the adapter with province and city groups and hands the manager
 * to the adapter. When the manager finishes verifying its disk data, the adapter also gets the
 * list of downloaded cities. Listeners registered through addMapDownloadListener receive the
 * manager's callbacks for their own city, and onDestroy destroys the manager.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OfflineMapFragment extends RxFragment {

  private static final String TAG = "OfflineMapFragment";

  public static OfflineMapFragment newInstance() {
    return new OfflineMapFragment();
  }

  private ToolbarViewGroupProvider mViewGroupProvider;
  private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;
  /**
   * Package-private so the binder can assign it directly.
   */
  ExpandableListView mListView;
  private ExpandableDataAdapter mAdapter;
  /**
   * Created in getOfflineMapInfo and shared with the adapter; it is null before the first onResume
   * and again after onDestroy.
   */
  OfflineMapManager mAmapManager;
  /**
   * Makes getOfflineMapInfo run only once per fragment instance; nothing in this class resets it,
   * so later onResume calls keep the existing manager and list.
   */
  private boolean mGetOfflineMap = false;
  /**
   * Keyed by city name, with at most one listener per city.
   */
  private Map<String, OfflineDownloadListener> mListeners = new HashMap<>();

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_offlinemap_download, container, false);
    ButterKnife.bind(this, view);
    TextView toolbarTextView =
        (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar_text, null);
    toolbarTextView.setText(R.string.offline_map_download);
    // mViewGroupProvider is set in onAttach and stays null if the host is not a
    // ToolbarViewGroupProvider; it is passed on as is.
    mToolbarViewGroupFragmentHelper =
        new ToolbarViewGroupFragmentHelper(mViewGroupProvider, toolbarTextView);
    mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());

    ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(this);

    mAdapter = new ExpandableDataAdapter(this);
    mListView.setAdapter(mAdapter);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!mGetOfflineMap) {
      // Needs mAdapter from onCreateView, which runs before onResume.
      getOfflineMapInfo();
    }
  }

  @Override
  public void onDestroyView() {
    // The helper exists only after onCreateView, which always precedes onDestroyView.
    mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // The manager is absent if onResume never ran, so the null check prevents a crash when the
    // fragment is destroyed early.
    if (mAmapManager != null) {
      mAmapManager.destroy();
      mAmapManager = null;
    }
    super.onDestroy();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof ToolbarViewGroupProvider) {
      mViewGroupProvider = (ToolbarViewGroupProvider) context;
    }
  }

  @Override
  public void onDetach() {
    mViewGroupProvider = null;
    super.onDetach();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // This can be called before onCreateView has created the helper, so the call is skipped then.
    if (mToolbarViewGroupFragmentHelper != null) {
      mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
    }
  }

  public void getOfflineMapInfo() {
    // Set before the manager is built, so a second call through onResume is blocked even if
    // building the list throws.
    mGetOfflineMap = true;
    mAmapManager =
        new OfflineMapManager(this.getContext(), new OfflineMapManager.OfflineMapDownloadListener() {
          @Override public void onDownload(int status, int completeCode, String cityName) {
            if (!mListeners.isEmpty()) {
              // Events for a city that has no registered listener are dropped. For example,
              // onDownload for a city nobody registered finds null and does nothing.
              OfflineDownloadListener listener = mListeners.get(cityName);
              if (listener != null)
                listener.onDownload(status, completeCode, cityName);
            }
          }

          @Override public void onCheckUpdate(boolean hasNew, String cityName) {
            if (!mListeners.isEmpty()) {
              OfflineDownloadListener listener = mListeners.get(cityName);
              if (listener != null)
                listener.onCheckUpdate(hasNew, cityName);
            }
          }

          @Override public void onRemove(boolean success, String cityName, String describe) {
            if (!mListeners.isEmpty()) {
              OfflineDownloadListener listener = mListeners.get(cityName);
              if (listener != null)
                listener.onRemove(success, cityName, describe);
            }
          }
        });
    mAmapManager.setOnOfflineLoadedListener(new OfflineMapManager.OfflineLoadedListener() {
      @Override public void onVerifyComplete() {
        //磁盘校验完成
        ArrayList<OfflineMapCity> downloadOfflineMapCityList =
            mAmapManager.getDownloadOfflineMapCityList();
        for (OfflineMapCity city : downloadOfflineMapCityList) {
          Log.i(TAG, "downloadCity: " + city.getCity());
        }
        mAdapter.setDownloadedList(downloadOfflineMapCityList);
      }
    });

    ArrayList<OfflineMapProvince> provinceList = mAmapManager.getOfflineMapProvinceList();
    ArrayList<OfflineMapCity> cityList;
    final List<Pair<String, ArrayList<OfflineMapCity>>> dataList = new LinkedList<>();
    Pair<String, ArrayList<OfflineMapCity>> pair;
    // Each province becomes one group keyed by its name, with its city list as the children. A
    // province with three cities gives one pair holding those three cities, in the manager's
    // order.
    for (OfflineMapProvince province : provinceList) {
      cityList = province.getCityList();
      pair = new Pair<>(province.getProvinceName(), cityList);
      dataList.add(pair);
    }
    mAdapter.setDataList(dataList);
    // The adapter receives the manager only after its data is set.
    mAdapter.setMapManager(mAmapManager);
  }

  public void addMapDownloadListener(String cityName, OfflineDownloadListener listener) {
    // A later registration for the same city name replaces the earlier listener.
    mListeners.put(cityName, listener);
  }
}
