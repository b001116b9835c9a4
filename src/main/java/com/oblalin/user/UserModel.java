/*
 * Holds a user's profile as strings and keeps one shared instance for the app. The JSON
 * constructor copies each known key when present and leaves the rest at "", also keeping the raw
 * object. init reads cached JSON under "user_info" from the private "preferences_user" store,
 * replaces the shared instance with a model parsed from it, and starts RefreshToken. RefreshToken
 * posts the shared model's account, name and image URL to the token endpoint and only prints the
 * reply. Because init assigns a new object to the shared field, callers should fetch getInstance()
 * again after calling it.
 */
package com.oblalin.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.oblalin.Constants;
import com.oblalin.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户类
 * */
public class UserModel {
	private SharedPreferences userPreferences;
	private JSONObject JsonObject;
	/**
	 * Shared instance returned by getInstance and replaced by init when cached user JSON exists.
	 */
	private static UserModel userModel;
	private String userAccount = "";
	private String userAffective = "";
	private String userHometown = "";
	private String userId = "";
	private String userLifeArea = "";
	private String userPassword = "";
	private String userRegdate = "";
	private String userSchool = "";
	private String userSex = "";
	private String userSign = "";
	private String userToken = "";
	private String userName = "";
	private String userVipNumber = "";
	private String schoolEnterDate = "";
	private String imageFolder = "";
	private String imageUrl = "";

	/**
	 * Set only in init, on the object init is called on; RefreshToken, an inner class of that
	 * object, uses it for its request.
	 */
	NetUtil netUtil;

	public UserModel() {

	}

	/**
	 * getString throwing JSONException stops parsing, so keys after it stay "" while earlier ones
	 * remain set.
	 */
	public UserModel(JSONObject userJsonObject) {
		setJsonObject(userJsonObject);
		try {
			if (userJsonObject.has("account")) {
				setUserAccount(userJsonObject.getString("account"));
			}
			if (userJsonObject.has("affective")) {
				setUserAffective(userJsonObject.getString("affective"));
			}
			if (userJsonObject.has("enterdate")) {
				setSchoolEnterDate(userJsonObject.getString("enterdate"));
			}
			if (userJsonObject.has("hometown")) {
				setUserHometown(userJsonObject.getString("hometown"));
			}
			if (userJsonObject.has("id")) {
				setUserId(userJsonObject.getString("id"));
			}
			if (userJsonObject.has("lifearea")) {
				setUserLifeArea(userJsonObject.getString("lifearea"));
			}
			if (userJsonObject.has("password")) {
				setUserPassword(userJsonObject.getString("password"));
			}
			if (userJsonObject.has("regdate")) {
				setUserRegdate(userJsonObject.getString("regdate"));
			}
			if (userJsonObject.has("school")) {
				setUserSchool(userJsonObject.getString("school"));
			}
			if (userJsonObject.has("sex")) {
				setUserSex(userJsonObject.getString("sex"));
			}
			if (userJsonObject.has("sign")) {
				setUserSign(userJsonObject.getString("sign"));
			}
			if (userJsonObject.has("token")) {
				setUserToken(userJsonObject.getString("token"));
			}
			if (userJsonObject.has("username")) {
				setUserName(userJsonObject.getString("username"));
			}
			if (userJsonObject.has("vipNumber")) {
				setUserVipNumber(userJsonObject.getString("vipNumber"));
			}

			if (userJsonObject.has("head")) {
				setImageFolder(userJsonObject.getString("head"));
			}
			if (userJsonObject.has("pictureurl")) {
				// Only the first entry is kept: the string is split with the divider as a regular
				// expression, so "p1.jpg" + divider + "p2.jpg" stores "p1.jpg".
				setImageUrl(userJsonObject.getString("pictureurl").split(Constants.IMAGE_DIVIDER)[0]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lazy and unsynchronized; before init loads cached data, it returns an empty model with every
	 * field "".
	 */
	public static UserModel getInstance() {
		if (userModel == null) {
			userModel = new UserModel();
		}
		return userModel;
	}

	public void init(Context context) {
		userPreferences = context.getSharedPreferences(
				"preferences_user", Context.MODE_PRIVATE);
		String userJson = userPreferences.getString(
				"user_info", "");
		// With no cached user, nothing is parsed, netUtil stays unset and no token refresh starts.
		if (userJson.length() > 0) {
			try {
				netUtil=new NetUtil(context);
				JSONObject userJsonObject = new JSONObject(userJson);
				userModel = new UserModel(userJsonObject);
				// netUtil is assigned above first because the task reads it in doInBackground.
				new RefreshToken().execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setSchoolEnterDate(String schoolEnterDate) {
		this.schoolEnterDate = schoolEnterDate;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public void setUserAffective(String userAffective) {
		this.userAffective = userAffective;
	}

	public void setUserHometown(String userHometown) {
		this.userHometown = userHometown;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserLifeArea(String userLifeArea) {
		this.userLifeArea = userLifeArea;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public void setUserRegdate(String userRegdate) {
		this.userRegdate = userRegdate;
	}

	public void setUserSchool(String userSchool) {
		this.userSchool = userSchool;
	}

	public void setUserSex(String userSex) {
		this.userSex = userSex;
	}

	public void setUserSign(String userSign) {
		this.userSign = userSign;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public void setUserVipNumber(String userVipNumber) {
		this.userVipNumber = userVipNumber;
	}

	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSchoolEnterDate() {
		return schoolEnterDate;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public String getUserAffective() {
		return userAffective;
	}

	public String getUserHometown() {
		return userHometown;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserLifeArea() {
		return userLifeArea;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public String getUserRegdate() {
		return userRegdate;
	}

	public String getUserSchool() {
		return userSchool;
	}

	public String getUserSex() {
		return userSex;
	}

	public String getUserSign() {
		return userSign;
	}

	public String getUserToken() {
		return userToken;
	}

	public String getUserVipNumber() {
		return userVipNumber;
	}

	public String getImageFolder() {
		return imageFolder;
	}

	public String getImageUrl() {
		// Builds the full address only when a file name exists: folder "abc" and file "p1.jpg"
		// give Constants.IMAGEPATH_USER + "abc/p1.jpg", while no file name returns "".
		return (imageUrl.length() > 0 ? Constants.IMAGEPATH_USER + getImageFolder() + "/" + imageUrl : imageUrl);
	}

	public JSONObject getJsonObject() {
		return JsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		JsonObject = jsonObject;
	}

	class RefreshToken extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> list=new ArrayList<NameValuePair>();
			// Reads the shared userModel, not the outer object, so it sends the model init just
			// created.
			list.add(new BasicNameValuePair("userId",userModel.getUserAccount()));
			list.add(new BasicNameValuePair("name",userModel.getUserName()));
			list.add(new BasicNameValuePair("portraitUri",userModel.getImageUrl()));
			return netUtil.requestData(Constants.URL_TOKEN_REFRESH, list);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			System.out.println(result);
		}
	}
}
