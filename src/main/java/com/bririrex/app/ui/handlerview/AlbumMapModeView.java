/*
 * Shows a horizontal strip of image thumbnails and opens a full-screen pager when one is tapped.
 * Both constructors inflate the layout and attach a MapAdapter. Only the Bundle constructor runs
 * initData, which reads the current folder from the media manager and prepares decode options.
 * setContainer records the AlbumFragment and runs initData again. Each row's ThumbHolder owns a
 * VItemTask that builds the thumbnail if needed, decodes it and shows it, with a placeholder on
 * failure. A tap passes every item's path and the tapped index to ImagePagerActivity, then hides
 * the strip.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.media.folder.MediaFolder;
import com.bririrex.app.sdk.bz.album.service.MediaManager;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.AlbumFragment;
import com.bririrex.app.ui.widget.VHorizontalListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册地图中缩略图列表模式的view
 *
 */
public class AlbumMapModeView extends AbsHandlerView {

    private MediaManager albumManager;
    private MediaFolder folder;

    private AlbumFragment albumFragment;

    private Context hostContext;

    private BitmapFactory.Options decodeOptions;
    private VHorizontalListView horizontalList;
    private View listLayout;
    private MapAdapter adapter;
    /**
     * Anonymous WeakHandler bound to this view; release() clears it.
     */
    public WeakHandler<AlbumMapModeView> taskRunner = new WeakHandler<AlbumMapModeView>(this) {
    };

