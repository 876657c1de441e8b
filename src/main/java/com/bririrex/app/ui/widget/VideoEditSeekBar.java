/*
 * Combines two SeekBars and three labels, inflated from widget_video_edit_seekbar, into one range
 * control whose selected total is the sum of both bars' progress. Every constructor runs initViews
 * first, so the other methods can rely on the child views being present. Each bar has its own
 * change listener. setCenterText can replay both bars' current progress to those listeners, marked
 * as not coming from the user.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.utils.StringUtils;

public class VideoEditSeekBar extends RelativeLayout {
   private SeekBar leftSeekBar;
   private TextView leftTextView;
   private SeekBar rightSeekBar;
   private TextView rightTextView;
   private TextView centerTextView;

   private SeekBar.OnSeekBarChangeListener leftBarListener;
   private SeekBar.OnSeekBarChangeListener rightBarListener;

   private int leftProgressCache = 0;
   private int rightProgressCache = 0;

   public VideoEditSeekBar(Context context) {
      super(context);
      initViews(context);
   }

   public VideoEditSeekBar(Context context, AttributeSet attrs) {
      super(context, attrs);
      initViews(context);
   }

   public VideoEditSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      initViews(context);
   }

   private void initViews(Context context) {
      View.inflate(context, R.layout.widget_video_edit_seekbar, this);

      this.leftTextView = (TextView) this.findViewById(R.id.seekbar_left_text);
      this.centerTextView = (TextView) this.findViewById(R.id.seekbar_center_text);
      this.rightTextView = (TextView) this.findViewById(R.id.seekbar_right_text);

      this.leftSeekBar = (SeekBar) this.findViewById(R.id.left_seekbar);
      this.rightSeekBar = (SeekBar) this.findViewById(R.id.right_seekbar);
   }

   public int getLeftProgress() {
      return leftSeekBar.getProgress();
   }

   public int getRightProgress() {
      return rightSeekBar.getProgress();
   }

   /**
    * Adds both bars together. After setMaxProgress(100) each bar tops out at 50, so this returns 0
    * to 100.
    */
   public int getSelectProgress() {
      return leftSeekBar.getProgress() + rightSeekBar.getProgress();
   }

   /**
    * Clears each SeekBar's own padding on every layout pass, before super.onLayout positions the
    * children.
    */
   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      this.leftSeekBar.setPadding(0, 0, 0, 0);
      this.rightSeekBar.setPadding(0, 0, 0, 0);
      super.onLayout(changed, left, top, right, bottom);
   }

   public void setCenterText(String text, boolean callListener) {
      // Text that StringUtils.isEmpty reports as empty is replaced by an empty string before
      // display.
      if (StringUtils.isEmpty(text)) text = "";
      centerTextView.setText(text);
      // With callListener true, each registered listener gets onProgressChanged with its bar's
      // current progress and fromUser false, left bar first. A bar without a listener is skipped.
      if (!callListener) return;

      if (leftBarListener != null) {
         leftProgressCache = leftSeekBar.getProgress();
         leftBarListener.onProgressChanged(leftSeekBar, leftProgressCache, false);
      }
      if (rightBarListener != null) {
         rightProgressCache = rightSeekBar.getProgress();
         rightBarListener.onProgressChanged(rightSeekBar, rightProgressCache, false);
      }
   }

   /**
    * The listener is kept in a field as well as set on the bar, because setCenterText calls it
    * directly.
    */
   public void setLeftBarListener(SeekBar.OnSeekBarChangeListener listener) {
      leftBarListener = listener;
      leftSeekBar.setOnSeekBarChangeListener(listener);
   }

   public void setLeftProgress(int prog) {
      leftSeekBar.setProgress(prog);
   }

   public void setLeftText(String text) {
      if (StringUtils.isEmpty(text)) text = "";
      leftTextView.setText(text);
   }

   /**
    * Each bar gets half the total by integer division, so 100 gives 50 and 50, and 101 also gives
    * 50 and 50.
    */
   public void setMaxProgress(int progress) {
      leftSeekBar.setMax(progress / 2);
      rightSeekBar.setMax(progress / 2);
   }

   public void setRightBarListener(SeekBar.OnSeekBarChangeListener listener) {
      rightBarListener = listener;
      rightSeekBar.setOnSeekBarChangeListener(listener);
   }

   public void setRightProgress(int prog) {
      rightSeekBar.setProgress(prog);
   }

   public void setRightText(String text) {
      if (StringUtils.isEmpty(text)) text = "";
      rightTextView.setText(text);
   }

}
