/*
 * Holds one address as plain fields set through setters. Province and city are each stored twice,
 * as a numeric id and as a display name, and the setters do not keep each pair in step.
 */
package com.w38s.data;

/**
 * A shipping address (a row of the shipping_address table, or a transaction's from/to address).
 */
public class ShippingAddress
{
    private int id;
    private String name;
    private String phone;
    /**
     * provinceId and cityId read 0 when never set, so the getter alone cannot tell an unset id
     * from an id of 0.
     */
    private int provinceId;
    private String province;
    private int cityId;
    private String city;
    /**
     * Stored as a string, which keeps any leading zeros that a number would drop.
     */
    private String postalCode;
    private String address;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public String getProvince() {
        return province;
    }

    public int getCityId() {
        return cityId;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getAddress() {
        return address;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
