package com.quaderio.slow_rock_songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
extends GridLayoutManager
{

	/**
	 * the weak reference to our recyclerview
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;

	/**
	 * the span count last set using setSpanCount
	 */
	protected int spanCount;

	/**
	 * the span count given to the creator, from which the span count is calculated
	 */
	protected final int modelSpanCount;

	/**
	 * the creator of this layoutmanager, which is passed to the GridLayoutManager creator
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.modelSpanCount = spanCount;
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * calculates the span count
	 */
	protected final int calculateSpanCount(int modelSpanCount)
	{
		// Calculate the column width and span count
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null)
		{
			return modelSpanCount;
		}
		else
		{
			int span = modelSpanCount;
			Context context = recyclerView.getContext();
			if (recyclerView.getWidth() == 0)
			{
				// A width of 0 means the view has not been laid out yet. The model count is
				// returned for now, and a one-shot listener recomputes the count once a width
				// exists.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			}
			else if (DisplayUtils.shouldAdaptColumns(context))
			{
				int recyclerViewWidth = recyclerView.getWidth();
				int columnWidth = DisplayUtils.getBaseWidth(context) / modelSpanCount;
				int spanToUse = modelSpanCount;
				// Candidates start at the model count and only go up, at most 9 values. For
				// example, a base width of 1200 with a model of 3 gives 400-pixel columns. In a
				// 1800-pixel view, spans 3, 4, 5 and 6 give differences of 200, 50, 40 and 100, so
				// the loop stops at 6 and uses 5.
				int smallestDifference = Integer.MAX_VALUE;
				int previousDifference = Integer.MAX_VALUE;
				int offset = 0;
				// try up to 9 span counts, stop as soon as the difference starts growing again
				while (offset < 9)
				{
					int candidateSpan = modelSpanCount + offset;
					int spanDiff = Math.abs((recyclerViewWidth / candidateSpan) - columnWidth);
					if (spanDiff < smallestDifference)
					{
						spanToUse = candidateSpan;
						smallestDifference = spanDiff;
					}
					else if (spanDiff > previousDifference)
					{
						break;
					}
					offset++;
					previousDifference = spanDiff;
				}

				span = spanToUse;
			}
			return span;
		}
	}


	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// The reference is set before the span is computed, so calculateSpanCount can see the
		// view.
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		this.setSpanCount(calculateSpanCount(this.modelSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Dropping the reference on detach means the manager holds no view. calculateSpanCount
		// then returns its input unchanged.
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * the global layout listener used to remove itself and calculate the span count again
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		/**
		 * the recycler view observed by this listener
		 */
		private RecyclerView recyclerView;

		/**
		 * the constructor of this listener
		 */
		public ColumnLayoutListener(RecyclerView iRecyclerView)
		{
			this.recyclerView = iRecyclerView;
		}

		/**
		 * when a global layout change was detected we're going to
		 * remove this listener and calculate the span count again
		 */
		@Override
		public final void onGlobalLayout()
		{
			RecyclerView recyclerView = this.recyclerView;
			// Below API 16 the removal method has the older name. The listener is removed first so
			// it runs only once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager lm = (GridLayoutManager)this.recyclerView.getLayoutManager();
			lm.setSpanCount(calculateSpanCount(modelSpanCount));
		}
	}

}
