/*
 * Builds a full-screen popup with a grid of share options and shows the grid items sliding up one
 * after another. The option list is built from device capability and app config, and is rebuilt
 * when message 720897 arrives; release must be called to drop that registration. showMenu shows
 * the dialog and tints the status bar, and hideMenu dismisses it and restores the theme color. A
 * tap on an item first goes through ShareHelper.checkLogin and then the account share-limit check
 * before onItemClick runs, and every outcome ends by hiding the menu.
 */
package com.bririrex.app.ui.handlerview;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.core.common.DeviceCapability;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.util.ActivityHelper;
import com.bririrex.app.ui.util.ShareHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.popup.EasingEvaluator;
import com.bririrex.app.ui.widget.popup.PopupDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 分享功能处理类
 */
public class ShareHandler extends AbsHandlerView implements MessageListener{
  
  /**
   * Static, so it is shared by every instance: each constructor call and each 720897 message
   * replace it. onItemClick indexes this list by grid position, so it must stay the same list the
   * adapter shows; msgArrival keeps the two in step by passing the new list to setItems.
   */
  private static ArrayList<ShareType> shareList;
  
  private GridView gridView;
  private View rootView;
  private ShareAdapter adapter;
  /**
   * Created in the constructor and bound to that thread's looper; it only schedules the delayed
   * per-item slide-in animations.
   */
  private Handler handler = new Handler();
  private ImageView cancelButton;
  private Activity activity;
  private PopupDialog dialog;

  public ShareHandler(Activity context) {
    super(context);
    SdkManager.getInstance().notifyService.register(720897, this);
    this.activity = context;
    shareList = getShareList();
    rootView = View.inflate(context, R.layout.onroad_share_handler, null);
    gridView = (GridView) rootView.findViewById(R.id.share_gridview);
    cancelButton = (ImageView) rootView.findViewById(R.id.cancle_btn);
    
    dialog = new PopupDialog(context, rootView);
    dialog.setFullScreen(true);
    // Starting at selected position 0 means the first option's icon is drawn enabled and
    // getSelectType returns the first option.
    adapter = new ShareAdapter(shareList, 0);
    gridView.setAdapter(adapter);
    setListeners();
  }

  @Override
  public void onInit(Bundle savedInstanceState) {}
  
  @Override
  public void release() {
    SdkManager.getInstance().notifyService.unregister(this);
  }
  
  @Override
  public void refresh() {}

  @Override
  public void hideList() {}
  
