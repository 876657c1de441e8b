/*
 * Holds one user's task state (ids, gold, accumulated login days and two lists of task progress
 * entries) and can be passed between Android components as a Parcelable or stored through Java
 * serialization. The Parcel constructor must read fields in the same order writeToParcel writes
 * them, and each list element is parceled by TaskProgress itself.
 */
package com.bririrex.app.sdk.bz.usermgr.model.task;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class TaskInfo implements Parcelable, Serializable {

	private static final long serialVersionUID = 5898955249002864532L;

	public long id;
	public long userId;
	public int gold;
	public int loginDays;//累计登录天数

	public List<TaskProgress> normalTasks;//可重复的任务
	public List<TaskProgress> uniqueTask;//只能做一次的任务

	public TaskInfo() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: id, userId, normalTasks,
	 * uniqueTask, loginDays, gold.
	 */
	protected TaskInfo(Parcel in) {
		id = in.readLong();
		userId = in.readLong();
		normalTasks = in.createTypedArrayList(TaskProgress.CREATOR);
		uniqueTask = in.createTypedArrayList(TaskProgress.CREATOR);
		loginDays = in.readInt();
		gold = in.readInt();
	}

	public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
		@Override
		public TaskInfo createFromParcel(Parcel in) {
			return new TaskInfo(in);
		}

		@Override
		public TaskInfo[] newArray(int size) {
			return new TaskInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(userId);
		// writeTypedList writes a marker for a null list, and createTypedArrayList then returns
		// null rather than an empty list.
		dest.writeTypedList(normalTasks);
		dest.writeTypedList(uniqueTask);
		dest.writeInt(loginDays);
		dest.writeInt(gold);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TaskInfo info = (TaskInfo) o;

		// Equality depends only on id, so two snapshots of the same record with different gold or
		// task lists are equal.
		return id == info.id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XORing its high half onto its low half, the same
		// result as Long.hashCode.
		int result = (int) (id ^ id >>> 32);
		return result;
	}

	@Override
	public String toString() {
		return "TaskInfo{" + "id=" + id + ", userId=" + userId + ", task='" + normalTasks + '\'' + ", uniqueTask='" +
				uniqueTask + '\'' + ", loginDays=" + loginDays + '}';
	}
}
