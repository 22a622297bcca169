/*
 * Chooses the column count of a grid from the width of the RecyclerView it is attached to. On
 * attach it keeps a weak reference to the view and applies computeSpanCount to the constructor's
 * count. If the view has not been measured yet, a one-shot global layout listener recomputes the
 * count after layout. Detaching clears the reference, so later computations return their input
 * unchanged.
 */
package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts its span count to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Set by setSpanCount: the last count applied.
     */
    protected int currentSpanCount;
    /**
     * The count given to the constructor. Each recompute starts from it, so the count can go down
     * again when the view narrows.
     */
    protected final int defaultSpanCount;
    /**
     * Weak so the layout manager does not keep a detached view in memory; it is emptied again in
     * onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        defaultSpanCount = spanCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        currentSpanCount = spanCount;
    }

    /**
     * Returns spanCount unchanged when no view is attached, when its width is still 0, or when
     * DisplayUtils.useAdaptiveColumns is false. Otherwise it tries spanCount up to spanCount + 8
     * and keeps the count whose column width is nearest screenWidth / spanCount. For example, with
     * screen 1080, spanCount 2 and view 1600: the target is 540; 2 gives 800 (diff 260), 3 gives
     * 533 (diff 7), 4 gives 400 (diff 140, rising), so the loop stops and the result is 3.
     */
    protected final int computeSpanCount(int spanCount)
    {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
        {
            return spanCount;
        }
        // Width is 0 before the first layout; the listener recomputes once a width exists.
        if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context))
        {
            final int viewWidth = recyclerView.getWidth();
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            final int defaultColumnWidth = screenWidth / spanCount;
            // try larger span counts until the column width is closest to the default column width
            int candidateSpanCount, currentDiff, bestDiff = Integer.MAX_VALUE, lastDiff = Integer.MAX_VALUE;

            int newSpanCount = spanCount;
            for (int i = 0; i < 9; ++i)
            {
                candidateSpanCount = spanCount + i;
                currentDiff = Math.abs((viewWidth / candidateSpanCount) - defaultColumnWidth);
                if (currentDiff < bestDiff)
                {
                    bestDiff = currentDiff;
                    newSpanCount = candidateSpanCount;
                }
                else if (currentDiff > lastDiff)
                {
                    break;
                }
                lastDiff = currentDiff;
            }
            spanCount = newSpanCount;
        }
        return spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first, so it runs only once;
            // removeGlobalOnLayoutListener is the name of that method before Jelly Bean. The new
            // count is applied through the view's current layout manager.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
