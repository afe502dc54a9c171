package com.renvolia.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The framework's text field, used in layouts.
 */
public class AimEditText extends EditText {

    /**
     * This (Context, AttributeSet) constructor is the one layout inflation calls.
     */
    public AimEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
