// Stand-in for AppIntro (com.github.appintro): content of one intro slide.
package com.github.appintro.model;

public class SliderPage {
    public final CharSequence title;
    public final CharSequence description;
    public final int imageDrawable;
    public final int backgroundDrawable;

    /**
     * Here the constructor is package-private, so only SliderPagerBuilder can make one. AppIntro's
     * SliderPage can be constructed directly.
     */
    SliderPage(CharSequence title, CharSequence description, int imageDrawable, int backgroundDrawable) {
        this.title = title;
        this.description = description;
        this.imageDrawable = imageDrawable;
        this.backgroundDrawable = backgroundDrawable;
    }
}
