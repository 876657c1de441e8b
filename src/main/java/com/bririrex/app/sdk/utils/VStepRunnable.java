/*
 * Runs onStep() repeatedly on one worker thread, sleeping up to timeOutMillis between steps.
 * resume() starts the loop, or wakes a worker that is already running, and destroy() ends it. The
 * loop also ends by itself once a whole sleep passes with no wake-up, and it sets stopped so that
 * the next resume() starts it again. The worker is a pooled thread from the set executor or a new
 * Thread, and run() only proceeds in the thread recorded in thread.
 */
package com.bririrex.app.sdk.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;

public abstract class VStepRunnable implements Runnable {
	private boolean stopped = true;
	private Thread thread;
	private boolean interrupting = true;
	private long timeOutMillis = 10*1000;
	private long lastStepTime;
	/**
	 * Set to 5000 from the default timeout; setTimeOut() does not change it.
	 */
	private long forceInterruptPeriod = timeOutMillis / 2;
	private ExecutorService executor;
	private boolean executorSubmitted = false;
	private String threadName;
	
	public void resume() {
		// 已经在运行了，只需要让它立即醒过来即可
		if (!stopped) {
			if (thread != null) {
				// An interrupt sent while onStep() is running is kept as the thread's flag, so the
				// next Thread.sleep throws at once and another step follows straight away.
				if (interrupting
				// 如果线程正在运行，然而过了很久从来没有调用resetStepTime()函数，也认为需要强制唤醒该线程
				 || (System.currentTimeMillis() - lastStepTime) > forceInterruptPeriod) {
					thread.interrupt();
				}
			}
			return;
		}

		synchronized (threadName) {
			// Checked again under the lock so that two callers that both saw stopped start only
			// one worker.
			if (!stopped) {
				return;
			}
			stopped = false;
			interrupting = false;
			// 先尝试用线程池执行，如果失败，则创建一个独立线程
			if (executor == null || executor.isShutdown()) {
				executorSubmitted = false;
				this.thread = new Thread(this,threadName);
				thread.start();
				return;
			}
			try {
				// Set before submit so that run() adopts the pool thread as thread; it is reset if
				// submit throws and a new Thread is used instead.
				executorSubmitted = true;
				executor.submit(this);
			} catch (Exception e) {
				executorSubmitted = false;
				this.thread = new Thread(this,threadName);
				thread.start();
			}
		}
	}
	
	/**
	 * 返回执行该任务的线程，如果已被暂停(stopped==true)则返回空
	 */
	public Thread getExcutorThread() {
		if (stopped) {
			return null;
		}
		return thread;
	}

	/**
	 * 每一步要执行的操作，执行完后进入休眠，直到超时或被唤醒
	 */
	public abstract void onStep();

	public VStepRunnable(String name) {
		threadName = "VStepRunnable_" + name;
	}
	
	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public void destroy() {
		stopped = true;
		// With thread cleared, the old run() leaves its loop and skips setting stopped, so a
		// resume() right after destroy() is not undone by it.
		Thread thread = this.thread;
		if (thread != null) {
			thread.interrupt();
			this.thread = null;
		}
	}

	@Override
	public final void run() {
		if(executorSubmitted) {
			executorSubmitted = false;
			thread = Thread.currentThread();
		}
		if (!Thread.currentThread().equals(thread)) {
			return;
		}

		VLog.println(Log.VERBOSE, threadName, "runnable is start...");
		try {
			for (;;) {
				if (stopped || !Thread.currentThread().equals(thread)) {
					break;
				}
				resetStepTime();
				onStep();

				// A full timeout with no wake-up ends the loop; an interrupted sleep returns false
				// and the next step runs.
				if (sleepForTimeOut()) {
					break;
				}
			}
		} catch (Exception e) {
			VLog.println(Log.ERROR, threadName, "runnable is Exception "+e.getMessage()+"\n"+VLog.getStackTraceString(e));
		}
		VLog.println(Log.VERBOSE, threadName, "runnable is end...");
		if (Thread.currentThread().equals(thread)) {
			stopped = true;
		}
	}
	
	/**
	 * @return true 表示休眠满了超时时间而未被打断；被打断、已停止或不是当前执行线程时返回 false
	 */
	private boolean sleepForTimeOut() {
		if (stopped) {
			return false;
		}

		if (!Thread.currentThread().equals(thread)) {
			return false;
		}

		try {
			// 休眠期间可被destroy()和resume()中的interrupt()唤醒
			interrupting = true;
			Thread.sleep(timeOutMillis);
		} catch (Exception e) {
			return false;
		} finally {
			interrupting = false;
		}
		return true;
	}
	
	public void resetStepTime() {
		lastStepTime = System.currentTimeMillis();
	}

	/**
	 * 设置sleep超时时间，默认10秒(10 * 1000)；小于等于0将取默认值
	 */
	public void setTimeOut(long millis) {
		timeOutMillis = (millis <= 0? 10 * 1000 : millis);
	}
	
	public void setforceInterruptPeriod(long millis) {
		forceInterruptPeriod = (millis <= 0? 5000 : millis);
	}
}
