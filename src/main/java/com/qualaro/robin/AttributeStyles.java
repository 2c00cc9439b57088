/*
 * Re-exports the styleable attribute arrays of the grid view and the crumb view, so widgets read
 * them through one class.
 */
package com.qualaro.robin;

import com.qualaro.carplus.R;

/**
 * The custom attribute sets the app's widgets read from their layout attributes.
 */
public class AttributeStyles {

    public static class AttributeStyleSet {
        public static final int[] GridViewAttributes = R.styleable.GridViewAttributes;
        public static final int[] CrumbViewAttrs = R.styleable.CrumbViewAttrs;
    }
}
