/*
 * Stores a parallel task count, 5 unless the constructor sets it; addTask() has an empty body, and
 * cancelTask() returns once obtainTask() gives it null.
 */
package com.bririrex.app.sdk.utils;

import com.bririrex.app.sdk.utils.bean.VTask;

import java.util.List;

public class VTaskMgr {
	
	/**
	 * 同时执行的任务数
	 */
	int parallelNum = 5;
	
	public VTaskMgr() {
		
	}
	
	public VTaskMgr(int parallelNum) {
		this.parallelNum = parallelNum;
	}
	
	public void addTask(VTask vTask) {
		
	}

	public void cancelTask(VTask vTask) {
		VTask vt = obtainTask(Integer.class, List.class);
		if (vt == null) {
			return;
		}
		vt.getParams();
		vt.getResult();
	}
	
	public <Params, Result> VTask<Params, Result> obtainTask(Class<Params> paramsClass, Class<Result> resultClass) {
		return null;
	}
}
