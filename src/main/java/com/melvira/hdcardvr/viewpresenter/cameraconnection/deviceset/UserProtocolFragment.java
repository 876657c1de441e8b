/*
 * Shows the user protocol as a title and body text in the fragment_user_protocol layout, with a
 * matching toolbar title. onAttach captures the host as a ToolbarViewGroupProvider. onCreateView
 * builds a ToolbarViewGroupFragmentHelper from that provider and a title view, and then forwards
 * view creation, destruction and visibility changes to the helper.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melvira.hdcardvr.R;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.trello.rxlifecycle.components.support.RxFragment;

public class UserProtocolFragment extends RxFragment {

  public static UserProtocolFragment newInstance() {
    return new UserProtocolFragment();
  }

  private ToolbarViewGroupProvider mViewGroupProvider;
  private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;
  TextView mTitleText;
  TextView mContentText;

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_user_protocol, container, false);
    ButterKnife.bind(this, view);
    TextView toolbarTextView = (TextView) LayoutInflater.from(getContext())
        .inflate(R.layout.view_toolbar_text, null);
    toolbarTextView.setText(R.string.user_protocol);
    // mViewGroupProvider stays null when the host is not a ToolbarViewGroupProvider; the helper
    // receives it as is.
    mToolbarViewGroupFragmentHelper =
        new ToolbarViewGroupFragmentHelper(mViewGroupProvider, toolbarTextView);
    mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());
    mTitleText.setText(getString(R.string.user_protocol));
    mContentText.setText(getString(R.string.user_protocol_text));
    return view;
  }

  @Override
  public void onDestroyView() {
    // The helper is created in onCreateView, which always precedes onDestroyView.
    mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
    super.onDestroyView();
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
    // setUserVisibleHint may be called before onCreateView, when the helper does not exist yet.
    if (mToolbarViewGroupFragmentHelper != null) {
      mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
    }
  }
}
