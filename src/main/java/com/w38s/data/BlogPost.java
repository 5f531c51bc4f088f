/*
 * Holds one post as used in the blog list, with every value passed through its setter and getter
 * unchanged. The id is an int, the same kind of id BlogSinglePostActivity sends when it has no
 * slug.
 */
package com.w38s.data;

import java.util.ArrayList;

/**
 * A blog list entry. The image is a URL or base64 data ("" = none).
 */
public class BlogPost
{
    private int id;
    private String title;
    private String author;
    private String date;
    private String image;
    private ArrayList<String> categoryIds;
    private int totalComments;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }

    /**
     * The list is stored and returned by reference, not copied, so changing it through the getter
     * changes this post's categories.
     */
    public ArrayList<String> getCategoryIds() {
        return categoryIds;
    }

    /**
     * An int count, 0 until set.
     */
    public int getTotalComments() {
        return totalComments;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCategoryIds(ArrayList<String> categoryIds) {
        this.categoryIds = categoryIds;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }
}
