/*
 * Holds one order parsed from a JSON object. The constructor keeps the object itself, then copies
 * each key it finds into a field through that field's setter. Keys that are absent leave the field
 * at its empty-string or zero default. The integer state doubles as an index into a fixed label
 * array, which getOrderStateString uses to give display text. Setters exist for every field, so
 * values can also be changed after parsing.
 */
package com.oblalin.order;

import org.json.JSONException;
import org.json.JSONObject;

public class UserOrderModel {

    /**
     * The JSON object passed to the constructor, kept as given and returned by getJsonObject;
     * setJsonObject replaces it without re-reading any field.
     */
    private JSONObject JsonObject;

    /**
     * String fields start as "" so a getter returns an empty string, not null, when the matching
     * key was absent.
     */
    private String userAccount = "";
    private String orderChargeId = "";
    private String orderContact = "";
    private String orderAddress = "";
    private String orderPhone = "";
    private String goodId = "";
    private String goodName = "";
    private String orderId = "";
    private String userId = "";
    private String orderMoney = "";
    private String orderNumber = "";
    private String orderTime = "";
    private String userName = "";
    private String userVipNumber = "";

    /**
     * Ints start at 0, so an order without a "state" key reports the first label of orderStates.
     */
    private int goodAmount = 0;
    private int orderState = 0;

    /**
     * Position in this array is the state code: getOrderStateString reads orderStates[orderState],
     * so only codes 0 through 4 have a label.
     */
    String[] orderStates = {"未配送", "正在退款", "已退款", "已配送", "已完成订单"};

    public UserOrderModel(JSONObject jsonObject) {

        // Stored before parsing so the raw object is kept even when a key below fails to parse.
        setJsonObject(jsonObject);

        // Keys are read in this order inside one try. A JSONException, such as a non-numeric
        // "amount", stops at that key: fields set before it keep their values and all later ones
        // keep their defaults. The exception is printed and swallowed, so the constructor still
        // returns normally.
        try {
            if (jsonObject.has("account")) {
                setUserAccount(jsonObject.getString("account"));
            }
            if (jsonObject.has("amount")) {
                // getInt also accepts a numeric string, e.g. "3" gives 3; other text throws
                // JSONException.
                setGoodAmount(jsonObject.getInt("amount"));
            }
            if (jsonObject.has("chargeid")) {
                setOrderChargeId(jsonObject.getString("chargeid"));
            }
            if (jsonObject.has("contact")) {
                setOrderContact(jsonObject.getString("contact"));
            }
            if (jsonObject.has("contactaddress")) {
                setOrderAddress(jsonObject.getString("contactaddress"));
            }
            if (jsonObject.has("contactphone")) {
                setOrderPhone(jsonObject.getString("contactphone"));
            }
            if (jsonObject.has("good")) {
                setGoodId(jsonObject.getString("good"));
            }
            if (jsonObject.has("goodsname")) {
                setGoodName(jsonObject.getString("goodsname"));
            }
            if (jsonObject.has("id")) {
                setOrderId(jsonObject.getString("id"));
            }
            if (jsonObject.has("mobileuser")) {
                setUserId(jsonObject.getString("mobileuser"));
            }
            if (jsonObject.has("money")) {
                setOrderMoney(jsonObject.getString("money"));
            }
            if (jsonObject.has("ordernumber")) {
                setOrderNumber(jsonObject.getString("ordernumber"));
            }
            if (jsonObject.has("ordertime")) {
                setOrderTime(jsonObject.getString("ordertime"));
            }
            if (jsonObject.has("state")) {
                setOrderState(jsonObject.getInt("state"));
            }
            if (jsonObject.has("username")) {
                setUserName(jsonObject.getString("username"));
            }
            if (jsonObject.has("vipnumber")) {
                setUserVipNumber(jsonObject.getString("vipnumber"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setGoodAmount(int goodAmount) {
        this.goodAmount = goodAmount;
    }

    public void setGoodId(String goodId) {
        this.goodId = goodId;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public void setOrderAddress(String orderAddress) {
        this.orderAddress = orderAddress;
    }

    public void setOrderChargeId(String orderChargeId) {
        this.orderChargeId = orderChargeId;
    }

    public void setOrderContact(String orderContact) {
        this.orderContact = orderContact;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderMoney(String orderMoney) {
        this.orderMoney = orderMoney;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setOrderPhone(String orderPhone) {
        this.orderPhone = orderPhone;
    }

    public void setOrderState(int orderState) {
        this.orderState = orderState;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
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

    public void setUserVipNumber(String userVipNumber) {
        this.userVipNumber = userVipNumber;
    }

    public int getGoodAmount() {
        return goodAmount;
    }

    public String getGoodId() {
        return goodId;
    }

    public String getGoodName() {
        return goodName;
    }

    public String getOrderAddress() {
        return orderAddress;
    }

    public String getOrderChargeId() {
        return orderChargeId;
    }

    public String getOrderContact() {
        return orderContact;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderMoney() {
        return orderMoney;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getOrderPhone() {
        return orderPhone;
    }

    public int getOrderState() {
        return orderState;
    }

    public String getOrderTime() {
        return orderTime;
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

    public String getUserVipNumber() {
        return userVipNumber;
    }

    /**
     * Looks the code up by position: with orderState 3 it returns orderStates[3], the fourth
     * label.
     */
    public String getOrderStateString() {
        return orderStates[orderState];
    }

    public JSONObject getJsonObject() {
        return JsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        JsonObject = jsonObject;
    }

}