    /**
     * Used from XML; albumManager, folder and decodeOptions stay unset until setContainer triggers
     * initData.
     */
    public AlbumMapModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hostContext = context;
        inflate(hostContext, R.layout.album_handler_mapview, this);
        listLayout = this.findViewById(R.id.hlist_view_layout);
        horizontalList = (VHorizontalListView) this.findViewById(R.id.horizontal_list_view);
        horizontalList.listView.setVerticalScrollBarEnabled(false);
        horizontalList.listView.setHorizontalScrollBarEnabled(false);
        adapter = new MapAdapter();
        horizontalList.setAdapter(adapter);
    }

    public AlbumMapModeView(Context context, Bundle savedInstanceState) {
        super(context);
        hostContext = context;
        inflate(hostContext, R.layout.album_handler_mapview, this);
        listLayout = this.findViewById(R.id.hlist_view_layout);
        horizontalList = (VHorizontalListView) this.findViewById(R.id.horizontal_list_view);
        horizontalList.listView.setVerticalScrollBarEnabled(false);
        horizontalList.listView.setHorizontalScrollBarEnabled(false);
        adapter = new MapAdapter();
        horizontalList.setAdapter(adapter);
        // A view built this way runs initData here and again if setContainer is later called,
        // which re-reads the folder and rebuilds decodeOptions.
        initData(savedInstanceState);
    }

    private void initData(Bundle savedInstanceState) {
        albumManager = SdkManager.getInstance().mediaManager;
        folder = albumManager.folder;
        hostContext.getResources().getDimensionPixelSize(R.dimen.onroad_nearby_map_thumb_layout_w);
        // One dimension resource gives both the height and the width stored in decodeOptions, so
        // the target is square.
        int compressSize = hostContext.getResources().getDimensionPixelSize(R.dimen.onroad_nearby_map_thumb_img_w);
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.outHeight = compressSize;
        decodeOptions.outWidth = compressSize;
        //如果系统内存不足则可以回收
        decodeOptions.inPurgeable = true;
        initViews();
    }

    private void initViews() {
    }

    @Override
    public void hideList() {
        // Only the inner list layout is hidden; when the whole view is not visible, the call does
        // nothing.
        if (this.getVisibility() != View.VISIBLE) {
            return;
        }
        listLayout.setVisibility(View.GONE);
    }

    @Override
    public void onInit(Bundle savedInstanceState) {

    }

    @Override
    public void release() {
        // Any exception from clearing the handler is swallowed so release always returns normally.
        try {
            taskRunner.clear();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setContainer(AbsActionbarActivity activity,AbsFragment fragment, Bundle savedInstanceState) {
        super.setContainer(activity, fragment, savedInstanceState);
        // The cast throws ClassCastException for any fragment that is not an AlbumFragment; null
        // passes through.
        albumFragment = (AlbumFragment) fragment;
        initData(savedInstanceState);
    }

    static class ThumbHolder {
        /**
         * One group name, obtained once when the class loads, is shared by the load task of every
         * holder.
         */
        public static String groupName = VItemTask.obtainGroupName();
        ImageView imageView;
        MediaFile item;
        int position;
				public VItemTask<MediaFile, Bitmap> loadTask = new VItemTask<MediaFile, Bitmap>(
						groupName) {
					protected Bitmap decode(MediaFile item) {
						try {
							// The cachedDuration field is the file path; when it is null, nothing
							// is decoded and show() falls back to the placeholder.
							String path = item.cachedDuration;
							if (path == null) {
								return null;
							}
							// 缩略图不存在时先生成
							if (!item.isThumbReady()) {
								item.makeThumb();
							}
							return BitmapFactory.decodeFile(item.thumbPath);
						} catch (OutOfMemoryError ex) {
							// On OutOfMemoryError a collection is requested and null is returned,
							// so the row shows the placeholder instead of crashing.
							System.gc();
						} catch (Exception e) {
							VLog.e("AlbumMapModeView", e);
						}
						return null;
					}

					protected void show(Bitmap bitmap) {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView
									.setImageResource(R.drawable.album_folder_null_cover_img);
						}
					}

					@Override
					protected Bitmap doBackground(MediaFile item) {
						// doBackground only delegates to decode and doPost to show, so the result,
						// or null, always ends up on this holder's imageView.
						return decode(item);
					}

					@Override
					protected void doPost(Bitmap bitmap) {
						show(bitmap);
					}
				};

    }

    class MapAdapter extends VHorizontalListView.Adapter implements View.OnClickListener {

        List<ImageFile> items = new ArrayList<ImageFile>();
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // An empty list yields null instead of an exception; an out-of-range index on a
            // non-empty list still throws from ArrayList.get.
            if (items.isEmpty()) return null;
            return items.get(position);
        }

        @Override
        public View getItemView(int i, View view) {
            View listItem = null;
            ThumbHolder holder = null;
            // A new row gets its holder and click listener once; a recycled row reuses the holder
            // stored in its tag.
            if (view == null) {
                listItem = View.inflate(hostContext, R.layout.album_mapmode_listitem, null);
                holder = new ThumbHolder();
                listItem.setTag(holder);
                listItem.setOnClickListener(this);
                holder.imageView = (ImageView) listItem.findViewById(R.id.content_img);
            } else {
                listItem = view;
                holder = (ThumbHolder) listItem.getTag();
            }
            // Rewritten on every bind so a click on a recycled row reports its current index, not
            // the one it was first created for.
            holder.position = i;
            holder.item = (MediaFile) getItem(i);
            // A new load starts on every bind, so a reused row replaces its old image with the
            // current item's thumbnail.
            holder.loadTask.start(holder.item);

            return listItem;
        }

        @Override
        public void onClick(View view) {
            // The holder's position is the index into items, for example tapping the third row
            // gives active = 2.
            int active = ((ThumbHolder) view.getTag()).position;
            openImagePager(items,active);
        }

    }

    private void openImagePager(List<ImageFile> items, int active) {
        // Builds an array parallel to items, so for three items with active 1 the pager receives
        // three paths and starts at the second.
        int imgsSize = items.size();
        String[] imgs = new String[imgsSize];
        for (int i = 0; i < items.size();i++) {
            imgs[i] = items.get(i).cachedDuration;
        }
        Intent it = new Intent(hostContext, ImagePagerActivity.class);
        it.putExtra("imgs_extr", imgs);
        it.putExtra("img_pos", active);
        ((Activity) hostContext).startActivityForResult(it, 0);
        // The strip is hidden after the pager starts, so it is not showing when the user returns.
        listLayout.setVisibility(View.GONE);
    }


}
