/*
 * Turns vertical nested scrolling and flings into a direction code for subclasses: 1 for positive
 * dy or velocity, -1 for negative ones, and 0 before any has been set. Pre-scroll deltas are
 * summed, and the direction flips only when a delta's sign opposes the running sum, which then
 * restarts from zero. Every pre-scroll event reports the current direction through
 * onScrollDirectionChanged, changed or not, while flings report through onFlingDirection. Only
 * vertical nested scrolls are accepted.
 */
package it.pelnovex.common.gui;

import android.content.Context;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;

public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V>
{
    private int nestedScrollOffset = 0;
    private int preScrollOffset = 0;
    private int nestedScrollDirection = 0;
    /**
     * Shared by pre-scroll and fling handling, so a fling also changes the direction that later
     * pre-scrolls report.
     */
    private int scrollDirection = 0;
    
    public VerticalScrollingBehavior() {
    }
    
    public VerticalScrollingBehavior(final Context context, final AttributeSet set) {
        super(context, set);
    }
    
    @Override
    public WindowInsetsCompat onApplyWindowInsets(final CoordinatorLayout coordinatorLayout, final V v, final WindowInsetsCompat insets) {
        return super.onApplyWindowInsets(coordinatorLayout, v, insets);
    }
    
    @Override
    public boolean onNestedFling(final CoordinatorLayout coordinatorLayout, final V v, final View view, final float velocityX, final float velocityY, final boolean consumed) {
        super.onNestedFling(coordinatorLayout, v, view, velocityX, velocityY, consumed);
        // Sets the shared direction from the velocity's sign, with 0 counting as -1; the
        // subclass's answer is returned as whether the fling was consumed.
        this.scrollDirection = ((velocityY > 0.0f) ? 1 : -1);
        return this.onFlingDirection(v, this.scrollDirection);
    }
    
    @Override
    public boolean onNestedPreFling(final CoordinatorLayout coordinatorLayout, final V v, final View view, final float velocityX, final float velocityY) {
        return super.onNestedPreFling(coordinatorLayout, v, view, velocityX, velocityY);
    }
    
    protected abstract boolean onFlingDirection(final V v, final int direction);
    
    @Override
    public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout, final V v, final View view, final int dx, final int dy, final int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, v, view, dx, dy, consumed);
        // Example from rest: dy +5 leaves the direction at 0 and the sum at 5; dy -3 then flips it
        // to -1 and makes the sum -3; dy +4 flips it to 1 with a sum of 4.
        if (dy > 0 && this.preScrollOffset < 0) {
            this.preScrollOffset = 0;
            this.scrollDirection = 1;
        }
        else if (dy < 0 && this.preScrollOffset > 0) {
            this.preScrollOffset = 0;
            this.scrollDirection = -1;
        }
        this.preScrollOffset += dy;
        // Called on every pre-scroll, so subclasses see repeats of the same direction.
        this.onScrollDirectionChanged(v, this.scrollDirection);
    }
    
    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final V v, final View view, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, v, view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Same sign-reset rule as onNestedPreScroll, applied to unconsumed scroll in separate
        // fields.
        if (dyUnconsumed > 0 && this.nestedScrollOffset < 0) {
            this.nestedScrollOffset = 0;
            this.nestedScrollDirection = 1;
        }
        else if (dyUnconsumed < 0 && this.nestedScrollOffset > 0) {
            this.nestedScrollOffset = 0;
            this.nestedScrollDirection = -1;
        }
        this.nestedScrollOffset += dyUnconsumed;
    }
    
    @Override
    public void onNestedScrollAccepted(final CoordinatorLayout coordinatorLayout, final V v, final View view, final View view2, final int nestedScrollAxes) {
        super.onNestedScrollAccepted(coordinatorLayout, v, view, view2, nestedScrollAxes);
    }
    
    @Override
    public Parcelable onSaveInstanceState(final CoordinatorLayout coordinatorLayout, final V v) {
        return super.onSaveInstanceState(coordinatorLayout, v);
    }
    
    public abstract void onScrollDirectionChanged(final V v, final int direction);
    
    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final V v, final View view, final View view2, final int nestedScrollAxes) {
        // accept only vertical nested scrolling
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0x0;
    }
    
    @Override
    public void onStopNestedScroll(final CoordinatorLayout coordinatorLayout, final V v, final View view) {
        super.onStopNestedScroll(coordinatorLayout, v, view);
    }
}
