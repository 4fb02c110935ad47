package com.talvovio.tmk.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The edit box the layouts place for accounts, codes, passwords and amounts.
 */
public class CEditText extends EditText {

    public CEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
