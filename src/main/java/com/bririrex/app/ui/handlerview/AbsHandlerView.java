/*
 * Base for a LinearLayout panel that a host activity or fragment drives through lifecycle-style
 * calls. Every constructor stores the context and takes the network manager from the SdkManager
 * singleton. The attribute-set constructor skips that lookup in layout-editor preview. The pause,
 * resume, release, destroy and setContainer hooks do nothing by default, while subclasses must
 * supply onInit, refresh and hideList. runOnUi hands work to the application's global handler.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.connect.net.NetManager;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.fragment.AbsFragment;

public abstract class AbsHandlerView extends LinearLayout {
	protected Context context;
	protected NetManager sdkConfig;
	
    public AbsHandlerView(Context context) {
    	super(context);
    	this.context=context;
    	sdkConfig=SdkManager.getInstance().netModule.netManager;
    }
    
    public AbsHandlerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        sdkConfig=SdkManager.getInstance().netModule.netManager;
    }
    
    public AbsHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        // In the layout editor preview the SDK singleton is never touched, so sdkConfig stays null
        // there.
        if (isInEditMode()){
            return;
        }
        sdkConfig=SdkManager.getInstance().netModule.netManager;
    }
    
    /**
     * 设置应用程式上下文
     */
    public void setContainer(AbsActionbarActivity activity,AbsFragment fragment, Bundle savedInstanceState){
        
    }
    
    /**
     * 初始化内容项
     */
    public abstract void onInit(Bundle savedInstanceState);
    
    /**
     * view从显示状态变成隐藏状态
     */
    public void onPause(){
        
    }
    
    public void onResume(){
        
    }
    
    /**
     * view从头开始刷新内容
     */
    public abstract void refresh();
    
    /**
     * 释放资源
     */
    public void release() {
    }

    /** The view is gone for good. */
    public void destroy() {
    }
    
    /**
     * 隐藏辅助列表
     */
    public abstract void hideList();
    
    
    /**
     * Resolves the resource through the context given at construction, not the host activity
     * passed to setContainer.
     */
    public String getString(int resId)  {
        return context.getString(resId);
    }
    
    /**
     * 在全局UI线程上执行任务
     */
    public void runOnUi(Runnable task){
        // A null task is silently dropped instead of being posted.
        if(task!=null){
            VApplication.getApplication().globalUiHanlder.post(task);
        }
    }
}
