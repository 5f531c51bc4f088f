// Stand-in for CarouselView (com.jama.carouselview): where the items sit, START (left) or CENTER.
package com.jama.carouselview.enums;

public enum OffsetType {
    START, CENTER
}
