/*
 * Shows a swipeable, full-screen landscape viewer over a list of image URLs, with buttons to
 * share, save to the phone's gallery, enlarge, or close. The list and start position come from the
 * hosting ImagePlayerActivity when the view is built; of the fragment arguments, only the share
 * flag changes behaviour, while the path and list read from them are only logged. The share flag
 * picks per page which buttons show: share buttons when true, the save button when false. The zoom
 * state is fragment-wide, so once any page is enlarged, pages created later hide their buttons
 * too. Detaching undoes fullscreen and returns the activity to portrait.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.common.lazyviewpager.LazyViewPager;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.hdcardvr.viewpresenter.ChangeFragmentExecutor;
import com.melvira.hdcardvr.viewpresenter.album.ShareFunction;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Image Player
 */

public class ImagePlayerFragment extends RxFragment {
  private static final String TAG = "ImagePlayer_F";

  /**
   * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
   * constants or the values arrive empty.
   */
  private static final String KEY_IMAGE_URL = "IMAGE_URL";
  private static final String KEY_IAMGE_LIST = "IMAGE_LIST";
  private static final String KEY_IMAGE_SHARE = "IMAGE_SHARE";

  private ChangeActivityExecutor mChangeActivityExecutor;
  private ChangeFragmentExecutor mChangeFragmentExecutor;
  private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;
  private ToolbarViewGroupProvider mViewGroupProvider;
  private ImagePlayerActivity mActivity;

  private String mPath;
  private boolean mShare;

  private ArrayList<String> mImageList;

  private boolean mClick = false;
  /**
   * Set by any page's zoom button and never reset in this class; instantiateItem checks it so
   * pages built afterwards start with their buttons hidden.
   */
  private boolean mZoom = false;

  private PhotoViewAttacher mAttacher;

  private TextView mTitleText;

  // Bound by ImagePlayerFragment$$ViewBinder
  LazyViewPager mViewPager;

  /**
   * Copied from the activity in onCreateView: the list backs the adapter and the index is the page
   * shown first.
   */
  private int mMediaIndex;
  private List<String> mMediaList;

  /**
   * The only factory that sets arguments. The no-argument form leaves them unset, so onCreate
   * skips reading, mShare stays false and every page shows the save button instead of the share
   * buttons.
   */
  public static ImagePlayerFragment newInstance(String path, ArrayList<String> list, boolean share) {
    ImagePlayerFragment fragment = new ImagePlayerFragment();
    Bundle bundle = new Bundle();
    bundle.putString(KEY_IMAGE_URL, path);
    bundle.putStringArrayList(KEY_IAMGE_LIST, list);
    bundle.putBoolean(KEY_IMAGE_SHARE, share);
    fragment.setArguments(bundle);

    return fragment;
  }

