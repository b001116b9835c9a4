/*
 * Builds one store's fields from a JSON row. It keeps the raw object so VipStore can write it back
 * out with toString. Each key is optional, and a missing key leaves its default of "" or 0. All
 * keys are read in a fixed order inside one try block, so a JSONException stops parsing and every
 * later key keeps its default. Image URLs are the folder from "fileadd" joined with each name in
 * "pictureurl".
 */
package com.oblalin.card;

import com.oblalin.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VipStoreModel {
    /**
     * The row exactly as received. getJsonObject returns this same reference.
     */
    private JSONObject JsonObject;

    /**
     * Constants.IMAGEPATH_STORE plus the "fileadd" value plus "/". It stays "" without "fileadd",
     * so the image URLs are then bare file names.
     */
    private String imageFolder = "";
    /**
     * Stays empty when the object has no "pictureurl" key or an empty or blank value.
     */
    private List<String> imageUrls = new ArrayList<String>();
    private String storeId = "";
    private String storeDetail = "";
    private String storeName = "";
    private String storeType = "";
    private int storeSate = 0;

    public VipStoreModel(JSONObject object) {
        setJsonObject(object);
        try {
            if (object.has("fileadd")) {
                // The folder must be set before "pictureurl" is read, because each URL gets this
                // prefix at the moment it is built.
                setImageFolder(Constants.IMAGEPATH_STORE + object.getString("fileadd") + "/");
            }
            if (object.has("id")) {
                setStoreId(object.getString("id"));
            }
            if (object.has("mdescribe")) {
                setStoreDetail(object.getString("mdescribe"));
            }
            if (object.has("name")) {
                setStoreName(object.getString("name"));
            }
            if (object.has("type")) {
                setStoreType(object.getString("type"));
            }
            // getInt throws on a non-numeric value. The catch then skips "pictureurl", and
            // imageUrls stays empty.
            if (object.has("state")) {
                setStoreSate(object.getInt("state"));
            }
            if (object.has("pictureurl")) {
                List<String> tempImageList = new ArrayList<String>();
                // Surrounding whitespace is trimmed first, so a blank value gives an empty list
                // and no URL made of the folder alone.
                String string = object.getString("pictureurl").trim();
                if (string.length() > 0) {
                    // picture file names are joined with a custom separator
                    String[] strings = string.split(Constants.IMAGE_DIVIDER);
                    for (int i = 0; i < strings.length; i++) {
                        // Each piece gets the folder prefix. Two names give getImageFolder() plus
                        // the first name, then getImageFolder() plus the second.
                        tempImageList.add(getImageFolder() + strings[i]);
                    }
                }

                // Replaces the default list even when the result is empty, so getImageUrls never
                // returns null.
                setImageUrls(tempImageList);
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

    public void setStoreDetail(String storeDetail) {
        this.storeDetail = storeDetail;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setStoreSate(int storeSate) {
        this.storeSate = storeSate;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getImageFolder() {
        return imageFolder;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public String getStoreDetail() {
        return storeDetail;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public int getStoreSate() {
        return storeSate;
    }

    public String getStoreType() {
        return storeType;
    }

    public JSONObject getJsonObject() {
        return JsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        JsonObject = jsonObject;
    }
}
