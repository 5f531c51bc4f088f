/*
 * A city with an int id, a name and an int postal code, which ShippingAddressActivity turns into
 * the postal code text.
 */
package com.w38s.data;

public class City
{
    private int id;
    private String name;
    private int postalCode;

    public int getId() {
        return id;
    }

    public int getPostalCode() {
        return postalCode;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostalCode(int postalCode) {
        this.postalCode = postalCode;
    }
}
