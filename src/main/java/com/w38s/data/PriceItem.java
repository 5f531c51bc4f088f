/*
 * Holds one price list row filled through setters, with getters that rename the fields for
 * display: name is read as title, providerName as subtitle and userPrice as price.
 */
package com.w38s.data;

/**
 * A price list row (a voucher): title is its name, subtitle its provider, price the user price
 * and resellerPrice the reseller price. Only open items are available.
 */
public class PriceItem
{
    private int id;
    private String name;
    /**
     * Both prices are kept as strings exactly as given, so no number formatting or arithmetic
     * happens here.
     */
    private String userPrice;
    private String resellerPrice;
    private int providerId;
    private String providerName;
    private boolean open;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return name;
    }

    public String getSubtitle() {
        return providerName;
    }

    public String getPrice() {
        return userPrice;
    }

    public String getResellerPrice() {
        return resellerPrice;
    }

    /**
     * open defaults to false, so an item reads as unavailable until setOpen(true) is called.
     */
    public boolean isAvailable() {
        return open;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserPrice(String userPrice) {
        this.userPrice = userPrice;
    }

    public void setResellerPrice(String resellerPrice) {
        this.resellerPrice = resellerPrice;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
