/*
 * Chooses the grid's column count from the RecyclerView's width each time the manager is attached
 * to a window. If the view has no width yet, a SpanUpdateListener waits for a layout pass and
 * recomputes the count then. The manager keeps the attached view only through a weak reference,
 * which is cleared on detach.
 */
package com.ixlerel.dev145147.app653116;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Grid layout manager that picks the span count whose column width comes
// closest to the target column width.
public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Mirrors the count last passed to setSpanCount.
   */
  protected int spanCount;
  protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
  /** The count the grid is made with; every recompute starts from it. */
  private final int totalColumnCount;

  public ColumnGridLayoutManager(Context context, int totalColumnCount) {
    super(context, totalColumnCount);
    this.totalColumnCount = totalColumnCount;
  }

  /**
   * Returns the default when no view is attached, when the view has no width yet, or when the
   * adaptive grid setting is off. defaultSpanCount must be positive because it divides both
   * widths.
   */
  protected final int computeSpanCount(int defaultSpanCount) {
    RecyclerView view = recyclerView.get();
    if (view == null) {
      return defaultSpanCount;
    }
    if (view.getWidth() == 0) {
      ViewTreeObserver observer = view.getViewTreeObserver();
      // Each zero-width call adds another listener, and each listener removes itself after its
      // first run.
      observer.addOnGlobalLayoutListener(new SpanUpdateListener(view));
      return defaultSpanCount;
    }
    Context context = view.getContext();
    int targetWidth;
    if (ThemeUtils.isAdaptiveGrid(context)) {
      targetWidth = ThemeUtils.getTargetGridWidth(context);
    } else {
      return defaultSpanCount;
    }
    int recyclerViewWidth = view.getWidth();
    // The target column width is the total target width split over the starting count.
    int columnWidth = targetWidth / defaultSpanCount;
    int spanCount = defaultSpanCount;
    int minDifference = Integer.MAX_VALUE;
    int secondMinDifference = Integer.MAX_VALUE;
    // Tries up to nine counts upward from the default and keeps the one whose column width is
    // closest to the target. It stops once the difference grows from one count to the next.
    // Example: default 2, target 600, view 1000 gives columnWidth 300 and differences 200, 33,
    // then 50, so it stops and returns 3.
    for (int i = 0; i < 9; i++) {
      int newSpanCount = defaultSpanCount + i;
      int newDifference = Math.abs((recyclerViewWidth / newSpanCount) - columnWidth);
      if (newDifference < minDifference) {
        spanCount = newSpanCount;
        minDifference = newDifference;
      } else if (newDifference > secondMinDifference) {
        break;
      }
      // Despite its name, this holds the previous count's difference, which the next step compares
      // against.
      secondMinDifference = newDifference;
    }
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerView = new WeakReference<RecyclerView>(view);
    // The search starts from the count the grid was made with, so a narrower view lowers it again.
    setSpanCount(computeSpanCount(totalColumnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // With the reference cleared, computeSpanCount returns the default until the manager is
    // attached again.
    recyclerView = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  // Recomputes the span count once the view has been laid out.
  protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanUpdateListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onGlobalLayout() {
      // Removes itself first so it runs once per registration. API levels before Jelly Bean only
      // have the deprecated removal method.
      RecyclerView view = this.recyclerView;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Sets the count on whatever layout manager the view holds at that moment, which must be a
      // GridLayoutManager for the cast to succeed.
      GridLayoutManager manager = (GridLayoutManager) this.recyclerView.getLayoutManager();
      manager.setSpanCount(computeSpanCount(totalColumnCount));
    }
  }
}
