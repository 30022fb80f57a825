/*
 * Moves a bottom-anchored view by its own height when nested content scrolls or flings with
 * direction 1, and back to 0 when the direction is -1, animating translationY over 100 ms. While a
 * Snackbar is shown the view ignores scrolling and is moved by updateForSnackbar instead;
 * scrolling resumes when the Snackbar is removed. Every dependency check also lets a
 * SnackbarAdjuster, picked once by API level, keep the Snackbar clear of the view, by padding from
 * Lollipop on or by bottom margin before it. On layout it may set elevation on a child found by
 * the id read from the layout attributes.
 */
package it.pelnovex.common.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

public final class BottomNavigationBehavior<V extends View> extends VerticalScrollingBehavior<V>
{
    private static final Interpolator decelerateInterpolator;
    private final SnackbarAdjuster snackbarAdjuster = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new PaddingSnackbarAdjuster() : new MarginSnackbarAdjuster();
    /**
     * Attributes read by the XML constructor; getResourceId and getDimensionPixelSize index into
     * this array, so 0 is the id and 1 the elevation.
     */
    int[] styleAttrs = new int[] { android.R.attr.id, android.R.attr.elevation };
    private ViewGroup elevationView;
    private int elevationViewId;
    private ViewPropertyAnimatorCompat translationAnimator;
    private boolean isHidden = false;
    /**
     * -1 until an adjuster records the first Snackbar height it sees; later Snackbars reuse that
     * value.
     */
    private int snackbarHeight = -1;
    private boolean scrollingEnabled = true;
    private boolean translatedWithSnackbar = false;
    /**
     * Starts as 8 and, in the XML constructor, is turned from dp into pixels as the fallback, e.g.
     * 16 px at density 2. With the no-argument constructor it stays 8 and is applied as pixels.
     */
    private int elevation = 8;
    
    public BottomNavigationBehavior() {
    }
    
