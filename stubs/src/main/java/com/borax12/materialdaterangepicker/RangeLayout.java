// Stand-in for the MaterialDateRangePicker library (com.borax12.materialdaterangepicker), which no registry serves.
package com.borax12.materialdaterangepicker;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The view both range dialogs show: the start and the end picker under their labels.
 */
public final class RangeLayout
{
    private RangeLayout()
    {
    }

    public static View of(Context context, View startPicker, View endPicker)
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(label(context, "Start"));
        layout.addView(startPicker);
        layout.addView(label(context, "End"));
        layout.addView(endPicker);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        return scrollView;
    }

    private static TextView label(Context context, String text)
    {
        TextView label = new TextView(context);
        label.setText(text);
        label.setPadding(24, 16, 24, 0);
        return label;
    }
}
