/*
 * Holds one buyer row, with a registered flag, name, phone, customer id and date, all returned
 * unchanged.
 */
package com.w38s.data;

/**
 * A buyer of a voucher. The customer id is shown in place of the phone when it is not empty.
 */
public class Customer
{
    private boolean isUser;
    private String name;
    private String phone;
    private String customerId;
    private String date;

    /**
     * Reads the field set by setIsUser, which is false until set.
     */
    public boolean isRegistered() {
        return isUser;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phone;
    }

    /**
     * Returned exactly as stored; choosing between it and the phone is left to the caller.
     */
    public String getCustomerId() {
        return customerId;
    }

    public String getDate() {
        return date;
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
