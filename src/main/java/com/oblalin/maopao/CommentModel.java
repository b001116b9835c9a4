/*
 * Builds a comment record from a JSON object, copying each known key into a string field only if
 * the key is present. Keys that are missing leave their field at the empty-string default. A
 * JSONException is caught and printed, so the constructor never throws it and keeps whatever
 * fields it had already filled. The setters let other code change any field after construction.
 */
package com.oblalin.maopao;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentModel {
	private String commentUserid = "";// 评论人id
	private String commentUseraccount = "";// 评论人账号
	private String commentUserhead = "";// 评论人头像
	private String commentUsernick = "";// 评论人昵称

	private String replyUserid = "";// 被回复人id
	private String replyUseraccount = "";// 被回复人账号
	private String replyUserhead = "";// 被回复人头像
	private String replyUsernick = "";// 被回复人昵称
	/**
	 * The constructor never reads this field from JSON; it stays empty unless setCommentId is
	 * called.
	 */
	private String commentId = "";// 评论id
	private String commentText = "";// 评论内容
	private String commentDate = "";// 评论时间
	private String maopaoId = "";

	public CommentModel(JSONObject json) {
		// Keys are read in this fixed order, so an exception on one key leaves it and every later
		// key at their defaults.
		try {
			if (json.has("account")) {
				// The JSON key "account" fills commentUserid, not commentUseraccount, which comes
				// from "leaveuser_account".
				setCommentUserid(json.getString("account"));// 评论人id
			}
			if (json.has("launchtime")) {
				setCommentDate(json.getString("launchtime"));// 评论时间
			}
			if (json.has("leaveuser_account")) {
				setCommentUseraccount(json.getString("leaveuser_account"));// 评论人账号
			}
			if (json.has("leaveuser_head")) {
				setCommentUserhead(json.getString("leaveuser_head"));// 评论人头像
			}
			if (json.has("leaveuser_nich")) {
				setCommentUsernick(json.getString("leaveuser_nich"));// 评论人昵称
			}

			// Comes from the key "maopao" and is stored unchanged as a string.
			if (json.has("maopao")) {
				setMaopaoId(json.getString("maopao"));// 冒泡id
			}

			if (json.has("replytoaccount")) {
				// "replytoaccount" fills replyUserid, while "replyuser_account" fills
				// replyUseraccount below.
				setReplyUserid(json.getString("replytoaccount"));// 被评论人id
			}
			if (json.has("replyuser_account")) {
				setReplyUseraccount(json.getString("replyuser_account"));// 被评论人账号
			}
			if (json.has("replyuser_head")) {
				setReplyUserhead(json.getString("replyuser_head"));// 被评论人头像
			}
			if (json.has("replyuser_nich")) {
				setReplyUsernick(json.getString("replyuser_nich"));// 被评论人昵称
			}
			if (json.has("text")) {
				setCommentText(json.getString("text"));// 评论内容
			}
		} catch (JSONException e) {
			// The error is only printed, so the caller gets a model whose fields may be partly
			// filled and cannot tell that parsing stopped.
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

	public void setCommentUserhead(String commentUserhead) {
		this.commentUserhead = commentUserhead;
	}

	public void setCommentUserid(String commentUserid) {
		this.commentUserid = commentUserid;
	}

	public void setCommentUsernick(String commentUsernick) {
		this.commentUsernick = commentUsernick;
	}

	public void setMaopaoId(String maopaoId) {
		this.maopaoId = maopaoId;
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

	public String getMaopaoId() {
		return maopaoId;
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

	/**
	 * Filled by the constructor from the key "launchtime", kept as the raw string with no date
	 * parsing.
	 */
	public void setCommentDate(String commentDate) {
		this.commentDate = commentDate;
	}

}
