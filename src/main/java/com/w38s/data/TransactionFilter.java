/*
 * Holds the values of one transaction search. Every getter except getStatus turns an unset field
 * into an empty string, so callers can pass the values on without null checks.
 */
package com.w38s.data;

import java.io.Serializable;

/**
 * The search filter of one transactions tab. The key is the product key; unset values read as "".
 * Serializable, as a tab keeps it in its arguments.
 */
public class TransactionFilter implements Serializable
{
    private String key;
    private String name;
    private String sid;
    private String fromDate;
    private String toDate;
    private String status;

    public String getKey() {
        return key == null ? "" : key;
    }

    /**
     * getProduct, getDateFrom and getDateTo delegate to getKey, getFromDate and getToDate, so they
     * get the same empty-string fallback.
     */
    public String getProduct() {
        return getKey();
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getSid() {
        return sid == null ? "" : sid;
    }

    public String getFromDate() {
        return fromDate == null ? "" : fromDate;
    }

    public String getDateFrom() {
        return getFromDate();
    }

    public String getToDate() {
        return toDate == null ? "" : toDate;
    }

    public String getDateTo() {
        return getToDate();
    }

    /**
     * Unlike the other getters this one has no fallback, so it returns null until setStatus is
     * called.
     */
    public String getStatus() {
        return status;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
