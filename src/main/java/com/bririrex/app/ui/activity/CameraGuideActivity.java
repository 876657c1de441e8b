/*
 * Shows a full-screen connection guide before device search: one page in easy mode, or two
 * swipeable pages with a dot indicator otherwise, each page a WelcomeFragment holding an image.
 * Intent extras read in onCreate fix the mode, the animation switch and the unbind variant of the
 * tips, and setupPages fills imageIds, which the adapter's getCount and getItem read. The adapter
 * records its fragments in the shared pages list, which startAnimation and onDestroy reach by
 * index. The start button either moves to the next page or opens DeviceSearchActivity and
 * finishes.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

public class CameraGuideActivity extends AbsDftActivity implements View.OnClickListener, MessageListener {
    private static final String TAG  = CameraGuideActivity.class.getSimpleName();

    private ViewPager           pager;
    private boolean             easyMode    = true;
    /**
     * Page counts for the two modes; they only size the lists, while the real page count is the
     * number of ids setupPages adds.
     */
    private int                 multiPageCount = 2;
    private int                 singlePageCount = 1;

    /**
     * One drawable id per page, filled by setupPages; its size is the adapter's page count.
     */
    private List<Integer>       imageIds    = null;

    private int                 pendingPage = -1;
    private boolean             autoStarted = false;

    private ViewGroup           indicator;
    /**
     * Index of the shown page, kept current by onPageSelected and the start button; startAnimation
     * and onTouchEvent read it.
     */
    private int                 currentPage = 0;
    private TextView            closeButton;
    /**
     * Fragments by page position, filled by the adapter's getItem and instantiateItem.
     */
    private List<WelcomeFragment> pages;
    private Button              startButton;
    private TextView            tipBig;
    private TextView            tipSmall;
    private TextView            tipSmall2;

    /**
     * X of the last ACTION_DOWN, compared with the ACTION_UP x in onTouchEvent to pick a swipe
     * direction.
     */
    private float           touchDownX;
    private AnimationDrawable animation;
    /**
     * When false, which is the default unless the guide_animation extra is true, startAnimation
     * does nothing.
     */
    private boolean         animationEnabled = false;

    /**是否是解绑后弹出此页面*/
    private boolean         unbindMode = false;
    /**
     * Window features must be requested before setContentView, so the title and fullscreen setup
     * comes first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 设置去标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置窗体全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // guide_easy_mode defaults to true, so a launch without extras shows the single-page
        // guide.
        easyMode = getIntent().getBooleanExtra("guide_easy_mode", true);
        animationEnabled = getIntent().getBooleanExtra("guide_animation", false);
        unbindMode = getIntent().getBooleanExtra("guide_isunbind", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_guide_activity_layout);
        // indicator must be found before setupPages, which hides it or clears its background and
        // padding.
        indicator = (ViewGroup) this.findViewById(R.id.director);
        closeButton = (TextView) this.findViewById(R.id.tv_close);
        closeButton.setOnClickListener(this);
        VApplication.getApplication().curActivity = CameraGuideActivity.this;

        // imageIds is filled before the adapter is attached, since getCount reads it.
        setupPages();
        // pages must exist before setAdapter, because the adapter's getItem and instantiateItem
        // read and grow it.
        pages = new ArrayList<WelcomeFragment>(easyMode ? singlePageCount : multiPageCount);

        pager = (ViewPager) this.findViewById(R.id.welcome_pager);
        pager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int page) {
                // Lights the dot whose index equals the selected page and dims the rest; with two
                // dots and page 1 selected, dot 0 gets the off drawable and dot 1 the on drawable.
                // Every indicator child is cast to ImageView.
                int iter = indicator.getChildCount();
                for (int i=0; i<iter; i++){
                    ImageView image = (ImageView)indicator.getChildAt(i);
                    if (i==page) {
                        image.setBackgroundResource(R.drawable.intro_india_on);
                    } else {
                        image.setBackgroundResource(R.drawable.intro_india_off);
                    }
                }
                // currentPage is updated before startAnimation, which picks the page's image by
                // it.
                CameraGuideActivity.this.currentPage = page;
                startAnimation();
                updateTips(CameraGuideActivity.this.currentPage);
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        this.startButton = (Button) findViewById(R.id.start_button);
        this.startButton.setOnClickListener(this);
        this.tipBig = (TextView) findViewById(R.id.tv_tip_big);
        this.tipSmall = (TextView) findViewById(R.id.tv_tip_small);
        this.tipSmall2 = (TextView) findViewById(R.id.tv_tip_small2);
        // Sets the first page's tips and button text once the views are bound.
        updateTips(currentPage);
    }

    /**
     * In easy mode the page is ignored: the text depends on unbindMode and then on
     * AppConfig.deviceType, and a device type not listed leaves the layout's own tip texts
     * unchanged. Otherwise page 0 gets the next-step button and page 1 the connect button; other
     * page numbers change nothing.
     */
    private void updateTips(final int page) {
        if (easyMode) {
            if(unbindMode) {
                if(AppConfig.deviceType == AppConfig.DeviceType.Custom_jac_app) {
                    this.tipBig.setText(R.string.camera_guide_1);
                    this.tipSmall.setText(R.string.camera_guide_2);
                    this.tipSmall2.setText(R.string.camera_guide_3);
                    this.tipSmall.setVisibility(View.VISIBLE);
                    this.tipSmall2.setVisibility(View.VISIBLE);
                } else if (AppConfig.deviceType == AppConfig.DeviceType.Custom_ami_app){
                    this.tipBig.setText("1、打开行车记录仪（呼吸灯闪烁表示正常工作状态）");
                    this.tipSmall.setText("2、请在WiFi列表中选择设备WIFI，并输入密码。（默认密码：1234567890）");
                    this.tipSmall.setVisibility(View.VISIBLE);
                    this.tipSmall2.setVisibility(View.GONE);
                } else if (AppConfig.deviceType == AppConfig.DeviceType.Custom_tuhu_app){
                    this.tipBig.setText("1、打开行车记录仪（呼吸灯闪烁表示正常工作状态）");
                    this.tipSmall.setText("2、在WiFi列表中选择“WiFi_ACME_DT8”，并输入默认密码：1234567890");
                    this.tipSmall.setVisibility(View.VISIBLE);
                    this.tipSmall2.setVisibility(View.GONE);
                }
            } else {
                this.tipBig.setText(R.string.camera_guide_0);
            }
            // Easy mode has a single page, so its button always leads to the WiFi connection step.
            this.startButton.setText(R.string.camera_guide_connect_wifi);
        } else {
            switch (page) {
            case 0:
                this.tipBig.setText(R.string.camera_guide_0);
                this.tipSmall.setText(R.string.camera_guide_0);
                this.startButton.setText(R.string.do_next);
                break;
            case 1:
                this.tipBig.setText(R.string.camera_guide_0);
                this.tipSmall.setText(R.string.camera_guide_0);
                this.startButton.setText(R.string.camera_guide_connect_wifi);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Restarts the frame animation on the current page's image: stops the running one, takes the
     * page ImageView's drawable and loops it. A drawable that is not an AnimationDrawable, a page
     * not yet in pages or a view not yet created ends in the catch and is only logged.
     */
    private void startAnimation() {
       if (!animationEnabled) {
           return;
       }
       try {
            if (animation != null && animation.isRunning()) {
                animation.stop();
            }
            ImageView imageView = pages.get(currentPage).getImageView();
            animation = (AnimationDrawable) imageView.getDrawable();
            VLog.v(TAG, "startAnimation animationDrawable != null : " + (animation != null));
            if (animation != null) {
                // setOneShot(false) makes the frames repeat until stop is called.
                animation.setOneShot(false);
                animation.start();
            }
        } catch (Exception e) {
            VLog.e(TAG, e.toString());
        }
    }

    /**
     * Builds one drawable id per page and styles the indicator: easy mode gets one image and a
     * hidden indicator, the other mode two images with a transparent, unpadded indicator.
     */
    private void setupPages() {
        if (easyMode) {
            imageIds = new ArrayList<Integer>(singlePageCount);
            imageIds.add(R.drawable.guide_img_bg);
            indicator.setVisibility(View.GONE);
        } else {
            imageIds = new ArrayList<Integer>(multiPageCount);
            imageIds.add(R.drawable.guide_img_bg);
            imageIds.add(R.drawable.guide_img_bg);
            indicator.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
            indicator.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Serves one WelcomeFragment per entry of imageIds and keeps the activity's pages list in step
     * with the fragments the pager uses.
     */
    class GuidePagerAdapter extends FragmentPagerAdapter {

        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may hand back a fragment the FragmentManager already holds, as after
            // the activity is recreated, without calling getItem; such a fragment is added to
            // pages here so it can be reached by index. Math.min keeps the insert index valid:
            // with pages empty and position 1, it goes in at index 0.
            Object item = super.instantiateItem(container, position);
            if (item instanceof WelcomeFragment && !pages.contains(item)) {
                pages.add(Math.min(position, pages.size()), (WelcomeFragment) item);
            }
            return item;

        }

        @Override
        public int getCount() {
            // One page per image id: 1 in easy mode, 2 otherwise.
            return imageIds.size();
        }

        @Override
        public synchronized Fragment getItem(int position) {
            WelcomeFragment fragment ;
            VLog.v(TAG, "getItem position = " + position
                    + ", pages.size() = " + pages.size());
            // A position past the end of pages gets a new fragment with that page's image; a
            // position already held reuses the stored fragment.
            if (position >= pages.size()) {
                fragment = new WelcomeFragment();
                fragment.setImageResId(imageIds.get(position));
                pages.add(position, fragment);
            } else {
                fragment = pages.get(position);
            }
            return fragment;
        }
    }

    public static class WelcomeFragment extends Fragment {
        View        rootView    = null;
        ImageView   imageView;
        int         imageResId;
        Bitmap      bitmap      = null;

        public ImageView getImageView() {
            return imageView;
        }

        public void setImageResId(final int resId) {
            this.imageResId = resId;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After recreation the framework builds the fragment without setImageResId, so the id
            // saved in onSaveInstanceState is restored here, keeping the current value if the key
            // is absent.
            if (savedInstanceState != null) {
                imageResId = savedInstanceState.getInt("image_res_id", imageResId);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("image_res_id", imageResId);
        }

        /**
         * Called from the activity's onDestroy for each recorded page: recycles the bitmap if one
         * is held and not yet recycled, then clears the image view's background, so it expects
         * onCreateView to have run.
         */
        public void releaseImage() {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            imageView.setBackgroundResource(0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without a parent, since the pager adds the returned view itself. The image
            // id is set as the image source, which startAnimation later reads back as the
            // drawable.
            rootView = inflater.inflate(R.layout.camera_guide_fragment_layout, null);
            imageView = (ImageView) rootView.findViewById(R.id.welcome_img);
            imageView.setImageResource(imageResId);
            return rootView;

        }
    }

    /**
     * Reports every message as not handled; no message changes this screen.
     */
    @Override
    public boolean msgArrival(final int what, final Object obj) {
        return false;
    }

    @Override
    public void onClick(final View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.tv_close:
            this.finish();
            break;
        case R.id.start_button:
            if (easyMode) {
                VLog.v(TAG, "start_button start DeviceSearchActivity");
                // The guide finishes after starting device search, so back does not return to it.
                intent = new Intent(CameraGuideActivity.this, DeviceSearchActivity.class);
                this.startActivity(intent);
                this.finish();
            } else {
                // In the two-page mode, page 0 moves the pager on with a smooth scroll and any
                // later page opens device search; from page 0, currentPage becomes 1 and
                // onPageSelected then sets it again and refreshes the tips.
                switch(currentPage) {
                case 0:
                    currentPage ++;
                    this.pager.setCurrentItem(currentPage, true);
                    break;
                default:
                    VLog.v(TAG, "start_button start DeviceSearchActivity");
                    intent = new Intent(CameraGuideActivity.this, DeviceSearchActivity.class);
                    this.startActivity(intent);
                    this.finish();
                    break;
                }
            }
            break;
        default:
            break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the SDK message center as a MessageListener.
        SdkManager.getInstance().messageCenter.removeListener(this);

        // Stops a running animation and drops the reference before the page images are released.
        if (animation != null && animation.isRunning()) {
            animation.stop();
            animation = null;
        }
        // Each fragment the adapter recorded releases its image; System.gc then only asks the VM
        // to collect.
        for (WelcomeFragment page: pages) {
            page.releaseImage();
        }
        System.gc();
    }

    /**
     * Kept in a field so the same Runnable that onResume posts can be removed in onPause.
     */
    private final Runnable animationStarter = new Runnable() {
        @Override
        public void run() {
            startAnimation();
        }
    };

    /**
     * The 500 ms delay on the main handler lets the pager create the page views before
     * startAnimation reads them; onPause removes the pending call so it does not fire while
     * paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //delay startAnimation
        SdkManager.getInstance().mainHandler.postDelayed(animationStarter, 500);
    }

    @Override
    protected void onPause() {
        SdkManager.getInstance().mainHandler.removeCallbacks(animationStarter);
        super.onPause();
    }

    /**
     * Swipe handling for touches the pager does not consume: a release left of the press shows
     * page 1, any other release shows page 0. For a press at x=300 and release at x=100 the
     * difference is -200, so page 1 is selected unless it is already current, in which case false
     * is returned and the event is not consumed.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchDownX = event.getX();
            break;
        case MotionEvent.ACTION_UP:
            float lastX = event.getX();
            // 抬起的时候的X坐标大于按下的时候就显示上一张图片
            if (lastX - touchDownX < 0) {
                if (currentPage == 1) {
                    return false;
                }
                pager.setCurrentItem(1);
            } else {
                if (currentPage == 0) {
                    return false;
                }
                pager.setCurrentItem(0);
            }
            break;
        default:
            break;
        }
        return true;
    }
}
