/*
 * Stores how far one task, identified by code, has progressed, along with its start and end times.
 * Both the Parcel constructor and writeToParcel use the fixed order progress, code, startTime,
 * endTime.
 */
package com.bririrex.app.sdk.bz.usermgr.model.task;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TaskProgress implements Parcelable, Serializable {

	private static final long serialVersionUID = 4067505504793517439L;
	public int progress;//任务进度
	public int code;//任务ID
	/** 任务开始时间 */
	public long startTime;
	/** 任务结束时间 */
	public long endTime;

	public TaskProgress() {
	}

	protected TaskProgress(Parcel in) {
		progress = in.readInt();
		code = in.readInt();
		startTime = in.readLong();
		endTime = in.readLong();
	}

	public static final Creator<TaskProgress> CREATOR = new Creator<TaskProgress>() {
		@Override
		public TaskProgress createFromParcel(Parcel in) {
			return new TaskProgress(in);
		}

		@Override
		public TaskProgress[] newArray(int size) {
			return new TaskProgress[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TaskProgress that = (TaskProgress) o;

		// Only progress and code take part in equality, so entries that differ only in startTime
		// or endTime are equal and hash alike.
		if (progress != that.progress)
			return false;
		return code == that.code;
	}

	@Override
	public int hashCode() {
		// Combines progress and code with the usual multiplier 31, which keeps the hash in line
		// with the two fields equals compares.
		int result = progress;
		result = 31 * result + code;
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(progress);
		dest.writeInt(code);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
	}
}
