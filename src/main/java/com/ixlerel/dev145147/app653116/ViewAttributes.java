package com.ixlerel.dev145147.app653116;

/**
 * Attribute sets of the app's own views, read by index in their constructors.
 */
final class ViewAttributes {

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
