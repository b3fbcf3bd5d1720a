package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: it takes the window's content,
 * keeps the menu view behind it, and slides the content aside to show the menu. It has no drag
 * gesture and no fade.
 */
public class SlidingMenu extends FrameLayout
{
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;

	private View mContent;
	private View mMenu;
	private int mBehindOffset;
	private boolean mMenuShowing;
	private boolean mSlidingEnabled = true;

	public SlidingMenu(Context context)
	{
		super(context);
	}

	/**
	 * Ignored: the menu always opens on the left, where the library also honours RIGHT and
	 * LEFT_RIGHT.
	 */
	public void setMode(int mode)
	{
	}

	public void setTouchModeAbove(int touchMode)
	{
	}

	public void setFadeDegree(float degree)
	{
	}

	public void setFadeDegreeAbove(float degree)
	{
	}

	public void attachToActivity(Activity activity, int slideStyle)
	{
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		mContent = decor.getChildAt(0);
		decor.removeView(mContent);
		addView(mContent);
		decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Width in pixels of the content left in view while the menu shows.
	 */
	public void setBehindOffset(int offset)
	{
		mBehindOffset = offset;
	}

	public void setMenu(View menu)
	{
		mMenu = menu;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = mBehindOffset;
		addView(menu, 0, lp);
		menu.setVisibility(View.INVISIBLE);
	}

	public void showMenu()
	{
		mMenuShowing = true;
		mMenu.setVisibility(View.VISIBLE);
		mContent.setTranslationX(getWidth() - mBehindOffset);
	}

	public void showContent()
	{
		mMenuShowing = false;
		mContent.setTranslationX(0);
		mMenu.setVisibility(View.INVISIBLE);
	}

	public void toggle()
	{
		if (mMenuShowing)
		{
			showContent();
		} else
		{
			showMenu();
		}
	}

	public boolean isMenuShowing()
	{
		return mMenuShowing;
	}

	/**
	 * Kept for the pages that scroll sideways; this stand-in slides only through its calls.
	 */
	public void setSlidingEnabled(boolean enabled)
	{
		mSlidingEnabled = enabled;
	}

	public boolean isSlidingEnabled()
	{
		return mSlidingEnabled;
	}
}
