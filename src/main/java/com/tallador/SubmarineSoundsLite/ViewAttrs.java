package com.tallador.SubmarineSoundsLite;

/**
 * Attribute arrays that custom views read.
 */
public final class ViewAttrs {

    public static final class Styleable {
        /** fit, referenceView, widthRatio, heightRatio, in the order AspectRatioImageView reads them. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
