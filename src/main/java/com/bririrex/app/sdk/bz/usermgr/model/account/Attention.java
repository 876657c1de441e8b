/*
 * Describes one follow relation to another user: that user's id, profile fields and the time the
 * relation was recorded. Two objects are equal exactly when their ids match, while the natural
 * ordering puts the latest attentionTime first, so a sorted list shows the newest follows at the
 * top. Instances come from a User, from an id alone, from JSON, or from a Parcel.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class Attention implements Parcelable, Serializable, Comparable<Attention> {
	private static final long serialVersionUID = -4473658908102766552L;
	public static final int ATTENTION_TYPE_NULL = 0;
	public static final int ATTENTION_TYPE_FOLLOW_OR_FANS = 1;
	public static final int ATTENTION_TYPE_ALL = 2;

	public long id;
	/**
	 * 关注关系类型，0 user1未关注user2 ,1 user1关注user2 ,2:相互关注 user1是user2粉丝 user2是user1关注
	 */
	public int attentionType = ATTENTION_TYPE_NULL;
	public String des;
	public int sex = 0;
	@JsonProperty(value = "designation")
	public List<Designation> designation;
	public String coverPath;
	@JsonProperty(value = "name")
	public String nickName;

	public long attentionTime;

	public Attention() {

	}
	
	/**
	 * Stamps the current time so a newly created relation sorts ahead of older ones.
	 */
	public Attention(long id) {
		this.id = id;
		this.attentionTime = System.currentTimeMillis();
	}

	/**
	 * Copies the profile fields from a User; with null it keeps the defaults but still stamps
	 * attentionTime with the current time.
	 */
	public Attention(User info) {
		if (info != null) {
			this.id = info.id;
			this.attentionType = info.attentionType;
			this.des = info.des;
			this.sex = info.sex;
			this.designation = info.designation;
			this.coverPath = info.coverPath;
			this.nickName = info.nickName;
		}
		this.attentionTime = System.currentTimeMillis();
	}

	/**
	 * Gives an empty string instead of null so callers can display the name directly.
	 */
	public String showNickName() {
		return nickName == null ? "" : nickName;
	}

	/**
	 * Returns the highest type among the designations, or -1 when the list is null or empty; for
	 * types 2 and 5 it returns 5. JsonIgnore keeps this getter out of JSON output.
	 */
	@JsonIgnore
    public int getShowDesignationType() {
        int type = -1;
        if(designation!=null) {
            for(Designation d : designation) {
                if(d.type>type) {
                    type = d.type;
                }
            }
        }
        return type;
    }

	/**
	 * Folds the 64-bit id into an int the same way Long.hashCode does, consistent with equals,
	 * which compares only id.
	 */
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Attention that = (Attention) o;

		if (id != that.id) return false;

		return true;
	}

	/**
	 * Orders by attentionTime descending. If this object is at 2000 and the other at 1000, val is
	 * 1000, so it returns -1 and this object sorts first.
	 */
	@Override
	public int compareTo(Attention another) {
		long val = this.attentionTime - another.attentionTime;
		if (val > 0) {
			return -1;
		} else if (val < 0) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public String toString() {
		return "Attention{" +
				"id=" + id +
				", attentionType=" + attentionType +
				", des='" + des + '\'' +
				", sex=" + sex +
				", designation=" + designation +
				", coverPath='" + coverPath + '\'' +
				", nickName='" + nickName + '\'' +
				", attentionTime=" + attentionTime +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor: id, attentionType, des, designation,
		// coverPath, attentionTime, nickName, sex.
		dest.writeLong(id);
		dest.writeInt(attentionType);
		dest.writeString(des);
		dest.writeList(designation);
		dest.writeString(coverPath);
		dest.writeLong(attentionTime);
		dest.writeString(nickName);
		dest.writeInt(sex);
	}

	/**
	 * Reads fields in the order listed in writeToParcel; designation comes back as an ArrayList
	 * loaded through Designation's class loader.
	 */
	protected Attention(Parcel in) {
		id = in.readLong();
		attentionType = in.readInt();
		des = in.readString();
		designation = in.readArrayList(Designation.class.getClassLoader());
		coverPath = in.readString();
		attentionTime = in.readLong();
		nickName = in.readString();
		sex = in.readInt();
	}

	public static final Creator<Attention> CREATOR = new Creator<Attention>() {
		@Override
		public Attention createFromParcel(Parcel in) {
			return new Attention(in);
		}

		@Override
		public Attention[] newArray(int size) {
			return new Attention[size];
		}
	};
}
