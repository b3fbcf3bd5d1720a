package com.hb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the modified PinnedSectionListView, which no registry serves. Sections are not
 * pinned. A horizontal swipe to the left on a row whose slide view is tagged 1 moves that view
 * aside and enables the row's slide menu; a swipe back, or a touch on another row, closes it.
 */
public class PinnedSectionListView extends ListView
{
	/**
	 * isItemViewTypePinned is never asked here; the library pins rows whose view types it marks
	 * true.
	 */
	public interface PinnedSectionListAdapter extends ListAdapter
	{
		boolean isItemViewTypePinned(int viewType);
	}

	private int mSlideViewId;
	private int mSlideMenuId;
	private View mOpenView;
	private View mTouchView;
	private float mDownX;
	private float mDownY;
	private boolean mSwallow;

	public PinnedSectionListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setSlideViewId(int id)
	{
		mSlideViewId = id;
	}

	public void setSlideMenuId(int id)
	{
		mSlideMenuId = id;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
		{
			mDownX = ev.getX();
			mDownY = ev.getY();
			View row = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
			mTouchView = row == null ? null : row.findViewById(mSlideViewId);
			mSwallow = mOpenView != null && mOpenView != mTouchView;
			if (mSwallow)
			{
				close();
				return true;
			}
		} else if (mSwallow)
		{
			return true;
		} else if (action == MotionEvent.ACTION_UP && mTouchView != null)
		{
			float dx = ev.getX() - mDownX;
			if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY))
			{
				if (dx < 0 && Integer.valueOf(1).equals(mTouchView.getTag()))
				{
					open(mTouchView);
				} else
				{
					close();
				}
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void open(View slideView)
	{
		View menu = ((View) slideView.getParent()).findViewById(mSlideMenuId);
		slideView.setTranslationX(-menu.getWidth());
		menu.setEnabled(true);
		mOpenView = slideView;
	}

	private void close()
	{
		if (mOpenView != null)
		{
			mOpenView.setTranslationX(0);
			((View) mOpenView.getParent()).findViewById(mSlideMenuId).setEnabled(false);
			mOpenView = null;
		}
	}
}
