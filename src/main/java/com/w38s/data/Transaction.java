/*
 * Holds one transaction as fields filled through setters and read through getters whose names
 * often differ from the field behind them. Several getters share one field: three read inProcess,
 * two read waitingPayment, and the phone and the date each have two. The status booleans are
 * separate fields, so the shown code neither keeps them exclusive of each other nor ties them to
 * the status string.
 */
package com.w38s.data;

/**
 * A transaction from the list or the details page. The status flags drive the details page:
 * a successful transaction has the PPOB/receipt footer, one waiting for payment is the bank
 * transfer case, and one in process is still running (both are polled until they change).
 */
public class Transaction
{
    private int id;
    private String image;
    private String productCode;
    private String productName;
    private int providerId;
    private String providerName;
    private int voucherId;
    private String voucherName;
    private String weight;
    private String paymentId;
    private String paymentLogo;
    private String paymentName;
    /**
     * customerId is returned by both getCustomerId and getName.
     */
    private String customerId;
    private String phone;
    private int quantity;
    /**
     * originalAmount backs getPriceFormatted and priceStr backs getAmount; setPriceStr and
     * setPrice both write priceStr, so the later call wins.
     */
    private String originalAmount;
    private String priceStr;
    private String date;
    private String status;
    private String sn;
    private String statusInfo;
    private String expiredTime;
    /**
     * success is read back through hasPpob.
     */
    private boolean success;
    /**
     * inProcess is returned alike by isInProcess, isProcessing and isPending.
     */
    private boolean inProcess;
    /**
     * waitingPayment backs both isBankTransfer and isWaitingPayment, so the two always agree.
     */
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;
    private boolean cancel;
    /**
     * The addresses and the courier are stored by reference and stay null when never set, so
     * callers must check for null before reading their fields.
     */
    private ShippingAddress fromAddress;
    private ShippingAddress toAddress;
    private CourierInfo courier;
    private String awbNumber;
    private String deliveryStatus;

    public int getId() {
        return id;
    }

    /**
     * The product (category) key, e.g. "token_pln".
     */
    public String getProductType() {
        // Reads productCode, which is set through setProductCode.
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * The voucher to order again.
     */
    public int getProductId() {
        // Reads voucherId, the value set through setVoucherId, not a product field.
        return voucherId;
    }

    public String getVoucher() {
        return voucherName;
    }

    public String getWeight() {
        return weight;
    }

    /**
     * The payment method id, e.g. a bank code.
     */
    public String getCode() {
        // Reads paymentId, the value set through setPaymentId.
        return paymentId;
    }

    public String getPayment() {
        return paymentName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneNumber() {
        return phone;
    }

    /**
     * Shown in place of an empty phone number.
     */
    public String getName() {
        return customerId;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getPriceFormatted() {
        return originalAmount;
    }

    public String getAmount() {
        return priceStr;
    }

    public String getDate() {
        return date;
    }

    public String getCreatedDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getSerialNumber() {
        return sn;
    }

    public boolean hasPpob() {
        return success;
    }

    public boolean isBankTransfer() {
        return waitingPayment;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public boolean isProcessing() {
        return inProcess;
    }

    public boolean isPending() {
        return inProcess;
    }

    public ShippingAddress getFromAddress() {
        return fromAddress;
    }

    public ShippingAddress getToAddress() {
        return toAddress;
    }

    public CourierInfo getCourier() {
        return courier;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setPaymentLogo(String paymentLogo) {
        this.paymentLogo = paymentLogo;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public void setPrice(String price) {
        this.priceStr = price;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setFromAddress(ShippingAddress fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setToAddress(ShippingAddress toAddress) {
        this.toAddress = toAddress;
    }

    public void setCourier(CourierInfo courier) {
        this.courier = courier;
    }

    public void setAwbNumber(String awbNumber) {
        this.awbNumber = awbNumber;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }
}
