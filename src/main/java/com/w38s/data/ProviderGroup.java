/*
 * Groups a provider's vouchers under one id and name, with the name read back as the title.
 */
package com.w38s.data;

import java.util.ArrayList;

/**
 * The vouchers of one provider, shown as one tab (the title is the provider name).
 */
public class ProviderGroup
{
    private int id;
    private String name;
    private ArrayList<ProductModel> products;
    private boolean expanded;
    private int position;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return name;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through it are seen by
     * this group; it is null until setProducts is called.
     */
    public ArrayList<ProductModel> getProducts() {
        return products;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProducts(ArrayList<ProductModel> products) {
        this.products = products;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
