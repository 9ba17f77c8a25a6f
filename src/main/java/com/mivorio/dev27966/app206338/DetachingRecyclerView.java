/*
 * A RecyclerView that releases its adapter as soon as it is removed from its window, so the
 * adapter's views are not kept alive by a detached list.
 */
package com.mivorio.dev27966.app206338;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(final Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A null adapter with true removes and recycles the current child views; this runs after
        // the base class has finished its own detach handling.
        swapAdapter(null, true);
    }
}
