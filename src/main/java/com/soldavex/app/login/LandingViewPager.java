/*
 * Shows a swipeable three-page introduction and, from its last page, opens the login screen.
 * onCreate inflates the three page layouts once into mListViews, and the inner adapter gives the
 * ViewPager those same View instances, adding and removing them as pages come and go. Reaching the
 * third page wires its start button. A click on that button starts LoginView with empty extras and
 * finishes this activity.
 */
package com.soldavex.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.soldavex.app.R;

import java.util.ArrayList;
import java.util.List;

public class LandingViewPager extends Activity {
	
	private ViewPager myViewPager;
	private MyPagerAdapter myAdapter;
	/**
	 * Fixed page list in display order; its size is the page count and its index is the pager
	 * position.
	 */
	private List<View> mListViews;
	private LayoutInflater mInflater;
	private View layout1 = null;
	private View layout2 = null;
	private View layout3 = null;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_main);
		
		myAdapter = new MyPagerAdapter();
		myViewPager = (ViewPager)findViewById(R.id.landing_main);
		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();
		 
		layout1 = mInflater.inflate(R.layout.landing_p1, null);
		layout2 = mInflater.inflate(R.layout.landing_p2, null);	
		layout3 = mInflater.inflate(R.layout.landing_p3, null);
		mListViews.add(layout1);
		mListViews.add(layout2);
		mListViews.add(layout3);
		myViewPager.setAdapter(myAdapter);
		myViewPager.setCurrentItem(0);
		myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
				
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				
				
			}

			@Override
			public void onPageSelected(int position) {
				// the start button lives on the last page
				if(position == 2){
					// The button is found through the activity's view tree, which includes the
					// pager's attached pages. The listener is set again on each visit to position
					// 2, replacing the previous one.
					Button btn = (Button)findViewById(R.id.btn_start);
													
					btn.setOnClickListener(new View.OnClickListener(){	
						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(getApplicationContext(), LoginView.class);
							// Empty strings mean no preset school, no add-new mode and no user;
							// the empty currentUser is a String, not a User, so LoginView ends up
							// with a null user.
							intent.putExtra("schID", "");
							intent.putExtra("addNew", "");
							intent.putExtra("currentUser", "");
							startActivity(intent);
							finish();
						}
											
					});
				}
				
			}
			
		});

	}
	
	private class MyPagerAdapter extends PagerAdapter{

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(mListViews.get(position));
			
		}

		@Override
		public void finishUpdate(View container) {
			
			
		}

		@Override
		public int getCount() {
			
			return  mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
			
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
		
			// instantiateItem returns the page View itself as the key, so a page matches its key
			// by identity.
			return view == (object);

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
			
		}

		@Override
		public Parcelable saveState() {
			
			// Returning null keeps no adapter state; the pages are rebuilt in onCreate.
			return null;
		}

		@Override
		public void startUpdate(View container) {
			
			
		}
		
	}

}
