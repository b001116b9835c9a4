/*
 * Holds one comment, or one reply to another user, parsed from a server JSON object, with a getter
 * and a setter for each field. The constructor copies each key only when it is present, so missing
 * keys leave the defaults in place. Most fields default to empty strings; the school and both
 * headurl fields default to null, praise to 0 and canPraise to true. Each head image path joins
 * Constants.IMAGEPATH_USER, the head value and the first entry of the headurl list.
 */
package com.oblalin.dou;

import com.oblalin.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class DouCommentModel {
	
	private String commentId = "";//评论ID
	
	private String commentText = "";//评论文字
	
	private String commentDate = "";//评论日期
	
	private String commentUserid = "";//评论人帐号ID
	
	private String commentUseraccount = "";//评论人帐号
	
	private String commentUserhead = "";//评论人头像
	
	/**
	 * Not filled from JSON; it is set only through its setter.
	 */
	private String commentUser_headurl;
	
	private String commentschool;
	
	private String commentUsernick = "";//评论者昵称
	
	private String replyUserid = "";//被回复人帐号ID
	
	private String replyUseraccount = "";//被回复人帐号
	
	private String replyUserhead = "";//被回复人头像
	
	/**
	 * Like commentUser_headurl, it is set only through its setter.
	 */
	private String replyUser_headurl;
	
	private String replyUsernick = "";//被回复人昵称
	
	private String jokeId = "";//评论笑话ID
	
	long commentPraise = 0;//点赞
	
	/**
	 * Not read from JSON; it starts true for each new model and changes only through setCanPraise.
	 */
	boolean canPraise = true;

	
	
	public DouCommentModel(JSONObject json){
		
		// A single try covers every key, so a JSONException on one key skips all the keys after it
		// and leaves their defaults.
		try {
			if(json.has("id")){
				setCommentId(json.getString("id"));
			}
			if(json.has("account")){
				// The account key fills commentUserid, while leaveuser_account fills the separate
				// commentUseraccount field.
				setCommentUserid(json.getString("account"));
			}
			if(json.has("launchtime")){
				setCommentDate(json.getString("launchtime"));
			}
			if(json.has("leaveuser_account")){
				setCommentUseraccount(json.getString("leaveuser_account"));
			}
			if(json.has("leaveuser_school")){
				setCommentschool(json.getString("leaveuser_school"));
			}
			// A path is built only when both keys exist and headurl is non-empty. Only the first
			// name in headurl is used: with head u1 and headurl a.png, divider, b.png, the path is
			// IMAGEPATH_USER followed by u1/a.png. String.split reads the divider as a regular
			// expression.
			if(json.has("leaveuser_head")&&json.has("leaveuser_headurl")&&json.getString("leaveuser_headurl").length()>0){
				setCommentUserhead(Constants.IMAGEPATH_USER+json.getString("leaveuser_head")+"/"+json.getString("leaveuser_headurl").split(Constants.IMAGE_DIVIDER)[0]);
			}
			if(json.has("leaveuser_nich")){
				setCommentUsernick(json.getString("leaveuser_nich"));
			}
			if(json.has("joke")){
				setJokeId(json.getString("joke"));
			}
			if(json.has("replytoaccount")){
				// replytoaccount fills replyUserid, in the same way account fills commentUserid
				// for the commenter.
				setReplyUserid(json.getString("replytoaccount"));
			}
			if(json.has("replyuser_account")){
				setReplyUseraccount(json.getString("replyuser_account"));
			}
			if(json.has("replyuser_head")&&json.has("replyuser_headurl")&&json.getString("replyuser_headurl").length()>0){
				setReplyUserhead(Constants.IMAGEPATH_USER+json.getString("replyuser_head")+"/"+json.getString("replyuser_headurl").split(Constants.IMAGE_DIVIDER)[0]);
			}
			if(json.has("replyuser_nich")){
				setReplyUsernick(json.getString("replyuser_nich"));
			}
			if(json.has("text")){
				setCommentText(json.getString("text"));
			}
			if(json.has("praise")){
				// If praise cannot be read as a number, the exception is caught below and praise
				// stays 0.
				setCommentPraise(json.getLong("praise"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	public void setCommentUseraccount(String commentUseraccount) {
		this.commentUseraccount = commentUseraccount;
	}

	public String getCommentschool() {
		return commentschool;
	}


	public void setCommentschool(String commentschool) {
		this.commentschool = commentschool;
	}


	public void setCommentUserhead(String commentUserhead) {
		this.commentUserhead = commentUserhead;
	}

	public void setCommentUserid(String commentUserid) {
		this.commentUserid = commentUserid;
	}

	public void setCommentUsernick(String commentUsernick) {
		this.commentUsernick = commentUsernick;
	}

	public void setJokeId(String jokeId) {
		this.jokeId = jokeId;
	}

	public void setCommentPraise(long commentPraise) {
		this.commentPraise = commentPraise;
	}

	public void setReplyUseraccount(String replyUseraccount) {
		this.replyUseraccount = replyUseraccount;
	}

	public void setReplyUserhead(String replyUserhead) {
		this.replyUserhead = replyUserhead;
	}

	public void setReplyUserid(String replyUserid) {
		this.replyUserid = replyUserid;
	}

	public void setReplyUsernick(String replyUsernick) {
		this.replyUsernick = replyUsernick;
	}

	public String getCommentId() {
		return commentId;
	}

	public String getCommentText() {
		return commentText;
	}

	public String getCommentDate() {
		return commentDate;
	}

	public String getCommentUseraccount() {
		return commentUseraccount;
	}

	public String getCommentUserhead() {
		return commentUserhead;
	}

	public String getCommentUserid() {
		return commentUserid;
	}

	public String getCommentUsernick() {
		return commentUsernick;
	}

	public String getJokeId() {
		return jokeId;
	}

	public long getCommentPraise() {
		return commentPraise;
	}

	public String getReplyUseraccount() {
		return replyUseraccount;
	}

	public String getReplyUserhead() {
		return replyUserhead;
	}

	public String getReplyUserid() {
		return replyUserid;
	}

	public String getReplyUsernick() {
		return replyUsernick;
	}


	public void setCommentDate(String commentDate) {
		this.commentDate = commentDate;
	}


	public boolean isCanPraise() {
		return canPraise;
	}


	public void setCanPraise(boolean canPraise) {
		this.canPraise = canPraise;
	}


	public String getCommentUser_headurl() {
		return commentUser_headurl;
	}


	public void setCommentUser_headurl(String commentUser_headurl) {
		this.commentUser_headurl = commentUser_headurl;
	}


	public String getReplyUser_headurl() {
		return replyUser_headurl;
	}


	public void setReplyUser_headurl(String replyUser_headurl) {
		this.replyUser_headurl = replyUser_headurl;
	}


}
