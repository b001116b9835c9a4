/*
 * Builds one advertisement record from a server JSON object. Each field is copied only when its
 * key is present, so absent keys keep the empty-string or zero defaults. The image folder is the
 * ads image path constant plus the `fileadd` value and a trailing slash. Only the first entry of
 * the divided picture list is kept.
 */
package com.oblalin.discover;

import com.oblalin.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsModel {
    private String imageFolder = "";
    private String adsId = "";
    private String adsDetail = "";
    private String imageUrl = "";
    private String adsTitle = "";
    private int adsState = 0;


    public AdsModel(JSONObject jo) {
        try {
            if (jo.has("fileadd")) {
                setImageFolder(Constants.IMAGEPATH_ADS + jo.getString("fileadd") + "/");
            }
            if (jo.has("id")) {
                setAdsId(jo.getString("id"));
            }
            if (jo.has("mdescribe")) {
                setAdsDetail(jo.getString("mdescribe"));
            }
            if (jo.has("pictureurl")) {
                // String.split treats IMAGE_DIVIDER as a regular expression, and only piece 0 is
                // stored. Unlike CarModel, the folder is not prepended here, so imageUrl does not
                // include the prefix held in imageFolder.
                setImageUrl(jo.getString("pictureurl").split(Constants.IMAGE_DIVIDER)[0]);
            }
            if (jo.has("state")) {
                setAdsState(jo.getInt("state"));
            }
            if (jo.has("title")) {
                setAdsTitle(jo.getString("title"));
            }
        } catch (JSONException e) {
            // Keys are read in a fixed order, and the first failure skips the rest. For example, a
            // non-numeric `state` aborts before `title`, leaving adsTitle empty while the earlier
            // fields are already set.
            e.printStackTrace();
        }
    }

    public void setAdsDetail(String adsDetail) {
        this.adsDetail = adsDetail;
    }

    public void setAdsId(String adsId) {
        this.adsId = adsId;
    }

    public void setAdsState(int adsState) {
        this.adsState = adsState;
    }

    public void setAdsTitle(String adsTitle) {
        this.adsTitle = adsTitle;
    }

    public void setImageFolder(String imageFolder) {
        this.imageFolder = imageFolder;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAdsDetail() {
        return adsDetail;
    }

    public String getAdsId() {
        return adsId;
    }

    public int getAdsState() {
        return adsState;
    }

    public String getAdsTitle() {
        return adsTitle;
    }

    public String getImageFolder() {
        return imageFolder;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
