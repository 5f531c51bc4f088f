// Stand-in for CarouselView (com.jama.carouselview): binds the item view at a position.
package com.jama.carouselview;

import android.view.View;

public interface CarouselViewListener {
    void onBindView(View view, int position);
}
