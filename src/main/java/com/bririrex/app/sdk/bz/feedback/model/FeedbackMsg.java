/*
 * Holds one reply in a feedback thread. feedbackId points to the parent entry, and id is the key
 * Feedback uses to drop duplicates.
 */
package com.bririrex.app.sdk.bz.feedback.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

public class FeedbackMsg implements Comparable<FeedbackMsg>{

	public long	feedbackId;
	public long	id;

	public User	user;
	public User	replyToUser;

	public String	msg;
	public long		commitDate;
	public boolean	isNew	= true;

	@Override
	public int compareTo(FeedbackMsg msg) {
		if(msg == null) return -1;
		// Newest first: a later commitDate returns -1, as does a null argument.
		if (commitDate - msg.commitDate > 0) {
			return -1;
	    } else if (commitDate - msg.commitDate == 0) {
	        return 0;
	    } else {
	        return 1;
	    }
	}

	@Override
	public String toString() {
		return "feedbackId:"+ feedbackId+",id="+id+",msg="+msg;
	}
	
}
