/*
 * A plain pair of image and link strings, each read back as set and null until set.
 */
package com.w38s.data;

/**
 * A home banner: image URL and the link it opens ("" = none).
 */
public class BannerItem
{
    private String image;
    private String url;

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
