/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation at construction. Its animation listener sets the panel to GONE when an animation it is
 * attached to ends. SavedState carries one int through a Parcel after the superclass state.
 */
package com.ixlerel.dev145147.app653116;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	/**
	 * Fallback of 300 when the layout gives no duration attribute; the constructor overwrites it
	 * with the same default.
	 */
	private int 		duration 			= 300;
	private boolean 	isVisible 			= false;

	private Animation 	fadeAnimation 		= null;
    
    /**
     * Hides the panel completely, removing it from layout, once an animation ends; start and
     * repeat events are ignored.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    	@Override 
		public final void onAnimationEnd( Animation animation ) {
    		SlidingPanel.this.setVisibility( View.GONE );
        }
		
		@Override 
		public final void onAnimationRepeat( Animation animation ) {
		}
		
		@Override 
		public final void onAnimationStart( Animation animation ) {
		}
    };

	// ===========================================================
	// static classes
	// ===========================================================

	static class SavedState extends BaseSavedState {
		/**
		 * The single int saved alongside the view's base state.
		 */
		int value;

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			// Read order must match writeToParcel: superclass state first, then value.
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		/**
		 * Lets the Parcelable machinery rebuild SavedState objects and arrays from a Parcel.
		 */
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

            @Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	public SlidingPanel( Context context, AttributeSet attrs ) {
		super( context, attrs );

		// Reads this view's declared attributes from the XML.
		TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.SlidingPanel, 0, 0 );

		// duration
		duration = typedArray.getInt( R.styleable.SlidingPanel_duration, 300 );

		// cleanup
		typedArray.recycle();

        // Loaded from R.anim.fade and kept in fadeAnimation.
        fadeAnimation = AnimationUtils.loadAnimation( context, R.anim.fade );
	}
}
