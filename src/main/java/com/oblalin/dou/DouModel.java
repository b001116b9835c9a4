/*
 * Parses one JSON record into fields read through getters and setters. The constructor keeps the
 * source object and reads each key only when it is present. It turns relative picture and video
 * paths into absolute URLs using prefixes from Constants. All keys are read in a fixed order
 * inside one try block, so a JSONException on one key leaves every later field at its default
 * while earlier ones stay set.
 */
package com.oblalin.dou;

import com.oblalin.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DouModel {

	private String douId = "";

	private String imageFolder = "";
	private String videoimageUrl = "";
	private String douText = "";

	private String douTitle = "";
	private String douDate = "";
	private String videoUrl = "";

	private String douHtml = "";
	private String videoText = "";

	private String message_count = "";

	private int douState = 0;

	/**
	 * Null until pictureurl yields a usable segment; an empty parse is also stored as null, never
	 * as an empty list.
	 */
	List<String> pictureUrls = null;
	/**
	 * Set true only when videoadd already starts with http.
	 */
	Boolean isOnline = false;

	private JSONObject JsonObject;

	public DouModel(JSONObject object) {
		setJsonObject(object);
		try {
			if (object.has("id")) {
				setDouId(object.getString("id"));
			}
			if (object.has("message_count")) {
				setMessage_count(object.getString("message_count"));
			}
			if (object.has("videotext")) {

				setVideoText(object.getString("videotext"));
			}

			// Segments of four characters or fewer are dropped. Longer ones starting with http are
			// kept as they are, and the rest get HOST_ROOT in front. For example, segments a.jpg
			// and b.p give one URL, HOST_ROOT + a.jpg.
			if (object.has("pictureurl")) {
				List<String> tempImageList = new ArrayList<String>();
				String string = object.getString("pictureurl").trim();
				if (string.length() > 0) {
					String[] strings = string.split(Constants.IMAGE_DIVIDER);
					for (int i = 0; i < strings.length; i++) {

						if (strings[i].length() > 4) {
							if (strings[i].substring(0, 4).equals("http")) {
								tempImageList.add(strings[i]);
							} else {
								tempImageList.add(Constants.HOST_ROOT
										+ strings[i]);
							}
						}
					}
				}

				if (tempImageList.size() > 0) {
					setPictureUrls(tempImageList);
				} else {
					setPictureUrls(null);
				}

			}

			if (object.has("state")) {
				// A non-numeric state makes getInt throw, so text, title, date and both video keys
				// are skipped.
				setDouState(object.getInt("state"));
			}
			if (object.has("text")) {
				setDouText(object.getString("text"));
			}
			if (object.has("title")) {
				setDouTitle(object.getString("title"));
			}
			if (object.has("uploaddate")) {
				setDouDate(object.getString("uploaddate"));
			}
			// Four characters or fewer counts as no video: videoUrl becomes null and isOnline
			// keeps its prior value.
			if (object.has("videoadd")) {
				if (!(object.getString("videoadd") == null)
						&& !object.getString("videoadd").equals("")
						&& (object.getString("videoadd").length() > 4)) {
					// The test is case-sensitive, and https also matches; relative video paths use
					// HOST, not the HOST_ROOT used for pictures.
					if (object.getString("videoadd").substring(0, 4)
							.equals("http")) {
						setIsOnline(true);
						setVideoUrl(object.getString("videoadd"));
					} else {
						setIsOnline(false);
						setVideoUrl(Constants.HOST
								+ object.getString("videoadd"));
					}
				} else {
					setVideoUrl(null);
				}

			}

			if (object.has("videoim_url")) {

				if (!(object.getString("videoim_url") == null)
						&& !object.getString("videoim_url").equals("")) {
					// Joins IMAGEPATH_DOU, the videoimadd folder and only the first IMAGE_DIVIDER
					// segment of videoim_url. videoimadd has no has() check, so if it is absent
					// getString throws and the thumbnail keeps its earlier value.
					setVideoimageUrl(Constants.IMAGEPATH_DOU
							+ object.getString("videoimadd")
							+ "/"
							+ object.getString("videoim_url").split(
									Constants.IMAGE_DIVIDER)[0]);
				} else {

					setVideoimageUrl("");
				}
			}

		} catch (JSONException e) {
			// Errors are only logged; the model stays usable with the fields set before the
			// failure.
			e.printStackTrace();
		}
	}

	public void setDouDate(String douDate) {
		this.douDate = douDate;
	}

	public void setDouId(String douId) {
		this.douId = douId;
	}

	public void setDouState(int douState) {
		this.douState = douState;
	}

	public void setDouText(String douText) {
		this.douText = douText;
	}

	public void setDouTitle(String douTitle) {
		this.douTitle = douTitle;
	}

	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getDouDate() {
		return douDate;
	}

	public String getDouId() {
		return douId;
	}

	public int getDouState() {
		return douState;
	}

	public String getDouText() {
		return douText;
	}

	public String getDouTitle() {
		return douTitle;
	}

	public String getImageFolder() {
		return imageFolder;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getDouHtml() {
		return douHtml;
	}

	public void setDouHtml(String douHtml) {
		this.douHtml = douHtml;
	}

	public String getVideoText() {
		return videoText;
	}

	public void setVideoText(String videoText) {
		this.videoText = videoText;
	}

	public List<String> getPictureUrls() {
		return pictureUrls;
	}

	public void setPictureUrls(List<String> pictureUrls) {
		this.pictureUrls = pictureUrls;
	}

	public String getVideoimageUrl() {
		return videoimageUrl;
	}

	public void setVideoimageUrl(String videoimageUrl) {
		this.videoimageUrl = videoimageUrl;
	}

	public String getMessage_count() {
		return message_count;
	}

	public void setMessage_count(String message_count) {
		this.message_count = message_count;
	}

	public Boolean getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(Boolean isOnline) {
		this.isOnline = isOnline;
	}

	public JSONObject getJsonObject() {
		return JsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		JsonObject = jsonObject;
	}

}
