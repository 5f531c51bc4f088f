// Stand-in for CarouselView (com.jama.carouselview): horizontal RecyclerView of inflated items with dot indicator, snapping and auto play.
package com.jama.carouselview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

public class CarouselView extends FrameLayout {

    /**
     * The auto-play interval is fixed at 3500 ms here. The stub has no setter for it, unlike
     * CarouselView, whose setAutoPlayDelay changes the interval.
     */
    private static final long AUTO_PLAY_DELAY = 3500;

    final RecyclerView recyclerView;
    final LinearLayoutManager layoutManager;
    final LinearLayout indicator;
    private PagerSnapHelper snapHelper;
    private int size;
    private int resource;
    private boolean autoPlay;
    private boolean scaleOnScroll;
    private int spacing;
    private IndicatorAnimationType indicatorAnimationType = IndicatorAnimationType.SLIDE;
    private OffsetType offsetType = OffsetType.CENTER;
    private CarouselViewListener listener;

    private final Runnable autoPlayStep = new Runnable() {
        @Override
        public void run() {
            if (autoPlay && size > 0) {
                recyclerView.smoothScrollToPosition((currentPosition() + 1) % size);
                postDelayed(this, AUTO_PLAY_DELAY);
            }
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setClipToPadding(false);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) < size - 1) {
                    outRect.right = spacing;
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                scaleItems();
                updateIndicator();
            }
        });
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        indicator = new LinearLayout(context);
        int pad = dp(8);
        indicator.setPadding(pad, pad, pad, pad);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void hideIndicator(boolean hide) {
        indicator.setVisibility(hide ? GONE : VISIBLE);
    }

    public void setIndicatorAnimationType(IndicatorAnimationType type) {
        this.indicatorAnimationType = type;
    }

    public void setCarouselOffset(OffsetType offsetType) {
        this.offsetType = offsetType;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void enableSnapping(boolean enable) {
        if (enable && snapHelper == null) {
            snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        } else if (!enable && snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
            snapHelper = null;
        }
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setCurrentItem(int item) {
        recyclerView.scrollToPosition(item);
        selectDot(item);
    }

    public void show() {
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (listener != null) {
                    listener.onBindView(holder.itemView, position);
                }
            }

            @Override
            public int getItemCount() {
                return size;
            }
        });
        indicator.removeAllViews();
        for (int i = 0; i < size; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.WHITE);
            View dotView = new View(getContext());
            dotView.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
            params.setMargins(dp(3), 0, dp(3), 0);
            indicator.addView(dotView, params);
        }
        selectDot(0);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // CENTER leaves room on both sides so the first and last items can sit in the middle.
                View first = layoutManager.getChildAt(0);
                if (offsetType == OffsetType.CENTER && first != null) {
                    int side = Math.max(0, (recyclerView.getWidth() - first.getWidth()) / 2);
                    recyclerView.setPadding(side, 0, side, 0);
                }
                scaleItems();
            }
        });
        removeCallbacks(autoPlayStep);
        if (autoPlay) {
            postDelayed(autoPlayStep, AUTO_PLAY_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoPlayStep);
        super.onDetachedFromWindow();
    }

    private int currentPosition() {
        View snapView = snapHelper != null ? snapHelper.findSnapView(layoutManager) : null;
        return snapView != null ? layoutManager.getPosition(snapView) : layoutManager.findFirstVisibleItemPosition();
    }

    private void updateIndicator() {
        int position = currentPosition();
        if (position != RecyclerView.NO_POSITION) {
            selectDot(position);
        }
    }

    private void selectDot(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            indicator.getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
    }

    private void scaleItems() {
        if (!scaleOnScroll) {
            return;
        }
        float center = recyclerView.getWidth() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - center);
            float scale = 1f - 0.15f * Math.min(1f, distance / Math.max(1f, center));
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
