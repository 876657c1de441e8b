/*
 * Base Runnable for VThreadPool: subclasses implement vrun, and run logs start and end around it.
 * Any Exception is logged and passed to onException, and onEnd runs afterwards in either case.
 */
package com.bririrex.app.sdk.utils;

public abstract class VRunnable implements Runnable {
	
	public abstract void vrun();
	
	/**
	 * 异常时回调函数
	 */
	protected void onException(Exception e) {};
	
	/**
	 * 结束时回调函数
	 */
	protected void onEnd() {};
	private String threadName = "VRunnable";
	
	public VRunnable(String name) {
		threadName = name;
	}
	
	@Override
	public void run() {
		VLog.v(threadName,"runnable  is start.");
		try {
			vrun();
		} catch (Exception e) {
			VLog.e(threadName, e);
			onException(e);
		}
		// An Error or other non-Exception Throwable thrown from vrun skips this call.
		onEnd();
		VLog.v(threadName,"runnable  is end.");
	}
	
	public String getName() {
		return threadName + "";
	}
	
	public void start(){
		VThreadPool.start(this);
	}
}
