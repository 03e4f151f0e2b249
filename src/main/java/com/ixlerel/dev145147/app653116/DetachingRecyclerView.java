package com.ixlerel.dev145147.app653116;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView subclass that detaches its adapter upon detaching from a window, allowing the adapter to do
 * cleanup work in {@link RecyclerView.Adapter#onDetachedFromRecyclerView(RecyclerView)}.
 */
public class DetachingRecyclerView extends RecyclerView {
  
  public DetachingRecyclerView(Context context) { 
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
  
  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Dropping the adapter here makes RecyclerView call its onDetachedFromRecyclerView; passing
    // true also removes and recycles the views it currently shows.
    swapAdapter(null, true);
  }
}
