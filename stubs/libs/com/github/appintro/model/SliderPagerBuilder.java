// Stand-in for AppIntro (com.github.appintro): fluent builder of a SliderPage.
package com.github.appintro.model;

/**
 * Builds from four properties only; AppIntro's builder also takes colours and typefaces.
 */
public class SliderPagerBuilder {
    private CharSequence title;
    private CharSequence description;
    private int imageDrawable;
    private int backgroundDrawable;

    public SliderPagerBuilder title(CharSequence title) {
        this.title = title;
        return this;
    }

    public SliderPagerBuilder description(CharSequence description) {
        this.description = description;
        return this;
    }

    public SliderPagerBuilder imageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
        return this;
    }

    public SliderPagerBuilder backgroundDrawable(int backgroundDrawable) {
        this.backgroundDrawable = backgroundDrawable;
        return this;
    }

    public SliderPage build() {
        return new SliderPage(title, description, imageDrawable, backgroundDrawable);
    }
}
