// Stand-in for the ExpandableLayout library (com.github.aakira.expandablelayout), which no registry serves.
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that expands and collapses by showing and hiding itself, without animation.
 * Starts expanded.
 */
public class ExpandableRelativeLayout extends RelativeLayout
{
    private boolean expanded = true;

    public ExpandableRelativeLayout(Context context)
    {
        super(context);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void expand()
    {
        expanded = true;
        setVisibility(View.VISIBLE);
    }

    public void collapse()
    {
        expanded = false;
        setVisibility(View.GONE);
    }

    public void toggle()
    {
        if (expanded)
            collapse();
        else
            expand();
    }

    public boolean isExpanded()
    {
        return expanded;
    }
}
