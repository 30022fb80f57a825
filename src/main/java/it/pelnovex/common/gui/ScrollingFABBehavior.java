/*
 * Moves a FloatingActionButton down as an AppBarLayout scrolls up, in proportion to how far the
 * bar has moved, on top of the default button behavior.
 */
package it.pelnovex.common.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.R;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class ScrollingFABBehavior extends FloatingActionButton.Behavior
{
    private int actionBarSize;
    
    public ScrollingFABBehavior(final Context context, final AttributeSet set) {
        final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
        // 0 when the theme has no actionBarSize.
        this.actionBarSize = (int)obtainStyledAttributes.getDimension(0, 0.0f);
        obtainStyledAttributes.recycle();
    }
    
    @Override
    public boolean layoutDependsOn(final CoordinatorLayout coordinatorLayout, final FloatingActionButton view, final View view2) {
        return super.layoutDependsOn(coordinatorLayout, view, view2) || view2 instanceof AppBarLayout;
    }
    
    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout coordinatorLayout, final FloatingActionButton floatingActionButton, final View view) {
        final boolean updateVisibilityForDependency = super.onDependentViewChanged(coordinatorLayout, floatingActionButton, view);
        if (view instanceof AppBarLayout) {
            // Offset is -(bottomMargin + height) * (barY / actionBarSize). With margin 16, height
            // 56, bar size 56 and bar y -28, the button moves down by 36 px; at y -56 it moves 72
            // px, fully past its margin.
            floatingActionButton.setTranslationY(-(((CoordinatorLayout.LayoutParams)floatingActionButton.getLayoutParams()).bottomMargin + floatingActionButton.getHeight()) * (view.getY() / this.actionBarSize));
        }
        return updateVisibilityForDependency;
    }
}
