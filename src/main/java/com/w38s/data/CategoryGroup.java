/*
 * One tree node with two lists of the same type, subCategories and children, each stored and
 * returned as given. Several getters are aliases that return the same field.
 */
package com.w38s.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of the home category tree. sub_category entries are its categories, more_category
 * entries its children (also read as options). Serializable, as lists of it are intent extras.
 */
public class CategoryGroup implements Serializable
{
    private String id;
    private String title;
    private String icon;
    private String link;
    /**
     * Both lists are held by reference and are null until set.
     */
    private ArrayList<CategoryGroup> subCategories;
    private ArrayList<CategoryGroup> children;

    /**
     * getKey returns the id given to setId.
     */
    public String getKey() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * getTitle and getName return the same title.
     */
    public String getName() {
        return title;
    }

    public String getImageUrl() {
        return icon;
    }

    public String getUrl() {
        return link;
    }

    public ArrayList<CategoryGroup> getCategories() {
        return subCategories;
    }

    /**
     * getChildren and getOptions return the same list object, so a change through one shows
     * through the other.
     */
    public ArrayList<CategoryGroup> getChildren() {
        return children;
    }

    public ArrayList<CategoryGroup> getOptions() {
        return children;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setSubCategories(ArrayList<CategoryGroup> subCategories) {
        this.subCategories = subCategories;
    }

    public void setChildren(ArrayList<CategoryGroup> children) {
        this.children = children;
    }
}
