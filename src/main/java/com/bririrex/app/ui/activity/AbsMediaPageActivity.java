/*
 * Media viewer base whose four overridden transition getters each return a fade animation
 * resource, so these pages fade in and out when opened and closed.
 */
package com.bririrex.app.ui.activity;

import com.cam.cre_app.R;

/**
 * 媒体浏览模块页面基类
 */

public abstract class AbsMediaPageActivity extends AbsActionbarActivity{

	/**
	 * 关闭动画的入场效果
	 */
	@Override
	public int getCloseEnter() {
		return R.anim.window_fade_close_enter;
	}

	/**
	 * 关闭动画退出场景效果
	 */
	@Override
	public int getCloseExit() {
		return  R.anim.window_fade_close_exit;
	}

	/**
	 * 打开动画的入场效果
	 */
	@Override
	public int getOpenEnter() {
		return R.anim.window_fade_open_enter;
	}

	/**
	 * 打开动画退出场景的效果
	 */
	@Override
	public int getOpenExit() {
		return R.anim.window_fade_open_exit;
	}
}
