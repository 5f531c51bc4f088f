/*
 * Keeps cost and estimation as strings whichever setter fills them, so readers always get a single
 * form.
 */
package com.w38s.data;

/**
 * A shipping courier offer. The order dialog sets the cost as a number and the estimation as a
 * ready label; transaction details set both from strings (etd is the estimation).
 */
public class CourierInfo
{
    private String id;
    private String name;
    private String cost;
    private String costStr;
    private String estimation;
    private int paymentAmount;
    private String paymentAmountStr;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCost() {
        return cost;
    }

    public String getCostStr() {
        return costStr;
    }

    public String getEstimation() {
        return estimation;
    }

    public String getPaymentAmountStr() {
        return paymentAmountStr;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The int overload stores String.valueOf(cost), so 15000 becomes "15000". costStr is separate
     * and is not derived from it.
     */
    public void setCost(int cost) {
        this.cost = String.valueOf(cost);
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setCostStr(String costStr) {
        this.costStr = costStr;
    }

    public void setEstimation(String estimation) {
        this.estimation = estimation;
    }

    /**
     * setEtd writes the same field as setEstimation, so whichever runs later wins.
     */
    public void setEtd(String etd) {
        this.estimation = etd;
    }

    /**
     * The int payment amount has no getter here; only paymentAmountStr is read back.
     */
    public void setPaymentAmount(int paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public void setPaymentAmountStr(String paymentAmountStr) {
        this.paymentAmountStr = paymentAmountStr;
    }
}
