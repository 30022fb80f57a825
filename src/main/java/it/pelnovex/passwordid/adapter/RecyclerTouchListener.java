/*
 * Turns touches on a RecyclerView into item clicks and item selections with a GestureDetector.
 * While the SelectionCallback reports selection mode, a single tap selects the row under it
 * instead of clicking it. Outside that mode, a tap reports onItemClick. A long press always
 * selects.
 */
package it.pelnovex.passwordid.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
	private GestureDetector gestureDetector;
    private RecyclerTouchListener.ItemActionListener listener;

	/**
	 * Gets adapter positions of the rows that are touched.
	 */
	public interface ItemActionListener {
		void onItemClick(int position);
        void onItemSelect(int position);

    }

	public RecyclerTouchListener(
			Context context, 
			final RecyclerView recyclerView, 
			final SelectionCallback selectionCallback, 
			RecyclerTouchListener.ItemActionListener listener) {
        this.listener=listener;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// In selection mode this returns false, so onInterceptTouchEvent reports no click
				// for the tap.
				if(selectionCallback.isSelecteditems()){
					View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
					if(child!=null && RecyclerTouchListener.this.listener!=null){
						// getChildAdapterPosition returns NO_POSITION (-1) for a row that is not
						// yet laid out.
						RecyclerTouchListener.this.listener.onItemSelect( recyclerView.getChildAdapterPosition(child) );
					}
					return false;
				}
				// Returning true is what makes onInterceptTouchEvent call onItemClick.
				return true;
			}
			@Override
			public void onLongPress(MotionEvent e) {
				View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
				if(child!=null && RecyclerTouchListener.this.listener!=null){
					RecyclerTouchListener.this.listener.onItemSelect( recyclerView.getChildAdapterPosition(child) );
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		View child = rv.findChildViewUnder(e.getX(), e.getY());
		// Because of the short-circuit, the detector only sees events over a child while a
		// listener is set.
		if(child!=null && listener!=null && gestureDetector.onTouchEvent(e)){
			listener.onItemClick( rv.getChildAdapterPosition(child) );
		}
		// Never intercepts, so the RecyclerView keeps scrolling and its children still receive
		// touches.
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		
	}
}
