/*
 * Builds one fan entry from a row object of the fans reply. Each key that is present is copied
 * into its field through the setter, and missing keys leave "" in place. The head-image path is
 * assembled from two keys plus Constants.IMAGEPATH_USER. A JSONException is printed and ends
 * parsing, so fields after the failing key keep "".
 */
package com.oblalin.relationship;

import com.oblalin.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class FansModel {
    private String fansId = "";
    private String fansUsername = "";
    private String fansHead = "";
    private String fansSign = "";
    private String fansVipNumber = "";
    private String fansAccount = "";

    public FansModel(JSONObject jsonObject) {
        try {
            if (jsonObject.has("accountId")) {
                setFansId(jsonObject.getString("accountId"));
            }
            if (jsonObject.has("accountUsername")) {
                setFansUsername(jsonObject.getString("accountUsername"));
            }
            // Both keys must be present and "accountHeadurl" must be non-empty; otherwise fansHead
            // stays "" and Fans shows the default portrait.
            if (jsonObject.has("accountHead") && jsonObject.has("accountHeadurl")) {
                // Example: accountHead "12" with accountHeadurl "a.jpg", the divider, "b.jpg"
                // gives IMAGEPATH_USER + "12/a.jpg". String.split treats IMAGE_DIVIDER as a
                // regular expression.
                if (jsonObject.getString("accountHeadurl").length() > 0) {
                    // only the first picture name of the separator-joined list is used
                    setFansHead(Constants.IMAGEPATH_USER + jsonObject.getString("accountHead") + "/" + jsonObject.getString("accountHeadurl").split(Constants.IMAGE_DIVIDER)[0]);
                }
            }
            if (jsonObject.has("accountSign")) {
                setFansSign(jsonObject.getString("accountSign"));
            }
            if (jsonObject.has("accountVipNumber")) {
                setFansVipNumber(jsonObject.getString("accountVipNumber"));
            }
            if (jsonObject.has("account")) {
                setFansAccount(jsonObject.getString("account"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setFansHead(String fansHead) {
        this.fansHead = fansHead;
    }

    public void setFansId(String fansId) {
        this.fansId = fansId;
    }

    public void setFansSign(String fansSign) {
        this.fansSign = fansSign;
    }

    public void setFansUsername(String fansUsername) {
        this.fansUsername = fansUsername;
    }

    public void setFansVipNumber(String fansVipNumber) {
        this.fansVipNumber = fansVipNumber;
    }

    public void setFansAccount(String fansAccount) {
        this.fansAccount = fansAccount;
    }

    public String getFansAccount() {
        return fansAccount;
    }

    public String getFansHead() {
        return fansHead;
    }

    public String getFansId() {
        return fansId;
    }

    public String getFansSign() {
        return fansSign;
    }

    public String getFansUsername() {
        return fansUsername;
    }

    public String getFansVipNumber() {
        return fansVipNumber;
    }
}
