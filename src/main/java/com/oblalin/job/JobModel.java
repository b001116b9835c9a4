/*
 * Holds one job posting built from a server JSON object. It maps "id", "mdescribe", "title",
 * "type" and "updatetime" onto its fields and keeps the source object, so the list can store it as
 * JSON again.
 */
package com.oblalin.job;

import org.json.JSONException;
import org.json.JSONObject;

public class JobModel {

	/**
	 * Every string field starts as "", so a key absent from the JSON leaves an empty string rather
	 * than null.
	 */
	private String jobId = "";
	private String jobDetail = "";
	private String jobTitle = "";
	private String jobType = "";
	private String jobDate = "";
	private JSONObject JsonObject;

	/**
	 * The source object is stored before any parsing. Each key is read only if present, so a
	 * partial object still builds a model.
	 */
	public JobModel(JSONObject jsonObject) throws JSONException {
		setJsonObject(jsonObject);
		if (jsonObject.has("id")) {
			setJobId(jsonObject.getString("id"));
		}
		if (jsonObject.has("mdescribe")) {
			setJobDetail(jsonObject.getString("mdescribe"));
		}
		if (jsonObject.has("title")) {
			setJobTitle(jsonObject.getString("title"));
		}
		if (jsonObject.has("type")) {
			setJobType(jsonObject.getString("type"));
		}
		if (jsonObject.has("updatetime")) {
			setJobDate(jsonObject.getString("updatetime"));
		}
	}

	public void setJobDate(String jobDate) {
		this.jobDate = jobDate;
	}

	public void setJobDetail(String jobDetail) {
		this.jobDetail = jobDetail;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getJobDate() {
		return jobDate;
	}

	public String getJobDetail() {
		return jobDetail;
	}

	public String getJobId() {
		return jobId;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public String getJobType() {
		return jobType;
	}

	/**
	 * Returns the object passed to the constructor, which the list writes to preferences with
	 * toString.
	 */
	public JSONObject getJsonObject() {
		return JsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		JsonObject = jsonObject;
	}

}
