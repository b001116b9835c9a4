/*
 * Holds an order's product lines and receiver details as mutable bean properties. The no-argument
 * constructor and get/set pairs are what bean-style JSON libraries such as fastjson use. The full
 * constructor sets every field through the setters.
 */
package com.oblalin.order;

import java.util.List;

/**
 * 待支付订单：商品列表和收货人信息，用fastjson保存和恢复
 */
public class OrderModel {

    /**
     * Unlike the string fields, this stays null until set.
     */
    private List<OrderProductModel> orderProductModels;
    private String userName = "";// 收货人
    private String userPhone = "";// 收货人电话
    private String userAddress = "";// 收货地址

    /**
     * It leaves the product list null and the receiver fields as empty strings, ready for a
     * deserializer to fill.
     */
    public OrderModel() {
    }

    public OrderModel(List<OrderProductModel> orderProductModels, String userName, String userPhone, String userAddress) {
        super();
        // The list reference is stored as given, so later changes to the caller's list show
        // through this model.
        setOrderProductModels(orderProductModels);
        // Passing null replaces the empty-string default with null.
        setUserName(userName);
        setUserPhone(userPhone);
        setUserAddress(userAddress);
    }

    public List<OrderProductModel> getOrderProductModels() {
        return orderProductModels;
    }

    public void setOrderProductModels(List<OrderProductModel> orderProductModels) {
        this.orderProductModels = orderProductModels;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }
}
