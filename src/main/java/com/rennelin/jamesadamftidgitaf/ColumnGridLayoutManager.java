package com.rennelin.jamesadamftidgitaf;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its number of columns to the width of
 * the attached RecyclerView, so that the column width stays close to the
 * one given by the default column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    private static final int MAX_ADDITIONAL_COLUMNS_TO_TRY = 9;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Determines the number of columns whose width comes closest to the
     * ideal column width.
     *
     * @param defaultSpanCount the minimum column count
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        // Width 0 means not measured yet. The default is returned now, and the listener sets the
        // real count after layout.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: recalculate once the layout is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isLandscape(context)) {
                int layoutWidth = recyclerView.getWidth();
                int idealColumnWidth = DisplayUtils.getPortraitWidth(context) / defaultSpanCount;
                int bestDistance = Integer.MAX_VALUE;
                int bestColumns = defaultSpanCount;
                int previousDistance = Integer.MAX_VALUE;
                for (int i = 0; i < MAX_ADDITIONAL_COLUMNS_TO_TRY; i++) {
                    int currentColumns = defaultSpanCount + i;
                    int distance = Math.abs(layoutWidth / currentColumns - idealColumnWidth);
                    if (distance < bestDistance) {
                        bestColumns = currentColumns;
                        bestDistance = distance;
                    } else if (distance > previousDistance) {
                        // The column width moves away from the ideal one
                        break;
                    }
                    previousDistance = distance;
                }
                return bestColumns;
            } else {
                // Keep the default column count
                return defaultSpanCount;
            }
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The computed count bypasses the override, so spanCount keeps the default
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Fires once: it removes itself before recalculating. Before Jelly Bean the removal method had
     * the older name.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }

    }

}
