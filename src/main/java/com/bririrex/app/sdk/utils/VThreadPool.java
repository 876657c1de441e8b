/*
 * Keeps one lazily built ThreadPoolExecutor for VRunnable tasks. The pool records the tasks its
 * threads are running, and when it rejects a task its handler throws with those tasks' names.
 * start() catches that rejection, replaces the pool, gives the new pool to VLog and resubmits;
 * once the count since the instance was made passes two, it rethrows instead. init() sets the
 * static sizes, which apply to pools built afterwards.
 */
package com.bririrex.app.sdk.utils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池工具类
 * 
 * 任务被拒绝时，重置该线程池
 *
 */
public class VThreadPool {
	static String TAG = "VThreadPool";
	
	static int corePoolSize = 15;
	static int maximumPoolSize = 45;
	/**
	 * With the defaults and no task finishing, tasks 1-15 get core threads, task 16 waits in the
	 * queue, tasks 17-46 get extra threads, and task 47 is rejected.
	 */
	static int queueCapacity = 1;
	
	//线程池
	private ThreadPoolExecutor threadPool;
	//正在执行的任务集合
	private HashSet<Runnable> runningTasks = new HashSet<>();
	//任务被拒绝的次数，创建实例时置0
	private static int rejectCount;
	private static VThreadPool instance;

	private VThreadPool() {
        initThreadPool();
    }

	private void initThreadPool() {
		// 线程池参数说明：
		// 1、corePoolSize（线程池基本大小）；
		// 2、maximumPoolSize（线程池最大数量）；
		// 3、keepAliveTime（空闲线程存活时间）； 4、unit（keepAliveTime参数时间单位）；
		// 5、workQueue（任务队列，用于保存等待执行的任务的阻塞队列）；
		// 6、handler（拒绝策略，当所有线程都在工作，且阻塞队列已满时采取的措施）
		// 有界阻塞队列（ArrayBlockingQueue）：
		// 1、当线程池运行的线程少于corePoolSize时，直接启动一个线程来执行新来的task；
		// 2、当线程池运行的线程大于或等于corePoolSize时，则新来的task会被放到workQueue中，有空闲线程再出队执行；
		// 3、如果workQueue被放满了，但线程池中运行的线程数少于maximumPoolSize，则创建新线程来执行；
		// 4、如果运行的线程大于maximumPoolSize执行拒绝策略。
		threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
				1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(
						queueCapacity)) {
			
			@Override
			protected void beforeExecute(Thread t, Runnable r) {
				// These hooks run on worker threads, so the set is guarded by its own monitor,
				// which getWorkers() and the reject handler also take.
				synchronized (runningTasks) {
					runningTasks.add(r);
				}
				super.beforeExecute(t, r);
			}

			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				synchronized (runningTasks) {
					runningTasks.remove(r);
				}
				super.afterExecute(r, t);
			}
		};
		threadPool.setRejectedExecutionHandler(new WorkerDumpRejectHandler());
    }

    /**
     * 通过反射取出线程池任务中包装的 VRunnable 的名称
     */
    public static String getName(Runnable runnable) {
        try {
            if (null == runnable) {
                return "*unknown*_futureTask_null";
            }

            // submit() wraps each task; the name is read from the wrapper's callable field and
            // then that object's task field, and any failure, such as a missing field, yields a
            // marker string.
            Field callableF = runnable.getClass().getDeclaredField("callable");
            callableF.setAccessible(true);
            Object callable = callableF.get(runnable);
            if (null == callable) {
                return "*unknown*_runnableAdapter_null";
            } else {
                Field taskF = callable.getClass().getDeclaredField("task");
                taskF.setAccessible(true);
                Object task = taskF.get(callable);
                if (null == task) {
                    return "*unknown*_vRunnable_null";
                } else {
                    if (task instanceof VRunnable) {
                        return ((VRunnable) task).getName();
                    } else {
                        return "*unknown*_vRunnable_notFound";
                    }
                }
            }
        } catch (Exception e) {
            return "*unknown*_getname_exception";
        }
    }

    public static VThreadPool getInstance() {
        // rejectCount is set to 0 only when a new instance is built, including the one built by
        // reset().
        if (instance == null) {
            synchronized (VThreadPool.class) {
                if (instance == null) {
                    instance = new VThreadPool();
                    rejectCount = 0;
                }
            }
        }

        return instance;
    }

    public static void init(int corePoolSize, int maximumPoolSize, int queueCapacity) {
	    VThreadPool.corePoolSize = corePoolSize;
	    VThreadPool.maximumPoolSize = maximumPoolSize;
	    VThreadPool.queueCapacity = queueCapacity;
	    getInstance();
    }
	
	public static synchronized void start(VRunnable runnable) {
		try {
			getInstance().threadPool.submit(runnable);
		} catch (RejectedExecutionException e) {
			rejectCount++;
			VLog.i(TAG, "errorTime:" + rejectCount);

			// Nothing here lowers rejectCount, so the first two rejections each rebuild the pool
			// and every later one is thrown to the caller.
			if (rejectCount > 2) {
				throw e;
			}
			
			// 重置线程池
			final ThreadPoolExecutor oldPool = getInstance().threadPool;
			// shutdown() lets the old pool finish its queued and running tasks while the new pool
			// takes new work.
			oldPool.shutdown();
			getInstance().initThreadPool();
			// 更新VLog的线程池引用
			VLog.setExecutor(getInstance().getThreadPool());
			getInstance().threadPool.submit(runnable);
			
			// 等待旧线程池关闭
			getInstance().threadPool.submit(new VRunnable("Stop oldthreadPool") {
				@Override
				public void vrun() {
					try {
						oldPool.awaitTermination(10, TimeUnit.MINUTES);
					} catch (Exception e) {
						VLog.e(TAG, e);
					}
				}
			});
		}
	}
	
	// 以下为工具函数
	@Deprecated
	public ThreadPoolExecutor getThreadPool() {
		return threadPool;
	}
	
	public HashSet<Runnable> getWorkers() {
		synchronized (runningTasks) {
			// Returns a copy made under the lock, so callers can iterate it while tasks start and
			// finish.
			return new HashSet<>(runningTasks);
		}
	}
	
	class WorkerDumpRejectHandler implements RejectedExecutionHandler {

		/**
		 * 饱和时抛出异常，附带正在执行的任务名称
		 */
		@Override
		public void rejectedExecution(Runnable r,
				ThreadPoolExecutor executor) {
			StringBuilder runningTasksString = new StringBuilder("\n");
			// Errors while listing names are swallowed so that the rejection is still thrown.
			try {
				synchronized (runningTasks) {
					for (Iterator<Runnable> iterator = runningTasks.iterator(); iterator.hasNext();) {
						Runnable runnable = iterator.next();
						runningTasksString.append(VThreadPool.getName(runnable));
						runningTasksString.append("\n");
					}
				}
			} catch (Exception e) {
			}

			throw new RejectedExecutionException(runningTasksString + "Task "
					+ r.toString() + " rejected from "
					+ executor.toString() + ",errorTime:" +rejectCount);
		}
		
	}
	
	/**
	 * Builds a fresh instance with a new pool and rejectCount back at 0.
	 */
	public void reset() {
		ThreadPoolExecutor threadPool = this.threadPool;
		if(threadPool != null && !threadPool.isShutdown()) {
			this.threadPool.shutdown();
		}
		instance = null;
		getInstance();
	}
	
}