    public BottomNavigationBehavior(final Context context, final AttributeSet set) {
        super(context, set);
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, this.styleAttrs);
        this.elevationViewId = obtainStyledAttributes.getResourceId(0, -1);
        this.elevation = obtainStyledAttributes.getDimensionPixelSize(1, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.elevation, context.getResources().getDisplayMetrics()));
        obtainStyledAttributes.recycle();
    }
    
    private void updateForSnackbar(final View view, final V v, final boolean enableScrolling) {
        if (view instanceof Snackbar.SnackbarLayout) {
            this.scrollingEnabled = enableScrolling;
            // The first Snackbar event that finds the view moved snaps it back to 0 at once. After
            // that has happened, each later Snackbar event animates it to minus its height and
            // marks it hidden.
            if (!this.translatedWithSnackbar && ViewCompat.getTranslationY(v) != 0.0f) {
                ViewCompat.setTranslationY(v, 0.0f);
                this.isHidden = false;
                this.translatedWithSnackbar = true;
            }
            else if (this.translatedWithSnackbar) {
                this.isHidden = true;
                this.animateTranslation(v, -v.getHeight());
            }
        }
    }
    
    /**
     * Direction 1 hides the view and -1 shows it, each only when the hidden state actually changes
     * and scrolling is enabled; 0 does nothing.
     */
    private void handleScroll(final V v, final int direction) {
        if (this.scrollingEnabled) {
            if (direction == -1 && this.isHidden) {
                this.isHidden = false;
                this.animateTranslation(v, 0);
            }
            else if (direction == 1 && !this.isHidden) {
                this.isHidden = true;
                this.animateTranslation(v, v.getHeight());
            }
        }
    }
    
    /**
     * One animator is made lazily for the first view passed and then reused; cancelling the
     * running animation first lets a new target replace it midway.
     */
    private void animateTranslation(final V v, final int offset) {
        if (this.translationAnimator == null) {
            this.translationAnimator = ViewCompat.animate(v);
            this.translationAnimator.setDuration(100L);
            this.translationAnimator.setInterpolator(BottomNavigationBehavior.decelerateInterpolator);
        }
        else {
            this.translationAnimator.cancel();
        }
        this.translationAnimator.translationY(offset).start();
    }
    
    @Override
    public final void onScrollDirectionChanged(final V v, final int direction) {
        this.handleScroll(v, direction);
    }
    
    @Override
    protected final boolean onFlingDirection(final V v, final int direction) {
        this.handleScroll(v, direction);
        return true;
    }
    
    @Override
    public final boolean layoutDependsOn(final CoordinatorLayout coordinatorLayout, final V v, final View view) {
        // Runs for every sibling, not only Snackbars, and the adjusters ignore other views.
        // Returning true for Snackbar layouts makes CoordinatorLayout deliver
        // onDependentViewChanged and onDependentViewRemoved for them.
        this.snackbarAdjuster.adjust(view, v);
        return view instanceof Snackbar.SnackbarLayout;
    }
    
    @Override
    public final boolean onDependentViewChanged(final CoordinatorLayout coordinatorLayout, final V v, final View view) {
        this.updateForSnackbar(view, v, false);
        return super.onDependentViewChanged(coordinatorLayout, v, view);
    }
    
    @Override
    public final void onDependentViewRemoved(final CoordinatorLayout coordinatorLayout, final V v, final View view) {
        this.updateForSnackbar(view, v, true);
        super.onDependentViewRemoved(coordinatorLayout, v, view);
    }
    
    @Override
    public final boolean onLayoutChild(final CoordinatorLayout coordinatorLayout, final V v, final int layoutDirection) {
        final boolean onLayoutChild = super.onLayoutChild(coordinatorLayout, v, layoutDirection);
        // The lookup repeats on each layout until a view is found and is then cached; an id of 0
        // never matches.
        if (this.elevationView == null && this.elevationViewId != -1) {
            this.elevationView = ((this.elevationViewId == 0) ? null : ((ViewGroup)v.findViewById(this.elevationViewId)));
            if (this.elevationView != null) {
                ViewCompat.setElevation(this.elevationView, this.elevation);
            }
        }
        return onLayoutChild;
    }
    
    static {
        decelerateInterpolator = new android.support.v4.view.animation.LinearOutSlowInInterpolator();
    }
    
    private final class PaddingSnackbarAdjuster implements SnackbarAdjuster
    {
        @Override
        public final void adjust(final View snackbar, final View bottomView) {
            if (snackbar instanceof Snackbar.SnackbarLayout) {
                if (BottomNavigationBehavior.this.snackbarHeight == -1) {
                    BottomNavigationBehavior.this.snackbarHeight = snackbar.getHeight();
                }
                // Example: a 48 px Snackbar over a 56 px view gets 104 px of bottom padding.
                final int bottomPadding = BottomNavigationBehavior.this.snackbarHeight + bottomView.getMeasuredHeight();
                snackbar.setPadding(snackbar.getPaddingLeft(), snackbar.getPaddingTop(), snackbar.getPaddingRight(), bottomPadding);
            }
        }
    }
    
    private final class MarginSnackbarAdjuster implements SnackbarAdjuster
    {
        @Override
        public final void adjust(final View snackbar, final View bottomView) {
            if (snackbar instanceof Snackbar.SnackbarLayout) {
                if (BottomNavigationBehavior.this.snackbarHeight == -1) {
                    BottomNavigationBehavior.this.snackbarHeight = snackbar.getHeight();
                }
                // The margin lifts the Snackbar by the view height less its elevation, e.g. 56 - 8
                // = 48 px; the cast needs margin layout params.
                final int measuredHeight = bottomView.getMeasuredHeight();
                final int viewElevation = (int)ViewCompat.getElevation(bottomView);
                ((ViewGroup.MarginLayoutParams)snackbar.getLayoutParams()).bottomMargin = measuredHeight - viewElevation;
                // Raised so the view draws over the Snackbar; before KitKat the parent is also
                // laid out and redrawn so the new order shows.
                bottomView.bringToFront();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    bottomView.getParent().requestLayout();
                    ((View)bottomView.getParent()).invalidate();
                }
            }
        }
    }
    
    private interface SnackbarAdjuster
    {
        void adjust(View snackbar, View bottomView);
    }
}
