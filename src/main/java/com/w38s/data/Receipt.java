/*
 * Holds a receipt's fields, each set through one setter and read through one or two getter names.
 */
package com.w38s.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A printable receipt. Body rows are {label, value}; "{HARGA}" in a value stands for the price.
 * The label/value pair is the serial number line, and the footer is also read as the message.
 * Serializable, as it is passed to the share screen.
 */
public class Receipt implements Serializable
{
    private String date;
    private String title;
    private String subtitle;
    /**
     * getBody and getItems return this same list, not a copy, so a change made through one getter
     * shows in the other.
     */
    private ArrayList<String[]> body;
    private String label;
    private String value;
    private String footer;

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ArrayList<String[]> getBody() {
        return body;
    }

    public ArrayList<String[]> getItems() {
        return body;
    }

    public String getLabel() {
        return label;
    }

    /**
     * getLabel and getSerialNumberLabel are two names for label, as getValue and getSerialNumber
     * are for value.
     */
    public String getSerialNumberLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getSerialNumber() {
        return value;
    }

    public String getFooter() {
        return footer;
    }

    /**
     * Returns the footer, so there is no separate message field to set.
     */
    public String getMessage() {
        return footer;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setBody(ArrayList<String[]> body) {
        this.body = body;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