  public static ImagePlayerFragment newInstance() {
    return new ImagePlayerFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so onOptionsItemSelected receives the toolbar's home item.
    setHasOptionsMenu(true);

    if (getArguments() != null) {
      mPath = getArguments().getString(KEY_IMAGE_URL);
      mImageList = getArguments().getStringArrayList(KEY_IAMGE_LIST);
      mShare = getArguments().getBoolean(KEY_IMAGE_SHARE);

      Log.i(TAG, "mPath = "+ mPath+ ", mImageList = " + mImageList.size());
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.media_imagepager, container, false);
    // Binding must run before mViewPager is touched a few lines down, or the field is still null.
    ButterKnife.bind(this, view);

    // The cast means this fragment can only be hosted by ImagePlayerActivity; any other host
    // throws ClassCastException here.
    mActivity = (ImagePlayerActivity) getActivity();
    mMediaList = mActivity.getMediaUrls();
    mMediaIndex = mActivity.getCurrentMediaUrlIndex();

    // With no list from the activity, the pager gets no adapter and shows nothing.
    if (mMediaList != null) {
      mViewPager.setAdapter(new ImagePagerAdapter());
      mViewPager.setCurrentItem(mMediaIndex);
    }

    // Landscape and fullscreen are set on the whole activity, so they outlive this view and are
    // reverted in onDetach.
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Nulling after cleanup keeps a later detach from cleaning the same attacher twice.
    if (mAttacher != null) {
      mAttacher.cleanup();
      mAttacher = null;
    }


    Log.i(TAG, "onDetach......");

    // Reverses what onCreateView set on the activity: removes fullscreen and goes back to
    // portrait.
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Home closes the whole activity rather than popping just this fragment.
      case android.R.id.home:
        getActivity().finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Fetches the camera photo (through Glide's cache) and adds it to the phone's gallery. */
  private void saveToGallery(final String url) {
    // The application context is captured so the background work and the result toast do not hold
    // the fragment or activity, which may be gone when the result arrives.
    final Context context = getContext().getApplicationContext();
    Observable.fromCallable(new Callable<String>() {
      @Override
      public String call() throws Exception {
        // Glide hands back the file it has cached or downloaded for this URL; submit().get()
        // blocks, which is why the callable runs on the io scheduler.
        File file = Glide.with(context).asFile().load(url).submit().get();
        // insertImage returns the new entry's URI as a string, or null on failure. The title is
        // the URL's last path segment, e.g. DCIM/IMG01.JPG gives IMG01.JPG.
        return MediaStore.Images.Media.insertImage(context.getContentResolver(),
                file.getPath(), new File(url).getName(), "");
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<String>() {
              @Override
              public void call(String saved) {
                // A null result is reported as failure, as is any error routed to the second
                // handler.
                Toast.makeText(context, saved != null ? R.string.save_to_local_album_success
                        : R.string.save_to_local_album_failed, Toast.LENGTH_SHORT).show();
              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable e) {
                Toast.makeText(context, R.string.save_to_local_album_failed, Toast.LENGTH_SHORT).show();
              }
            });
  }

  /**
   * Builds one page view per URL in mMediaList. The page view itself is the key object, which
   * isViewFromObject and destroyItem rely on.
   */
  public class ImagePagerAdapter extends PagerAdapter {
    @Override
    public int getCount() {
      return mMediaList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      final View rootView = inflater.inflate(R.layout.item_pager_image, container,
              false);
      final ImageView myImageView = (ImageView)
              rootView.findViewById(R.id.pager_image);

      final ImageView zoomImage = (ImageView)rootView.findViewById(R.id
        .zoom_out);
      final ImageView backImage = (ImageView)rootView.findViewById(R.id
        .back_image2);
      final ImageView shareImage = (ImageView)rootView.findViewById(R.id
              .share_image);
      final ImageView shareNormalImage = (ImageView)rootView.findViewById(R.id
              .share_normal_image);
      final ImageView saveImage = (ImageView)rootView.findViewById(R.id
              .save_image);

      // Share mode hides the save button; otherwise both share buttons are hidden and saving is
      // offered.
      if (mShare == false) {
        shareImage.setVisibility(View.GONE);
        shareNormalImage.setVisibility(View.GONE);
      }
      else {
        saveImage.setVisibility(View.GONE);
      }

      // Captured by every listener and image load on this page, so each page acts on its own URL.
      final String url = mMediaList.get(position);

      // The share, save and back buttons: a photo on the phone is shared as the local album shares
      // it, a camera photo is saved to the gallery, and back closes the viewer.
      View.OnClickListener share = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Shares by URL, titled with the file name taken from the URL's last segment.
          new ShareFunction(getContext(), getActivity().getContentResolver())
                  .showShare(new File(url).getName(), getString(R.string.share_iamge_desc), url, "net_url");
        }
      };
      shareImage.setOnClickListener(share);
      shareNormalImage.setOnClickListener(share);
      saveImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          saveToGallery(url);
        }
      });
      backImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getActivity().finish();
        }
      });

      // The load is capped at the current screen size in pixels, so a large photo is decoded no
      // larger than the display; fitCenter keeps its aspect ratio within that box.
      WindowManager wm = getActivity().getWindowManager();
      DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);
      int width  = metrics.widthPixels;
      int height = metrics.heightPixels;
      Log.i(TAG, "width: " + width);
      Log.i(TAG, "height: " + height);

      Glide.with(getContext())
        .load(url)
        .apply(new RequestOptions()
          .placeholder(getResources().getDrawable(R.drawable.ic_image_thumb_default))
          .fitCenter()
          .override(width, height)
          .error(getResources().getDrawable(R.drawable.ic_broken_image)))
          .transition(DrawableTransitionOptions.withCrossFade())
        .into(myImageView);

      // Enlarges the page: hides the controls, reasserts landscape fullscreen and reloads the
      // image at the screen size read now, since a rotation may have swapped width and height.
      zoomImage.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    Log.i(TAG, "Zoom......");

            if (mTitleText != null) {
              mTitleText.setVisibility(View.GONE);
            }
                    zoomImage.setVisibility(View.GONE);
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    WindowManager wm = getActivity().getWindowManager();
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    int width  = metrics.widthPixels;
                    int height = metrics.heightPixels;
                    Log.i(TAG, "width: " + width);
                    Log.i(TAG, "height: " + height);

                    Glide.with(getContext())
                            .load(url)
                    .apply(new RequestOptions()
                      .placeholder(getResources().getDrawable(R.drawable.ic_image_thumb_default))
                      .fitCenter()
                      .override(width, height)
                      .error(getResources().getDrawable(R.drawable.ic_broken_image)))
                      .transition(DrawableTransitionOptions.withCrossFade())
                            .into(myImageView);

                    // Recorded fragment-wide so pages instantiated later also start with their
                    // controls hidden.
                    mZoom = true;
                    zoomImage.setVisibility(View.GONE);
                    shareImage.setVisibility(View.GONE);
                    shareNormalImage.setVisibility(View.GONE);
                    saveImage.setVisibility(View.GONE);

                    // Lets the attacher, when one exists, recompute its layout for the reloaded
                    // image.
                    if (mAttacher != null) {
                      mAttacher.update();
                    }
                    rootView.invalidate();
                  } // onClick
      });

      // Pages built after a zoom stay free of controls, overriding the share-flag choice made
      // above.
      if (mZoom) {
        zoomImage.setVisibility(View.GONE);
        shareImage.setVisibility(View.GONE);
        shareNormalImage.setVisibility(View.GONE);
        saveImage.setVisibility(View.GONE);
      }

      // Index 0 places the new page beneath any views already in the container.
      container.addView(rootView, 0);

      return rootView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Identity comparison works because instantiateItem returns the page view itself as the key.
      return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the same view that instantiateItem added for this position.
      container.removeView((View) object);
    }
  }

}
