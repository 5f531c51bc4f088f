// Stand-in for CarouselView (com.jama.carouselview): indicator animation choice (accepted; the stand-in's dots do not animate).
package com.jama.carouselview.enums;

public enum IndicatorAnimationType {
    NONE, COLOR, SCALE, WORM, SLIDE, THIN_WORM
}
