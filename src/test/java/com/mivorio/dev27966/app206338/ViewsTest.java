/*
 * Measures AspectRatioImageView under two attribute sets, checks that DetachingRecyclerView lets
 * go of its adapter once removed from its window, and reads Glide's decode format to confirm the
 * app's module was applied.
 */
package com.mivorio.dev27966.app206338;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    @Test
    public void aspectRatioImageViewSizesToItsDrawableWithinAFractionOfItsAncestor()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Never measured or laid out, so only its layout params carry the 1000 by 300 size the
        // view looks up through parentId.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 300));
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
            .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.heightRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ancestor.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        int atMost = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(atMost, atMost);
        // 300 fits a height of half the ancestor's 300, that is 150, widened by the drawable's 2:1
        // shape; the 1000 limit is never reached.
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewAdjustingBothAxesFillsTheWidthOfAVerticalList()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Width is fixed at 400 and height left free, so the drawable's 2:1 shape sets it: 400 / 2
        // = 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        // Attached as content first, so adding main puts it in a window and removing it is a real
        // detach.
        activity.setContentView(root);
        View main = activity.getLayoutInflater().inflate(R.layout.audio_main, root, false);
        root.addView(main);
        DetachingRecyclerView list = (DetachingRecyclerView) main.findViewById(R.id.recycler);
        // A one-item adapter with bare holders; its content does not matter, only that an adapter
        // is set.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
            {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount()
            {
                return 1;
            }
        });
        assertNotNull(list.getAdapter());
        // Removing main detaches the list, after which its adapter must be null.
        root.removeView(main);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest()
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is called through reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
