/*
 * Pairs a card's title, image, description and link with an optional ProductSummaryItem holding
 * one product's title, icon and rating. Every getter returns its field unchanged, several under
 * names that differ from their setters.
 */
package com.w38s.data;

/**
 * A home "product choices" card. An instance with no title is the trailing "more" card.
 */
public class BestProduct
{
    private String title;
    private String image;
    private String description;
    private String link;
    private ProductSummaryItem summary;

    public String getTitle() {
        return title;
    }

    /**
     * getBannerUrl returns the value given to setImage.
     */
    public String getBannerUrl() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    /**
     * Returns null if setSummary never ran, so the rating cannot be read without a check.
     */
    public ProductSummaryItem getProduct() {
        return summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setSummary(ProductSummaryItem summary) {
        this.summary = summary;
    }

    /**
     * Static, so a summary can be built without a BestProduct.
     */
    public static class ProductSummaryItem
    {
        private String title;
        private String icon;
        private int ratingStars;
        private String ratingCounts;

        public String getTitle() {
            return title;
        }

        /**
         * getImageUrl returns the value given to setIcon.
         */
        public String getImageUrl() {
            return icon;
        }

        /**
         * The star rating is an int and 0 until set, while the rating count stays the given string
         * and is never parsed.
         */
        public int getRating() {
            return ratingStars;
        }

        public String getCount() {
            return ratingCounts;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setRatingStars(int ratingStars) {
            this.ratingStars = ratingStars;
        }

        public void setRatingCounts(String ratingCounts) {
            this.ratingCounts = ratingCounts;
        }
    }
}
