package com.stamp12cm.echosdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

/**
 * Stand-in for the 12CM Echoss stamp SDK's EchossLayout (a vendor library that is not served):
 * the screen area a physical Echoss stamp is pressed on. The real layout reads the stamp's touch
 * pattern and has the Echoss server authorize it; here {@link #pressStamp(String)} plays a stamp
 * whose authorization answered the given result code ("0000" is a valid stamp).
 */
public class EchossLayout extends FrameLayout {
    public EchossLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(DisplayMetrics metrics) {
    }

    /** A stamp pressed on the layout, authorized with the given result code. */
    public void pressStamp(String resultCode) {
        onStampAuthorized(resultCode, resultCode.equals("0000"));
    }

    /** Called with each pressed stamp's authorization. */
    protected void onStampAuthorized(String resultCode, boolean valid) {
    }
}
