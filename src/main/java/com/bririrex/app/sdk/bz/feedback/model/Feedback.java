/*
 * Holds one user feedback entry with its device, client and reply messages, and sorts entries by
 * date. Messages go into msgList through the add methods, which skip ids already held. update
 * copies another entry onto this one. user and msgList stay out of JSON, and feedbackDate is
 * written at GMT+08:00.
 */
package com.bririrex.app.sdk.bz.feedback.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalClient;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Feedback implements Comparable<Feedback>{

	@JsonIgnore
	public User					user;
	public TerminalDevice	terminalDev;
	public TerminalClient	terminalClient;

	public long					id;
	public String					feedbackDes;
	public String					logName;
	@JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+08:00")
	public Date					feedbackDate;
	public FEEDBACK_STATUS	status	= FEEDBACK_STATUS.open;
	public String				faqLink	= "";		// 相关faq链接
	public int					type	= 0;
	public long					msgCount;
	@JsonIgnore
	public List<FeedbackMsg>	msgList	= new ArrayList<FeedbackMsg>();

	public void add2MsgList(List<FeedbackMsg> src) {
		for(FeedbackMsg msg: src){
			addMsg2MsgList(msg);
		}
	}

	public void addMsg2MsgList(FeedbackMsg msg) {
		boolean isExist = false;
		// Linear scan, so adding m messages to n held ones costs up to n*m id comparisons.
		for(FeedbackMsg localMsg: msgList){
			if(localMsg.id == msg.id){
				isExist = true;
				break;
			}
		}
		if(!isExist) msgList.add(msg);
	}

	@Override
	public int compareTo(Feedback feedback) {
		// Newest first: a later date returns -1. Undated entries sort ahead of dated ones, and two
		// undated entries compare equal.
		if(feedback == null) return -1;
		if(feedbackDate == null) return feedback.feedbackDate == null ? 0 : -1;
		if(feedback.feedbackDate == null) return 1;
		if (feedbackDate.getTime() - feedback.feedbackDate.getTime() > 0) {
			return -1;
	    } else if (feedbackDate.getTime() - feedback.feedbackDate.getTime() == 0) {
	        return 0;
	    } else {
	        return 1;
	    }
	}

	@Override
	public String toString() {
		return "Feedback [user=" + user + ", terminalDev=" + terminalDev + ", terminalClient="
				 + terminalClient + ", feedbackDes=" + feedbackDes + ", feedbackDate="
				 + feedbackDate + ", status=" + status + ", id=" + id + ", faqLink=" + faqLink
				 + ", type=" + type + ", msgCount=" + msgCount
				 + ", msgList=" + msgList + "]";
	}

	/****************************      自定义函数    ****************************/
	/**
	 * 用于更新.
	 * @param src
	 */
	public void update(Feedback src) {
		// id, logName, feedbackDate and type are not copied, so this entry keeps its own identity
		// and date.
		if(src == null) return;
		user = src.user;
		terminalDev = src.terminalDev;
		terminalClient = src.terminalClient;
		feedbackDes = src.feedbackDes;
		status = src.status;
		faqLink = src.faqLink;
		msgCount =src.msgCount;
		msgList = src.msgList;
	}
	/**
	 *  反馈状态
	 */
	public enum FEEDBACK_STATUS {
		open, refuse, planded, close
	}

}
