/*
 * Parses one cart row from server JSON. Missing keys leave empty strings, an empty image list or a
 * zero price, and the raw object is kept. The image folder is built from the goods image path
 * constant, and each piece of the divided picture string is then prefixed with it. JSONException
 * is thrown to the caller, so one bad row aborts the caller's parsing loop.
 */
package com.oblalin.discover;

import com.oblalin.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CarModel {

    /**
     * 购物车Id
     */
    private String carId;

    /**
     * 商品名
     */
    private String goodName;

    /**
     * 商品图片URL文件夹
     */
    private String imageFolder;

    /**
     * 图片URL列表
     */
    private List<String> imageUrls;

    /**
     * 商品Id
     */
    private String goodId;


    /**
     * 商品价格
     */
    private double goodPrice;

    /**
     * The unparsed source row, stored before any field is read and exposed through getJsonObject.
     */
    private JSONObject JsonObject;

    public CarModel(JSONObject jsonObject) throws JSONException {
        this.goodName = "";
        this.goodId = "";
        this.imageFolder = "";
        this.carId ="";
        this.imageUrls = new ArrayList<String>();
        setJsonObject(jsonObject);
        if (jsonObject.has("id")) {
            setCarId(jsonObject.getString("id"));
        }
        if (jsonObject.has("goods")) {
            setGoodId(jsonObject.getString("goods"));
        }
        if (jsonObject.has("goodsname")) {
            setGoodName(jsonObject.getString("goodsname"));
        }
        if (jsonObject.has("goodsprice")) {
            setGoodPrice(jsonObject.getDouble("goodsprice"));
        }
        // This must run before the picture block, because each URL is prefixed with
        // getImageFolder(). Without `goodsfileadd`, the prefix is the empty default.
        if (jsonObject.has("goodsfileadd")) {
            setImageFolder(Constants.IMAGEPATH_GOODS + jsonObject.getString("goodsfileadd") + "/");
        }
        // With folder "F/" and two names joined by IMAGE_DIVIDER, the list becomes "F/" plus each
        // name, in order. split treats the divider as a regular expression.
        if (jsonObject.has("goodspictureurl")) {
            List<String> tempImageList = new ArrayList<String>();
            String tempImageUrl = jsonObject.getString("goodspictureurl");
            tempImageUrl = tempImageUrl.trim();
            // A blank or whitespace-only value gives an empty list rather than one bare folder
            // path.
            if (tempImageUrl.length() > 0) {
                String[] tempImages = tempImageUrl.split(Constants.IMAGE_DIVIDER);
                for (int i = 0; i < tempImages.length; i++) {
                    tempImageList.add(getImageFolder() + tempImages[i]);
                }
            }
            // Without the key, the empty list from the constructor stays, which makes the adapter
            // use its default image.
            setImageUrls(tempImageList);
        }
    }

    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public void setImageFolder(String imageFolder) {
        this.imageFolder = imageFolder;
    }

    public void setGoodId(String goodId) {
        this.goodId = goodId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public String getGoodName() {
        return goodName;
    }

    public String getImageFolder() {
        return imageFolder;
    }

    public String getGoodId() {
        return goodId;
    }

    public String getCarId() {
        return carId;
    }

    public double getGoodPrice() {
        return goodPrice;
    }

    public void setGoodPrice(double goodPrice) {
        this.goodPrice = goodPrice;
    }

    public JSONObject getJsonObject() {
        return JsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        JsonObject = jsonObject;
    }
}
