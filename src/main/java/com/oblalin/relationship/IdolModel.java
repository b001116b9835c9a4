/*
 * Builds one followed-user entry from a JSON object and keeps it for the list screen. Every field
 * starts as "" and is only overwritten when its key is present, so each getter returns "" rather
 * than null. The head image is stored as a full path built from two keys.
 */
package com.oblalin.relationship;

import com.oblalin.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class IdolModel {

    /**
     * The "" defaults matter: the list screen tests getIdolHead().length() to choose the default
     * portrait.
     */
    private String id = "";
    private String idolId = "";
    private String idolUsername = "";
    private String idolHead = "";
    private String idolSign = "";
    private String idolVipNumber = "";
    private String idolAccount = "";

    public IdolModel(JSONObject jsonObject) {
        try {
            // The has() checks let a missing key keep its "" default instead of throwing.
            if (jsonObject.has("id")) {
                setId(jsonObject.getString("id"));
            }
            if (jsonObject.has("idolId")) {
                setIdolId(jsonObject.getString("idolId"));
            }
            if (jsonObject.has("idolUsername")) {
                setIdolUsername(jsonObject.getString("idolUsername"));
            }
            if (jsonObject.has("idolHead") && jsonObject.has("idolHeadurl") && jsonObject.getString("idolHeadurl").length() > 0) {
                // Built only when both keys exist and idolHeadurl is non-empty: IMAGEPATH_USER +
                // idolHead + "/" + the first piece of idolHeadurl split on IMAGE_DIVIDER, so
                // idolHead "7" with idolHeadurl "a.jpg" + divider + "b.jpg" gives IMAGEPATH_USER +
                // "7/a.jpg". String.split reads the divider as a regular expression.
                setIdolHead(Constants.IMAGEPATH_USER + jsonObject.getString("idolHead") + "/" + jsonObject.getString("idolHeadurl").split(Constants.IMAGE_DIVIDER)[0]);
            }
            if (jsonObject.has("idolSign")) {
                setIdolSign(jsonObject.getString("idolSign"));
            }
            if (jsonObject.has("idolVipNumber")) {
                setIdolVipNumber(jsonObject.getString("idolVipNumber"));
            }
            if (jsonObject.has("idolaccount")) {
                // Read from the all-lower-case key "idolaccount"; this is the value used to open
                // chats and user centres.
                setIdolAccount(jsonObject.getString("idolaccount"));
            }
        } catch (JSONException e) {
            // One JSONException ends the parse: fields already set stay set, and the rest keep "".
            e.printStackTrace();
        }

    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdolHead(String idolHead) {
        this.idolHead = idolHead;
    }

    public void setIdolId(String idolId) {
        this.idolId = idolId;
    }

    public void setIdolSign(String idolSign) {
        this.idolSign = idolSign;
    }

    public void setIdolUsername(String idolUsername) {
        this.idolUsername = idolUsername;
    }

    public void setIdolVipNumber(String idolVipNumber) {
        this.idolVipNumber = idolVipNumber;
    }

    public void setIdolAccount(String idolAccount) {
        this.idolAccount = idolAccount;
    }

    public String getIdolAccount() {
        return idolAccount;
    }

    public String getId() {
        return id;
    }

    public String getIdolHead() {
        return idolHead;
    }

    public String getIdolId() {
        return idolId;
    }

    public String getIdolSign() {
        return idolSign;
    }

    public String getIdolUsername() {
        return idolUsername;
    }

    public String getIdolVipNumber() {
        return idolVipNumber;
    }
}