  /**
   * Shows the dialog before animating. Every child except one with the cancel-button id is hidden,
   * then made visible after i * 50 ms and slid up 600 px over 300 ms. For example, the fourth
   * child (i = 3) starts at 150 ms, so items arrive in a cascade.
   */
  private void animateChildrenIn(final ViewGroup parent){
    dialog.showDialog();
    // Deferred so the grid has a chance to lay out its children after the dialog appears; run
    // straight away, getChildCount may still be zero.
    parent.post(new Runnable() {
      @Override
      public void run() {
        for(int i =0; i<parent.getChildCount(); i++){
          final View childAt = parent.getChildAt(i);
          if(childAt.getId() != R.id.cancle_btn){
            // Hidden until its delayed start, so the item does not flash in its final place before
            // sliding in.
            childAt.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                childAt.setVisibility(View.VISIBLE);
                ObjectAnimator rotatorY = ObjectAnimator.ofFloat(childAt, "translationY", new float[]{600.0F, 0.0F});
                rotatorY.setDuration(300);
                EasingEvaluator roll = new EasingEvaluator();
                roll.setDuration(150);
                rotatorY.setEvaluator(roll);
                rotatorY.start();
              }
            }, i * 50);
          }
        }
      }
    });
    
  }
  
  /**
   * 绑定界面控件事件
   */
  public void setListeners() {
    cancelButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        hideMenu();
      }
    });
    
    // A tap on the backdrop root view dismisses the menu in the same way as the cancel button.
    rootView.findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        hideMenu();
      }
    });
    
  }
  
  /**
   * The constructor accepts any Activity, but this cast means showMenu and hideMenu need an
   * AbsActionbarActivity or they throw ClassCastException.
   */
  public void showMenu(){
    this.animateChildrenIn(gridView);
    ((AbsActionbarActivity) activity).changeStatusBarColor(R.color.white_alpha59);
  }
  
  /**
   * getItemAt returns null when the selected position is out of range, for example when the list
   * is empty.
   */
  public ShareType getSelectType(){
    return adapter.getItemAt(adapter.selectedPosition);
  }
  public boolean isShowing(){
    return dialog.isShowing();
  }
  
  public void hideMenu(){
    this.dialog.dismiss();
    ((AbsActionbarActivity) activity).changeStatusBarColor(R.color.comm_theme_color);
  }

  public class ShareAdapter extends BaseAdapter implements View.OnClickListener{
    
    int selectedPosition;
    HashSet<ItemHolder> holders = new HashSet<ItemHolder>();
    
    List<ShareType> items;
    
    /**
     * Keeps the given list reference as is. A null list gives a count of zero.
     */
    public ShareAdapter(List items, int selectedPosition) {
      this.items = items;
      this.selectedPosition = selectedPosition;
    }
    
    @Override
    public int getCount() {
      return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
      return getItemAt(position);
    }
    
    public ShareType getItemAt(int position) {
      if (null == items || position < 0 || items.size() <= position)
        return null;
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Standard view recycling: a new row gets an ItemHolder stored as its tag and a single click
     * listener. position is rewritten on every bind so a recycled row's click resolves to the item
     * it shows now.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ItemHolder holder = null;
      View itemView = convertView;
      if (null == itemView) {

        holder = new ItemHolder();
        holder.root = View.inflate(context, R.layout.item_share_layout,null);
        holder.label = (TextView) holder.root.findViewById(R.id.txt_type_item);
        holder.icon = (ImageView) holder.root.findViewById(R.id.img_type_item);
        itemView = holder.root;
        itemView.setTag(holder);
        itemView.setOnClickListener(this);
        holders.add(holder);
      } else {
        holder = (ItemHolder) itemView.getTag();
      }

      // 记录数据
      holder.position = position;

      // Only the selected position's icon is enabled, so the icon's enabled state marks the
      // selection.
      holder.icon.setEnabled(position == selectedPosition);
      holder.label.setText(getItemAt(position).labelResId);
      holder.icon.setImageResource(getItemAt(position).iconResId);
      return itemView;
    }

    /**
     * If checkLogin returns false the menu closes. When the callback runs, a share limit shows the
     * account's tip, or a fallback message if the tip is empty, and closes the menu. Otherwise the
     * tap goes on to onItemClick.
     */
    @Override
    public void onClick(final View v) {
      ActivityHelper.Callback2 callback2 = new ActivityHelper.Callback2() {
        @Override
        public void onResult(boolean login) {
          if(SdkManager.getInstance().accountService.isShareLimited()){
            if(!StringUtils.isEmpty(SdkManager.getInstance().accountService.getShareLimitTip())){
              // The limit tip is inserted into the localized template through MessageFormat.
              ToastUtils.show(MessageFormat.format(ShareHandler.this.getContext().getString(R.string.limt_error_tip), SdkManager.getInstance().accountService.getShareLimitTip()));
            }else{
              ToastUtils.show(R.string.account_share_commit_limt_error);
            }
            ShareHandler.this.hideMenu();
          } else {
            onItemClick(v);
          }
        }
      };
      if (!ShareHelper.checkLogin(activity, callback2)) {
        ShareHandler.this.hideMenu();
      }
    }
    
    public void onItemClick(View v){
      final int position = ((ItemHolder) v.getTag()).position;
      // Dispatches on typeId, not on position, because optional types can be missing and shift
      // positions. Types 0 to 3 do nothing here beyond closing the menu.
      switch (shareList.get(position).typeId) {
        case 0: // 图片分享
        case 1: // 视频分享
        case 2: // 轨迹分享
        case 3: // 爆料
          break;
        case 4: // 活动分享
          // Only the activity type branches, on whether the current user has a temporary contact.
          if (ShareHandler.this.hasTemporaryContact()) {
            onContactPresent();
          } else {
            onContactAbsent();
          }
          break;
      }
      ShareHandler.this.hideMenu();
    }
    
    public void setItems(List items){
      this.items = items;
    }
    
    class ItemHolder {
      View root;
      TextView label;
      ImageView icon;
      int position;
    }
  }
  
  /**
   * One share option: a type id that onItemClick switches on, plus the string and drawable
   * resource ids that getView binds.
   */
  public static class ShareType{
    public int typeId;
    public int labelResId;
    public int iconResId;
    
    ShareType(int id,int label, int icon) {
      this.typeId = id;
      this.labelResId = label;
      this.iconResId = icon;
    }
    
    @Override
    public String toString() {
      return "VType [typeStringId=" + labelResId + ", typeImageId=" + iconResId
          + "]";
    }

  }
  /**
   * 是否有一个快速分享的联系人
   */
  private boolean hasTemporaryContact() {
    // An empty temporary contact string counts as no contact.
    String temporaryContact = SdkManager.getInstance().accountService.getUser().getTemporaryContact();
    if (StringUtils.isEmpty(temporaryContact)) {
      return false;
    }
    return true;
  }

  /**
   * 联系人不存在时执行
   */
  private void onContactAbsent() {
  }

  /**
   * 联系人存在时执行
   */
  private void onContactPresent() {
  }


  /**
   * Only 720897 is handled: the option list is rebuilt and pushed into the adapter. Every message
   * returns false.
   */
  @Override
  public boolean msgArrival(int msgId, Object object) {
    switch (msgId) {
    case 720897:
      shareList = getShareList();
      adapter.setItems(shareList);
      adapter.notifyDataSetChanged();
      break;
    default:
      break;
    }
    return false;
  }
  
  /**
   * Picture and video are always added. Trace, exposure and activity are added only when
   * supported, and always in this order. For example, with trace unsupported but exposure
   * supported, the list is [picture, video, exposure], so position 2 holds typeId 3.
   */
  private static ArrayList<ShareType> getShareList(){
    ArrayList<ShareType> list = new ArrayList<>();
    ShareType pictureType = new ShareType(0, R.string.share_picture_title,
        R.drawable.onroad_share_pic);
    ShareType videoType = new ShareType(1, R.string.share_video_title,
        R.drawable.onroad_share_video);
    ShareType traceType = new ShareType(2, R.string.share_trace_title,
        R.drawable.onroad_share_track);
    ShareType exposureType = new ShareType(3, R.string.share_exposure_title,
        R.drawable.onroad_share_report);
    ShareType activeType = new ShareType(4, R.string.create_active,
        R.drawable.onroad_share_active);
    list.add(pictureType);
    list.add(videoType);
    if(DeviceCapability.supportTrace(null)){
      list.add(traceType);
    }
    if (DeviceCapability.supportExposure(null)) {
      list.add(exposureType);
    }
    if(AppConfig.isSupportActive()){
      list.add(activeType);
    }
    
    return list;
  }
}
