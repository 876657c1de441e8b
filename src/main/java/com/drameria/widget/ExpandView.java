/*
 * Toggles a collapsible content view beneath a header with expand and collapse animations. After
 * inflation, initViews takes the first child as header and the second as content, hides the
 * content, and makes header clicks toggle the state. The expanded flag changes when an animation
 * starts, while each animation's end listener settles the content's final visibility.
 */
package com.drameria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class ExpandView extends LinearLayout {

	/**
	 * Holds the target state, so during an animation isExpanded already reports where the view is
	 * heading.
	 */
	public boolean expanded = false;
	public ViewGroup header, content;
	public Animation expandAnimation, collapseAnimation;
	public OnExpandClickListener expandClickListener;

	public ExpandView(Context context) {
		this(context, null);
	}

	public ExpandView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ExpandView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Content stays visible while collapsing; the collapse animation's end listener sets it to
	 * GONE.
	 */
	public void collapse() {
		if (expanded) {
			expanded = false;
			content.clearAnimation();
			content.startAnimation(collapseAnimation);
		}
	}

	public void expand() {
		if (!expanded) {
			expanded = true;
			// Stops any collapse still running on content before the expand animation starts.
			content.clearAnimation();
			content.setVisibility(View.VISIBLE);
			content.startAnimation(expandAnimation);
		}
	}

	// Expects exactly two children: a clickable header and the collapsible content.
	public final void initViews() {
		// With any other child count, header, content and both animations stay null.
		if (getChildCount() != 2) {
			return;
		}
		header = (ViewGroup) getChildAt(0);
		content = (ViewGroup) getChildAt(1);
		content.setVisibility(View.GONE);

		header.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (expanded) {
					collapse();
				} else {
					expand();
				}
				// The listener receives the state after the toggle, for example true when a
				// collapsed view was clicked.
				if (expandClickListener != null)
					expandClickListener.onExpandStateChanged(expanded);
			}
		});
		expandAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.expand);
		expandAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Content stays visible once the expand animation ends.
				content.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		collapseAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.collapse);
		collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				content.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Runs after XML children are added, so initViews can find both of them.
		initViews();
	}

	public void setOnExpandClickListener(OnExpandClickListener listener) {
		expandClickListener = listener;
	}

	public static interface OnExpandClickListener {
		void onExpandStateChanged(boolean expanded);
	}
}
