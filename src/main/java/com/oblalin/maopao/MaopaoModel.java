/*
 * Turns one post's JSON object into a model of string and number fields, keeping the raw object
 * too. Each key is read only if present, so a missing key leaves that field at its default, mostly
 * an empty string. Picture and avatar names are joined to path prefixes from Constants to form
 * full image URLs. A JSONException stops parsing at the failing key, leaving every later field at
 * its default.
 */
package com.oblalin.maopao;

import com.oblalin.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MaopaoModel {

	private JSONObject JsonObject;

	private String maopaoId = "";// 获取冒泡id
	private String userId = ""; // 获取发布冒泡的account
	private String maopaoPlace = "";// 获取冒泡地点
	private String maopaoDate = "";// 获取冒泡发布时间
	private String userAccount = ""; // 获取发布冒泡用户的id
	private String userHead = "";// 获取用户头像图片的uri
	private String userNick = "";// 获取用户昵称
	private String userSchool = "";// 获取用户学校
	private String imageFolder = "";
	private String maopaoSchool = "";// 获取冒泡学校
	private String maopaoContent = "";// 获取冒泡内容
	/**
	 * Unlike the other strings this has no default and stays null unless "message_count" is
	 * present.
	 */
	private String message_count;//该变量记录冒泡被评论的数量
	long maopaoPraise = 0;

	/**
	 * Starts true for each new model and is never read from the JSON; MaoPaoDetail flips it on
	 * every praise tap.
	 */
	boolean canPraise = true;

	/**
	 * Stays null when the JSON has no "pictureurl" key, and is an empty list when that key is
	 * blank.
	 */
	List<String> imageUrls;

	public MaopaoModel(JSONObject jsonObject) {
		super();
		setJsonObject(jsonObject);
		try {
			if (jsonObject.has("id")) {
				setMaopaoId(jsonObject.getString("id"));
			}
			if (jsonObject.has("account")) {
				setUserId(jsonObject.getString("account"));
			}
			if (jsonObject.has("launchplace")) {
				setMaopaoPlace(jsonObject.getString("launchplace"));
			}
			if (jsonObject.has("launchtime")) {
				setMaopaoDate(jsonObject.getString("launchtime"));
			}
			if (jsonObject.has("mobileuser_account")) {
				setUserAccount(jsonObject.getString("mobileuser_account"));
			}
			// The avatar URL is built only when both keys exist and the URL list is non-empty, and
			// only the first name after splitting is used: IMAGEPATH_USER + head folder + "/" +
			// first name.
			if (jsonObject.has("mobileuser_head") && jsonObject.has("mobileuser_headurl") && jsonObject.getString("mobileuser_headurl").length() > 0) {
				setUserHead(Constants.IMAGEPATH_USER + jsonObject.getString("mobileuser_head") + "/"
						+ jsonObject.getString("mobileuser_headurl").split(Constants.IMAGE_DIVIDER)[0]);
			}
			if (jsonObject.has("mobileuser_nich")) {
				setUserNick(jsonObject.getString("mobileuser_nich"));
			}
			if (jsonObject.has("mobileuser_school")) {
				setUserSchool(jsonObject.getString("mobileuser_school"));
			}
			// "picture" must be handled before "pictureurl" because the URL loop reads
			// getImageFolder(); without it the folder stays empty and the URLs are bare file
			// names.
			if (jsonObject.has("picture")) {
				setImageFolder(Constants.IMAGEPATH_MAOPAO + jsonObject.getString("picture") + "/");
			}
			if (jsonObject.has("pictureurl")) {
				List<String> tempImageList = new ArrayList<String>();
				// Trimming makes a whitespace-only value give an empty list.
				String string = jsonObject.getString("pictureurl").trim();
				if (string.length() > 0) {
					// 多个图片文件名以 "!@#!!!" 分隔
					String[] strings = string.split(Constants.IMAGE_DIVIDER);
					for (int i = 0; i < strings.length; i++) {
						// Each URL is the folder plus one name, e.g. a folder ending in "x/" and a
						// name "a.jpg" give that folder followed by "a.jpg".
						tempImageList.add(getImageFolder() + strings[i]);
					}
				}
				setImageUrls(tempImageList);
			}
			if (jsonObject.has("praise")) {
				// getLong throws when the value is not numeric, which skips message_count, school
				// and text as well.
				setMaopaoPraise(jsonObject.getLong("praise"));
			}
			if (jsonObject.has("message_count")) {
				setMessage_count(jsonObject.getString("message_count"));
			}
			if (jsonObject.has("school")) {
				setMaopaoSchool(jsonObject.getString("school"));
			}
			if (jsonObject.has("text")) {
				setMaopaoContent(jsonObject.getString("text"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}

	public void setImageUrls(List<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public void setMaopaoContent(String maopaoContent) {
		this.maopaoContent = maopaoContent;
	}

	public void setMaopaoDate(String maopaoDate) {
		this.maopaoDate = maopaoDate;
	}

	public void setMaopaoId(String maopaoId) {
		this.maopaoId = maopaoId;
	}

	public void setMaopaoPlace(String maopaoPlace) {
		this.maopaoPlace = maopaoPlace;
	}

	public void setMaopaoPraise(long maopaoPraise) {
		this.maopaoPraise = maopaoPraise;
	}

	public void setMaopaoSchool(String maopaoSchool) {
		this.maopaoSchool = maopaoSchool;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public void setUserHead(String userHead) {
		this.userHead = userHead;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}

	public void setUserSchool(String userSchool) {
		this.userSchool = userSchool;
	}

	public void setCanPraise(boolean canPraise) {// 设置是否可以praise
		this.canPraise = canPraise;
	}

	public String getImageFolder() {
		return imageFolder;
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	public String getMaopaoContent() {
		return maopaoContent;
	}

	public String getMaopaoDate() {
		return maopaoDate;
	}

	public String getMaopaoId() {
		return maopaoId;
	}

	public String getMaopaoPlace() {
		return maopaoPlace;
	}

	public long getMaopaoPraise() {
		return maopaoPraise;
	}

	public String getMaopaoSchool() {
		return maopaoSchool;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public String getUserHead() {
		return userHead;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserNick() {
		return userNick;
	}

	public String getUserSchool() {
		return userSchool;
	}

	public boolean isCanPraise() {
		return canPraise;
	}

	public String getMessage_count() {// 获取冒泡被评论数量
		return message_count;
	}

	public void setMessage_count(String message_count) {
		this.message_count = message_count;
	}

	public JSONObject getJsonObject() {
		return JsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		JsonObject = jsonObject;
	}

}
