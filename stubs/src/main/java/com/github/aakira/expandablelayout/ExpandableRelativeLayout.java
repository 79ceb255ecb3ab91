// Stand-in for the ExpandableLayout library (com.github.aakira.expandablelayout), which no registry serves.
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that expands and collapses by showing and hiding itself, without animation.
 * Starts expanded unless the layout makes it gone; while collapsed it stays hidden whatever
 * visibility it is given.
 */
public class ExpandableRelativeLayout extends RelativeLayout
{
    private boolean expanded;

    public ExpandableRelativeLayout(Context context)
    {
        super(context);
        expanded = true;
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        expanded = getVisibility() != View.GONE;
    }

    public void expand()
    {
        expanded = true;
        super.setVisibility(View.VISIBLE);
    }

    public void collapse()
    {
        expanded = false;
        super.setVisibility(View.GONE);
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(expanded ? visibility : View.GONE);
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
