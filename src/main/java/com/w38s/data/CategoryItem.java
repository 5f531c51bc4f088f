/*
 * Holds one category's id, name, image, three labels, the input type for the customer id, a phone
 * flag and a description. The getters are aliases grouped by field: id, name, image and the
 * customer id label can each be read under two or three names, all returning the same stored
 * value.
 */
package com.w38s.data;

/**
 * A stored product category. The labels (provider, voucher, customer_id) come from its "labels"
 * object; a null customer id label means the category takes no customer id.
 */
public class CategoryItem
{
    private String id;
    private String name;
    private String image;
    private String provider;
    private String voucher;
    private String customerId;
    private String customerIdType;
    private boolean usePhoneNumber;
    private String description;

    /**
     * getId and getCode both return id.
     */
    public String getId() {
        return id;
    }

    public String getCode() {
        return id;
    }

    /**
     * getName, getTitle and getProductName all return name.
     */
    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getProductName() {
        return name;
    }

    /**
     * getImageUrl and getIcon both return image.
     */
    public String getImageUrl() {
        return image;
    }

    public String getIcon() {
        return image;
    }

    public String getProviderName() {
        return provider;
    }

    public String getVoucherLabel() {
        return voucher;
    }

    /**
     * getInputLabel, getCustomerIdLabel and getLabel all return customerId, so each of them is
     * null for a category with no customer id.
     */
    public String getInputLabel() {
        return customerId;
    }

    public String getCustomerIdLabel() {
        return customerId;
    }

    public String getLabel() {
        return customerId;
    }

    /**
     * Returns customerIdType as given; it is null when never set.
     */
    public String getInputType() {
        return customerIdType;
    }

    /**
     * Reads usePhoneNumber, which is false until set.
     */
    public boolean isPhoneRequired() {
        return usePhoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCustomerIdType(String customerIdType) {
        this.customerIdType = customerIdType;
    }

    public void setUsePhoneNumber(boolean usePhoneNumber) {
        this.usePhoneNumber = usePhoneNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
