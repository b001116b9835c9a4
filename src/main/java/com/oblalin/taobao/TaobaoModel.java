/*
 * Builds a listing record from one server JSON object, copying each known key into a field only
 * when that key is present, so absent keys leave the empty-string or zero defaults. Image urls are
 * built by joining Constants.IMAGEPATH_TAOBAO, the filladd folder and each name in pictureurl; the
 * seller head url is built the same way from IMAGEPATH_USER but keeps only the first name. A
 * JSONException stops parsing at the key that failed: fields read before it keep their values and
 * the rest keep their defaults. The raw object is stored first and is available through
 * getJsonObject.
 */
package com.oblalin.taobao;

import com.oblalin.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaobaoModel {

	private String taobaoId = "";
	private String userAccount = "";
	private String imageFolder = "";
	private String taobaoDetail = "";
	private String userPhone = "";
	private String userQQ = "";
	private String userSchool = "";
	private String taobaoTitle = "";
	private String taobaoUpdateTime = "";
	/**
	 * Filled from the account key, while userAccount comes from the separate useraccount key.
	 */
	private String userId = "";
	private String userName = "";
	/**
	 * Stays empty when the JSON lacks vipNumber; the detail screen compares this value with 非会员.
	 */
	private String userVipNumber = "";
	private String userHead = "";
	/**
	 * Filled from the same state key as taobaoState.
	 */
	private int state;
	private JSONObject JsonObject;
	/**
	 * Null when the JSON has no pictureurl key; an empty or blank pictureurl gives an empty list.
	 */
	List<String> imageUrls;
	int taobaoState = 0;

	public TaobaoModel(JSONObject jsonObject) {
		setJsonObject(jsonObject);
		try {
			if (jsonObject.has("account")) {
				setUserId(jsonObject.getString("account"));
			}
			// Must be read before pictureurl, because each image url is prefixed with
			// getImageFolder().
			if (jsonObject.has("filladd")) {
				setImageFolder(Constants.IMAGEPATH_TAOBAO
						+ jsonObject.getString("filladd") + "/");
			}
			if (jsonObject.has("id")) {
				setTaobaoId(jsonObject.getString("id"));
			}
			if (jsonObject.has("mdescribe")) {
				setTaobaoDetail(jsonObject.getString("mdescribe"));
			}
			if (jsonObject.has("phone")) {
				setUserPhone(jsonObject.getString("phone"));
			}
			if (jsonObject.has("pictureurl")) {
				List<String> tempImageList = new ArrayList<>();
				// Trimmed first so that a blank value yields no urls, rather than one entry made
				// of the folder plus spaces.
				String pictureUrl = jsonObject.getString("pictureurl").trim();
				if (pictureUrl.length() > 0) {
					// split treats the divider as a regular expression and drops trailing empty
					// pieces; for example, filladd abc with names 1.jpg and 2.jpg gives
					// IMAGEPATH_TAOBAO plus abc/1.jpg and abc/2.jpg.
					String[] pictureUrlArray = pictureUrl.split(Constants.IMAGE_DIVIDER);
					for (int i = 0; i < pictureUrlArray.length; i++) {
						tempImageList.add(getImageFolder() + pictureUrlArray[i]);
					}
				}
				setImageUrls(tempImageList);
			}
			if (jsonObject.has("qq")) {
				setUserQQ(jsonObject.getString("qq"));
			}
			if (jsonObject.has("school")) {
				setUserSchool(jsonObject.getString("school"));
			}
			if (jsonObject.has("state")) {
				setTaobaoState(jsonObject.getInt("state"));
			}
			if (jsonObject.has("title")) {
				setTaobaoTitle(jsonObject.getString("title"));
			}
			if (jsonObject.has("updatetime")) {
				setTaobaoUpdateTime(jsonObject.getString("updatetime"));
			}
			if (jsonObject.has("useraccount")) {
				setUserAccount(jsonObject.getString("useraccount"));
			}
			if (jsonObject.has("username")) {
				setUserName(jsonObject.getString("username"));
			}
			if (jsonObject.has("vipNumber")) {
				setUserVipNumber(jsonObject.getString("vipNumber"));
			}
			if(jsonObject.has("state")){
				// The state key is read a second time here, into state instead of taobaoState.
				setState(jsonObject.getInt("state"));
			}
			// All three conditions must hold; otherwise userHead stays empty and the detail screen
			// shows the default portrait.
			if (jsonObject.has("userHead")
					&& jsonObject.has("userHeadurl")
					&& jsonObject.getString("userHeadurl").length() > 0) {
				// Only the first name in userHeadurl is used; for example, folder u1 with a.jpg
				// and b.jpg gives IMAGEPATH_USER plus u1/a.jpg.
				setUserHead(Constants.IMAGEPATH_USER
						+ jsonObject.getString("userHead") + "/"
						+ jsonObject.getString("userHeadurl").split(Constants.IMAGE_DIVIDER)[0]);
			}
		} catch (JSONException e) {
			// A value that cannot be read as requested, such as a non-numeric state, lands here
			// and leaves every later key unread.
			e.printStackTrace();
		}
	}
	
	public void setUserHead(String userHead) {
		this.userHead = userHead;
	}

	public String getUserHead() {
		return userHead;
	}

	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}

	/**
	 * The list is stored as given, without copying, and the detail screen's adapters read this
	 * same list.
	 */
	public void setImageUrls(List<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public void setTaobaoDetail(String taobaoDetail) {
		this.taobaoDetail = taobaoDetail;
	}

	public void setTaobaoId(String taobaoId) {
		this.taobaoId = taobaoId;
	}

	public void setTaobaoState(int taobaoState) {
		this.taobaoState = taobaoState;
	}

	public void setTaobaoTitle(String taobaoTitle) {
		this.taobaoTitle = taobaoTitle;
	}

	public void setTaobaoUpdateTime(String taobaoUpdateTime) {
		this.taobaoUpdateTime = taobaoUpdateTime;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public void setUserQQ(String userQQ) {
		this.userQQ = userQQ;
	}

	public void setUserSchool(String userSchool) {
		this.userSchool = userSchool;
	}

	public void setUserVipNumber(String userVipNumber) {
		this.userVipNumber = userVipNumber;
	}

	public String getImageFolder() {
		return imageFolder;
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	public String getTaobaoDetail() {
		return taobaoDetail;
	}

	public String getTaobaoId() {
		return taobaoId;
	}

	public int getTaobaoState() {
		return taobaoState;
	}

	public String getTaobaoTitle() {
		return taobaoTitle;
	}

	public String getTaobaoUpdateTime() {
		return taobaoUpdateTime;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public String getUserQQ() {
		return userQQ;
	}

	public String getUserSchool() {
		return userSchool;
	}

	public String getUserVipNumber() {
		return userVipNumber;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public JSONObject getJsonObject() {
		return JsonObject;
	}

	/**
	 * Called first in the constructor, so the raw object is kept even if parsing stops partway
	 * through.
	 */
	public void setJsonObject(JSONObject jsonObject) {
		JsonObject = jsonObject;
	}
}
