/*
 * Camera tab screen: it inflates its layout, has its two views bound by Butter Knife, and puts a
 * text title into the host's toolbar through a helper that follows the fragment's view lifecycle
 * and visibility hint. Tapping the Wi-Fi text opens the system Wi-Fi settings, and each view
 * creation asks for Wi-Fi, location and storage permissions when the check fails. The host must
 * implement ChangeActivityExecutor and may implement ToolbarViewGroupProvider; both references are
 * taken in onAttach and dropped in onDetach.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.yanzhenjie.permission.AndPermission;

public class CameraConnectionFragment extends Fragment {

    private static final String TAG = "CameraConnectionFragmen";

    private ToolbarViewGroupProvider mViewGroupProvider;
    private ChangeActivityExecutor mChangeActivityExecutor;
    private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;


    // Bound by CameraConnectionFragment$$ViewBinder
    ImageView mConnectImageView;
    TextView mConnectWifiTv;

    public static CameraConnectionFragment newInstance() {
        return new CameraConnectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_connection, container, false);
        // Must run before the listeners below are set, since it fills mConnectImageView and
        // mConnectWifiTv.
        ButterKnife.bind(this, view);

        TextView titleView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar_text, null);
        titleView.setText(R.string.tabbar_camera);

        // mViewGroupProvider comes from onAttach, which runs before this, and is null when the
        // host is not a ToolbarViewGroupProvider.
        mToolbarViewGroupFragmentHelper = new ToolbarViewGroupFragmentHelper(mViewGroupProvider, titleView);
        // Passes the current visibility hint so the helper starts from the tab's present state.
        mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());

        mConnectImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("SHOW_BACK", true);
            }
        });
        mConnectWifiTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

                startActivity(intent);
            }
        });


        // When the check fails, the same five permissions are requested under request code 100.
        if (!AndPermission.checkPermission(this, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            AndPermission.with(this)
                    .requestCode(100)
                    .permission(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .send();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Paired with onFragmentCreateView above; the helper exists here because onCreateView has
        // run.
        mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ToolbarViewGroupProvider) {
            mViewGroupProvider = (ToolbarViewGroupProvider) context;
        }
        // A host without ChangeActivityExecutor makes attach fail with a RuntimeException.
        if (context instanceof ChangeActivityExecutor) {
            mChangeActivityExecutor = (ChangeActivityExecutor) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ChangeActivityExecutor");
        }
    }

    @Override
    public void onDetach() {
        mViewGroupProvider = null;
        mChangeActivityExecutor = null;
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can be set before onCreateView creates the helper, so such early calls only
        // reach super.
        if (mToolbarViewGroupFragmentHelper != null) {
            mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
        }

    }
}
