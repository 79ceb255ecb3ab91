// Stand-in for the MaterialDateRangePicker library (com.borax12.materialdaterangepicker), which no registry serves.
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Type only: the stand-in TimePickerDialog passes null where the library passes its clock view.
 */
public class RadialPickerLayout extends View
{
    public RadialPickerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
