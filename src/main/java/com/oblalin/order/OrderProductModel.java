/*
 * Holds one line of an order: product id, first image URL, name, unit price and quantity. It can
 * be built from a CarModel with a caller-given quantity or from a GoodsModel with quantity 1, and
 * otherwise offers plain getters and setters.
 */
package com.oblalin.order;

import com.oblalin.discover.CarModel;
import com.oblalin.goods.GoodsModel;

public class OrderProductModel {

    /**
     * With the no-argument constructor, the id and name stay empty, the count and price stay zero,
     * and the image stays null.
     */
    private String orderGoodId = "";
    private String orderGoodImage;
    private String orderGoodName = "";
    private int orderBuyCount = 0;
    private double orderGoodPrice = 0;

    public OrderProductModel() {
    }

    /**
     * The quantity comes from the caller, while the id, name and price are copied from the car
     * entry.
     */
    public OrderProductModel(CarModel carModel, int orderBuyCount) {
        super();
        setOrderBuyCount(orderBuyCount);
        setOrderGoodId(carModel.getGoodId());
        // Only the first image URL is kept; an empty list leaves the image null.
        if (carModel.getImageUrls().size() > 0) {
            setOrderGoodImage(carModel.getImageUrls().get(0));
        }
        setOrderGoodName(carModel.getGoodName());
        setOrderGoodPrice(carModel.getGoodPrice());
    }

    public OrderProductModel(GoodsModel goodsModel) {
        super();
        // A product built from a GoodsModel always starts with a quantity of one.
        setOrderBuyCount(1);
        setOrderGoodId(goodsModel.getGoodId());
        if (goodsModel.getImageUrls().size() > 0) {
            setOrderGoodImage(goodsModel.getImageUrls().get(0));
        }
        setOrderGoodName(goodsModel.getGoodName());
        setOrderGoodPrice(goodsModel.getGoodPrice());
    }

    public void setOrderBuyCount(int orderBuyCount) {
        this.orderBuyCount = orderBuyCount;
    }

    public void setOrderGoodId(String orderGoodId) {
        this.orderGoodId = orderGoodId;
    }

    public double getOrderGoodPrice() {
        return orderGoodPrice;
    }

    public void setOrderGoodPrice(double orderGoodPrice) {
        this.orderGoodPrice = orderGoodPrice;
    }

    public void setOrderGoodImage(String orderGoodImage) {
        this.orderGoodImage = orderGoodImage;
    }

    public void setOrderGoodName(String orderGoodName) {
        this.orderGoodName = orderGoodName;
    }

    public int getOrderBuyCount() {
        return orderBuyCount;
    }

    public String getOrderGoodId() {
        return orderGoodId;
    }

    public String getOrderGoodImage() {
        return orderGoodImage;
    }

    public String getOrderGoodName() {
        return orderGoodName;
    }
}
