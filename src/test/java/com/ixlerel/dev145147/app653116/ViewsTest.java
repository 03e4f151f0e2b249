/*
 * Robolectric tests drive custom views inside a started activity: a recycler that should drop its
 * adapter once detached, an image view measured to its drawable's ratio, a divider decoration that
 * offsets and draws only around rows whose holders ask for it, and a grid manager that picks its
 * own column count. Each layout test sets the view as content and idles the main looper so the
 * layout pass has run before children, offsets or spans are read. Reflection reaches private
 * fields twice: Glide's decode format, and the decoration's divider, swapped for drawables that
 * record where they are drawn.
 */
package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit makes a new test instance per method, so every test gets its own activity, already
     * taken through create, start and resume by setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void glideFindsTheModuleInTheManifest() throws Exception {
        // The first call builds the Glide singleton from the application context, applying
        // whatever configuration it finds then.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reads the private field by name; if it is renamed, getDeclaredField throws and the test
        // fails rather than passing silently.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new Rows(3, true));
        // Attaching first makes the removal below a real detach from the window, not a no-op on an
        // unparented view.
        activity.setContentView(recycler);
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsRatio() {
        // Fitting both sides, a height left open, as in a scroll view, leaves the width to set the scale.
        for (String adjust : new String[]{"heightByWidth", "heightByWidth|widthByHeight"}) {
            // Both flag values must give the same result, since with the height unspecified only
            // the width can fix the scale.
            AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.adjustAspect, adjust).build());
            image.setImageDrawable(sized(200, 100));
            // Worked through: the 200 by 100 drawable has ratio 2, so an exact width of 300 gives
            // a height of 300 / 2 = 150.
            image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            assertEquals(adjust, 300, image.getMeasuredWidth());
            assertEquals(adjust, 150, image.getMeasuredHeight());
        }

        // A ratio of the named ancestor's fixed width caps the width the height is derived from.
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustAspect, "heightByWidth")
                .addAttribute(R.attr.ancestorId, "@android:id/list")
                .addAttribute(R.attr.ancestorWidthRatio, "0.5").build());
        capped.setImageDrawable(sized(200, 100));
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.list);
        // The ancestor is never measured, so its 400-pixel width exists only in these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(capped);
        // Worked through: 0.5 of the ancestor's 400 caps the width at 200, and 200 / 2 gives the
        // expected height of 100, below the 150 an uncapped 300 would give.
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void dividersOnlyForDivisibleHoldersThatAskForOne() throws Exception {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new Rows(4, false));
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        recycler.addItemDecoration(decoration);
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected divider height comes from the theme's list divider drawable; the TypedArray
        // is recycled once it has been read.
        TypedArray attrs = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int dividerHeight = attrs.getDrawable(0).getIntrinsicHeight();
        attrs.recycle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect offsets = new Rect();
        // Rows 1 and 3 are Divisible and ask for a divider; row 1 also takes the leading edge padding.
        decoration.getItemOffsets(offsets, recycler.getChildAt(1), recycler, null);
        assertEquals(dividerHeight + padding + padding, offsets.top);
        // Row 2 is a plain holder; since the same Rect is reused, this also checks the decoration
        // overwrites the top left by row 1.
        decoration.getItemOffsets(offsets, recycler.getChildAt(2), recycler, null);
        assertEquals(0, offsets.top);
        decoration.getItemOffsets(offsets, recycler.getChildAt(3), recycler, null);
        assertEquals(dividerHeight + padding, offsets.top);
        assertEquals(padding, offsets.bottom);
        // Guards that the padding is nonzero, otherwise the sums above could not tell padded
        // offsets from unpadded ones.
        assertTrue(padding > 0);

        final List<Integer> drawnAt = new ArrayList<>();
        Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        divider.setAccessible(true);
        // The recording drawable notes the top of its bounds on each draw, so the test learns both
        // how many dividers were drawn and where.
        divider.set(decoration, new ColorDrawable() {
            @Override
            public void draw(Canvas canvas) {
                drawnAt.add(getBounds().top);
            }
        });
        // Expects exactly two draws, one at the top edge of each Divisible row, in child order.
        decoration.onDraw(new Canvas(), recycler, null);
        assertEquals(2, drawnAt.size());
        assertEquals(recycler.getChildAt(1).getTop(), (int) drawnAt.get(0));
        assertEquals(recycler.getChildAt(3).getTop(), (int) drawnAt.get(1));

        // Across, a 6 by 2 divider is drawn as wide as the gap it leaves.
        RecyclerView across = new RecyclerView(activity);
        // A horizontal list, so offsets and divider size should follow width rather than height.
        across.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        across.setAdapter(new Rows(4, false));
        SelectiveDividerItemDecoration sideways =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.HORIZONTAL);
        final List<Rect> drawn = new ArrayList<>();
        // Intrinsic 6 by 2 makes width and height differ, so an assertion can tell which one the
        // decoration used.
        divider.set(sideways, new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 6;
            }

            @Override
            public int getIntrinsicHeight() {
                return 2;
            }

            @Override
            public void draw(Canvas canvas) {
                drawn.add(new Rect(getBounds()));
            }
        });
        // The divider is swapped before the decoration is added and laid out.
        across.addItemDecoration(sideways);
        activity.setContentView(across);
        shadowOf(Looper.getMainLooper()).idle();
        sideways.getItemOffsets(offsets, across.getChildAt(3), across, null);
        // Row 3 leads with the divider's width 6 plus padding, not its height 2.
        assertEquals(6 + padding, offsets.left);
        sideways.onDraw(new Canvas(), across, null);
        assertEquals(6, drawn.get(0).width());
    }

    @Test
    public void columnGridTakesTheSpanCountNearestTheColumnWidth() {
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(new Rows(8, true));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        int width = recycler.getWidth();
        // The target column width is half the theme's grid width, matching the 2 passed to the
        // manager.
        int columnWidth = ThemeUtils.getTargetGridWidth(activity) / 2;
        assertTrue(width > 0);
        int expected = 2;
        // Scans 3 to 10 for the count whose column width lies nearest the target, integer division
        // included; the strict comparison keeps the smaller count on a tie. For example, width 480
        // and target 100 give diffs 20, 4 and 20 for counts 4, 5 and 6, so 5 wins.
        for (int count = 3; count <= 10; count++) {
            if (Math.abs(width / count - columnWidth) < Math.abs(width / expected - columnWidth)) {
                expected = count;
            }
        }
        // Ensures the expected count differs from the starting 2, so the test cannot pass by
        // leaving the span count unchanged.
        assertFalse(expected == 2);
        assertEquals(expected, manager.getSpanCount());

        // Attached again, the grid keeps the count it found.
        activity.setContentView(new View(activity));
        // Replacing the content detaches the recycler; setting it again reattaches it and lays it
        // out once more.
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, manager.getSpanCount());
    }

    /**
     * A GradientDrawable sized this way reports the given intrinsic width and height, unlike a
     * ColorDrawable, which reports none.
     */
    private static Drawable sized(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    /** Rows of fixed height; with divisible set, every odd row is a Divisible holder asking for a divider. */
    private static final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int count;
        private final boolean plain;

        Rows(int count, boolean plain) {
            this.count = count;
            this.plain = plain;
        }

        @Override
        public int getItemViewType(int position) {
            // Plain rows are all type 0; otherwise odd positions get type 1 and so a
            // DivisibleHolder.
            return plain ? 0 : position % 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            // Every row is a fixed 40 by 40, so positions and offsets depend only on the
            // decoration.
            view.setLayoutParams(new RecyclerView.LayoutParams(40, 40));
            if (viewType == 1) {
                return new DivisibleHolder(view);
            }
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) { };
        }

        /**
         * Rows carry no data, so there is nothing to bind.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /**
     * Always asks for a divider, so which rows get one depends only on the view type chosen in the
     * adapter.
     */
    private static final class DivisibleHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Divisible {
        DivisibleHolder(View view) {
            super(view);
        }

        @Override
        public boolean isDivisible() {
            return true;
        }
    }
}
