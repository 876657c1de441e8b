/*
 * Pages through imageUrls full screen, either toggling a per-image selection flag or removing
 * images, depending on imageOption, and returns the outcome through setResult. When imageOption is
 * 2, selectedImgs holds one 0 or 1 per page and is read once from the launching intent. The action
 * bar item shows and flips the current page's flag, and selecting is capped at 9. Otherwise the
 * same item removes the current image. The home item, a back press and removing the last image all
 * go through setupActionBarColor, which puts the flags or the remaining URLs into the result and
 * finishes.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 多图浏览
 */
public class ShareImagePagerActivity extends AbsImagePagerActivity {
    /**
     * 删除按钮
     */
    private MenuItem deleteMenuItem;

    /**
     * 存放索引集合，0(未)，1（选中）
     */
    protected ArrayList<Integer> selectedImgs;
    /**
     * Index of the page on screen, kept up to date by onPageChanged. It indexes both imageUrls and
     * selectedImgs.
     */
    protected int currentIndex = 0;
    /**
     * When false, selection mode hides the action bar item while page 0 is shown.
     */
    protected boolean firstImgSelected = true;

    @Override protected void onPageChanged(int page) {
        super.onPageChanged(page);
        // Both this method and onCreate load the extras while selectedImgs is still null, so
        // whichever runs first reads them and the other skips it.
        if (imageOption == 2 && selectedImgs == null) {
            selectedImgs = getIntent().getExtras().getIntegerArrayList("imgs_selected_extr");
            firstImgSelected = getIntent().getExtras().getBoolean("first_img_select", true);
        }
        currentIndex = page;
        // The title is 1-based: page 0 of 5 images shows 1/5.
        setActionBarTitle((page + 1) + "/" + imageUrls.size());
        if (imageOption == 2) {
            // deleteMenuItem exists only after onCreateOptionsMenu, so page changes before that
            // skip the icon update.
            if (deleteMenuItem != null) {
                deleteMenuItem.setIcon(selectedImgs.get(page) == 0 ? R.drawable.comm_img_actionbar_checkall_not_nor
                        : R.drawable.comm_img_actionbar_checkall_nor);
                if (currentIndex == 0) {
                    deleteMenuItem.setVisible(firstImgSelected);
                } else {
                    deleteMenuItem.setVisible(true);
                }
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle((currentIndex + 1) + "/" + imageUrls.size());
        findViewById(R.id.img_ctrl_menu).setVisibility(View.GONE);

        if (imageOption == 2 && selectedImgs == null) {
            selectedImgs = getIntent().getExtras().getIntegerArrayList("imgs_selected_extr");
            firstImgSelected = getIntent().getExtras().getBoolean("first_img_select", true);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_imgs_del, menu);
        deleteMenuItem = menu.findItem(R.id.action_share_img_del);
        if (imageOption == 2) {
            // Unlike onPageChanged, this leaves the item's visibility untouched on pages other
            // than 0.
            deleteMenuItem.setIcon(selectedImgs.get(currentIndex) == 0 ? R.drawable.comm_img_actionbar_checkall_not_nor
                    : R.drawable.comm_img_actionbar_checkall_nor);
            if (currentIndex == 0) {
                deleteMenuItem.setVisible(firstImgSelected);
            }
        }
        return true;
    }

    @Override protected void loadImage(String imgUrl, PhotoView imgView) {
        // Shows a thumbnail bounded by the screen's width and height instead of the full-size
        // image.
        imgView.showBitmap(
                ImgUtils.getImageThumbnail(imgUrl, displayMetrics.widthPixels, displayMetrics.heightPixels, false));
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setupActionBarColor();
        } else if (item.getItemId() == R.id.action_share_img_del) {
            if (imageOption == 2) {
                // Only selecting is capped, not unselecting. With 9 flags already at 1, trying to
                // select another shows the toast and returns without toggling.
                if (selectedImgs.get(currentIndex) == 0) {
                    int selectedNum = 0;
                    for (int i : selectedImgs) {
                        if (i == 1) {
                            selectedNum++;
                        }
                    }
                    if (selectedNum >= 9) {
                        ToastUtils.showToast(
                                MessageFormat.format(getString(R.string.svr_sync_max_img), 9));
                        return true;
                    }
                }
                selectedImgs.set(currentIndex, selectedImgs.get(currentIndex) == 1 ? 0 : 1);
                // the new value is 0 exactly when the item was selected before the toggle
                deleteMenuItem.setIcon(selectedImgs.get(currentIndex) == 0 ? R.drawable.comm_img_actionbar_checkall_not_nor
                        : R.drawable.comm_img_actionbar_checkall_nor);
            } else {
                // Outside selection mode the same menu item removes the current image.
                scheduleAutoHide();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBarColor() {

        //传递
        Intent intent = new Intent();
        // The result carries the selection flags in selection mode and otherwise the URLs left
        // after any removals. setResult comes before finish so the caller receives the result.
        if (imageOption == 2) {
            intent.putIntegerArrayListExtra("imgs_selected_extr", selectedImgs);
        } else {
            intent.putStringArrayListExtra("imgs_extr", imageUrls);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void scheduleAutoHide() {
        // currentIndex is not changed after a removal. Removing image 3 of 5 leaves the title at
        // 3/4.
        imageUrls.remove(currentIndex);
        if (imageUrls.size() > 0) {
            pager.getAdapter().notifyDataSetChanged();
            setActionBarTitle((currentIndex + 1) + "/" + imageUrls.size());
            return;
        }
        //删除掉最后图片
        setupActionBarColor();
    }

    @Override public void onBackPressed() {
        // The result is set before the base back handling, so a back press returns the same data
        // as the home item.
        setupActionBarColor();
        super.onBackPressed();
    }

}
