/*
 * Builds one goods item from one JSON row and keeps the original JSONObject alongside the parsed
 * fields. Each key is copied only when present, so missing keys leave the defaults: empty strings,
 * zeros and an empty image list. Image URLs are built by splitting pictureurl and prefixing each
 * part with a folder built from fileadd. A JSONException stops parsing at the failing key, leaving
 * every later field at its default.
 */
package com.oblalin.goods;

import com.oblalin.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsModel {

	/**
	 * 下架时间
	 */
	private String downSaleTime = "";
	/**
	 * 商品描述
	 */
	private String goodDetail = "";
	/**
	 * 图片地址
	 */
	private String imageFolder = "";
	/**
	 * 商品ID
	 */
	private String goodId = "";
	/**
	 * 商品名称
	 */
	private String goodName = "";
	/**
	 * 商品价格（元）
	 */
	private double goodPrice;
	/**
	 * 上架时间
	 */
	private String onSaleTime = "";
	/**
	 * 商品状态
	 */
	private int goodState = 0;
	/**
	 * 商品库存
	 */
	private long goodStock = 0;
	/**
	 * 商品被购买数量
	 */
	private long goodSaleCount = 0;
	/**
	 * 图片列表
	 */
	private List<String> imageUrls = new ArrayList<String>();
	/**
	 * 源JSON数据
	 */
	private JSONObject JsonObject;

	/**
	 * fileadd is read before pictureurl because each image URL is prefixed with getImageFolder().
	 * Without fileadd the prefix is the empty default. For example, fileadd "a" and two names
	 * joined by the divider give IMAGEPATH_GOODS + "a/" + each name.
	 */
	public GoodsModel(JSONObject jsonObject) {
		// Stores the same object it was given. Goods later writes its toString() to preferences.
		setJsonObject(jsonObject);
		try {
			if (jsonObject.has("downsaletime")) {
				setDownSaleTime(jsonObject.getString("downsaletime"));
			}
			if (jsonObject.has("fileadd")) {
				setImageFolder(Constants.IMAGEPATH_GOODS
						+ jsonObject.getString("fileadd") + "/");
			}
			if (jsonObject.has("id")) {
				setGoodId(jsonObject.getString("id"));
			}
			if (jsonObject.has("mdescribe")) {
				setGoodDetail(jsonObject.getString("mdescribe"));
			}
			if (jsonObject.has("name")) {
				setGoodName(jsonObject.getString("name"));
			}
			if (jsonObject.has("onsaletime")) {
				setOnSaleTime(jsonObject.getString("onsaletime"));
			}
			if (jsonObject.has("price")) {
				// getDouble returns a primitive double, so this calls the setGoodPrice(double)
				// overload.
				setGoodPrice(jsonObject.getDouble("price"));
			}
			if (jsonObject.has("state")) {
				setGoodState(jsonObject.getInt("state"));
			}
			if (jsonObject.has("stock")) {
				setGoodStock(jsonObject.getLong("stock"));
			}
			if (jsonObject.has("amount")) {
				setGoodSaleCount(jsonObject.getLong("amount"));
			}
			// imageUrls stays empty when this key is absent or its value is blank.
			if (jsonObject.has("pictureurl")) {
				List<String> tempImageList = new ArrayList<String>();
				String temp = jsonObject.getString("pictureurl").trim();
				if (temp.length() > 0) {
					// String.split treats IMAGE_DIVIDER as a regular expression, not as literal
					// text.
					String array[] = temp.split(Constants.IMAGE_DIVIDER);
					for (int i = 0; i < array.length; i++) {
						tempImageList.add(getImageFolder() + array[i]);
					}
				}
				setImageUrls(tempImageList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setGoodSaleCount(long goodSaleCount) {
		this.goodSaleCount = goodSaleCount;
	}
	
	public void setDownSaleTime(String downSaleTime) {
		this.downSaleTime = downSaleTime;
	}
	public void setGoodDetail(String goodDetail) {
		this.goodDetail = goodDetail;
	}
	public void setGoodId(String goodId) {
		this.goodId = goodId;
	}
	public void setGoodName(String goodName) {
		this.goodName = goodName;
	}
	public void setGoodState(int goodState) {
		this.goodState = goodState;
	}
	public void setGoodStock(long goodStock) {
		this.goodStock = goodStock;
	}
	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}
	public void setImageUrls(List<String> imageUrls) {
		this.imageUrls = imageUrls;
	}
	public void setOnSaleTime(String onSaleTime) {
		this.onSaleTime = onSaleTime;
	}
	public String getDownSaleTime() {
		return downSaleTime;
	}
	public String getGoodDetail() {
		return goodDetail;
	}
	public String getGoodId() {
		return goodId;
	}
	public String getGoodName() {
		return goodName;
	}
	/**
	 * Autoboxes the primitive field, so the result is never null.
	 */
	public Double getGoodPrice() {
		return goodPrice;
	}
	/**
	 * Unboxes into the primitive field, so a null argument throws NullPointerException.
	 */
	public void setGoodPrice(Double goodPrice) {
		this.goodPrice = goodPrice;
	}
	public int getGoodState() {
		return goodState;
	}
	public long getGoodStock() {
		return goodStock;
	}
	public String getImageFolder() {
		return imageFolder;
	}
	public List<String> getImageUrls() {
		return imageUrls;
	}
	public String getOnSaleTime() {
		return onSaleTime;
	}
	
	public long getGoodSaleCount() {
		return goodSaleCount;
	}
	public JSONObject getJsonObject() {
		return JsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		JsonObject = jsonObject;
	}

	public void setGoodPrice(double goodPrice) {
		this.goodPrice = goodPrice;
	}
}
