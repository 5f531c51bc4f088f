/*
 * Holds one voucher and exposes several stored fields under more than one getter name, so callers
 * written against different names read the same value. The clone copies each field, and every
 * field is a primitive or a String, so a clone can be changed through its setters without touching
 * the original.
 */
package com.w38s.data;

import java.io.Serializable;

/**
 * A voucher. productId is the key of its category (set as product_id or as the category key),
 * also read as the product code. price_str is the formatted price; shipping is the shipping type
 * (0 = none). Selected and highlighted are one UI flag; count is extra space below its card.
 */
public class ProductModel implements Serializable, Cloneable
{
    private int id;
    private String code;
    private String name;
    private String description;
    private String imageThumbnail;
    private int price;
    /**
     * priceStr is returned by four getters (getPriceStr, getPriceText, getPriceLabel and
     * getAmount), while price holds the number returned by getPrice.
     */
    private String priceStr;
    private int shipping;
    private String shippingFrom;
    private int weight;
    private int minQty;
    private int maxQty;
    /**
     * Both setProductId and setCategoryKey write productId, so the later of the two calls wins;
     * getProductId and getProductCode both return it.
     */
    private String productId;
    private int providerId;
    private String providerName;
    /**
     * setSelected and setHighlighted share this one field, so a card's selected state and
     * highlighted state cannot differ.
     */
    private boolean highlighted;
    private int count;
    private int sortOrder;

    /**
     * Object.clone works here because the class implements Cloneable; without that interface it
     * would throw CloneNotSupportedException.
     */
    @Override
    public ProductModel clone() throws CloneNotSupportedException {
        return (ProductModel) super.clone();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns name, the same value as getName.
     */
    public String getVoucher() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageThumbnail;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public String getPriceText() {
        return priceStr;
    }

    public String getPriceLabel() {
        return priceStr;
    }

    public String getAmount() {
        return priceStr;
    }

    /**
     * No fee is sent with a voucher.
     */
    public int getFee() {
        return 0;
    }

    public int getShipping() {
        return shipping;
    }

    public int getShippingType() {
        return shipping;
    }

    /**
     * getShipping, getShippingType and getShippingCode are three names for the one shipping value.
     */
    public int getShippingCode() {
        return shipping;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Both quantity bounds are returned as set and read 0 when never set.
     */
    public int getMinQuantity() {
        return minQty;
    }

    public int getMaxQuantity() {
        return maxQty;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductCode() {
        return productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getProvider() {
        return providerName;
    }

    /**
     * No availability is sent with a voucher, so every voucher is available.
     */
    public boolean isUnavailable() {
        return false;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public int getCount() {
        return count;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public void setShipping(int shipping) {
        this.shipping = shipping;
    }

    public void setShippingFrom(String shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setMinQty(int minQty) {
        this.minQty = minQty;
    }

    public void setMaxQty(int maxQty) {
        this.maxQty = maxQty;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setCategoryKey(String categoryKey) {
        this.productId = categoryKey;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setSelected(boolean selected) {
        this.highlighted = selected;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
