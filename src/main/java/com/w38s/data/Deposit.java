/*
 * Holds one deposit row as an int id and strings, all returned unchanged. The invoice id is only
 * set and is never read back here.
 */
package com.w38s.data;

/**
 * A deposit history row. The amount is the formatted amount_str.
 */
public class Deposit
{
    private int id;
    private String amountStr;
    private String payment;
    private String status;
    private String date;
    private String invoiceId;

    public int getId() {
        return id;
    }

    /**
     * getAmount returns amountStr; there is no numeric amount field.
     */
    public String getAmount() {
        return amountStr;
    }

    public String getPayment() {
        return payment;
    }

    /**
     * status and payment are kept as the given strings; nothing here maps them to states.
     */
    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAmountStr(String amountStr) {
        this.amountStr = amountStr;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }
}
