/*
 * Builds the wizard screen: content view, back button, title and a ViewPager. The pager's adapter
 * wraps a list of step pages that can change. It starts with the step 2, 3 and 4 windows at
 * positions 0 to 2; step 4 appends a result page and step 6 removes itself, both through
 * TransferPagerAdapter. Every page gets the same pager, so it can change position and reach the
 * adapter. Page selection is passed to the page at that position and also picks the title by
 * index. A full-screen tutorial dialog appears until it has been tapped once.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lormera.smsfsend.R;

import java.util.ArrayList;
import java.util.List;

public class TransferStepWindow implements IWindow, View.OnClickListener,ViewPager.OnPageChangeListener {

	private Activity ctx;

	private TextView titleText;

	private ViewPager pages;
	private Button   returnButton;

	/**
	 * The same list object is given to the adapter, so the adapter's add and remove calls change
	 * what onPageSelected looks up.
	 */
	private List<IStepWindow> pagesList;
	/**
	 * Indexed by page position from onPageSelected: phone, send, code entry, then the result page.
	 */
	private String[] titles = { "输入号码", "号码验证", "号码验证", "转信设置", "转信设置" };

	public TransferStepWindow(Activity ctx) {
		this.ctx = ctx;
		initView();
		initData();
	}

	private void initView(){
		ctx.setContentView(R.layout.layout_transfer_step);
		returnButton = (Button) ctx.findViewById(R.id.bt_back);
		returnButton.setOnClickListener(this);
		pages = (ViewPager) ctx.findViewById(R.id.pages);
		pages.setOnPageChangeListener(this);
		pages.setScrollContainer(false);
		titleText = (TextView) ctx.findViewById(R.id.tv_title);
		// The tutorial flag lives under "initTransfer" in the "doudou" preferences. Only a tap on
		// rl_top writes true. Closing the dialog any other way leaves the flag false, so the
		// tutorial shows again next time.
		final SharedPreferences sp = ctx.getSharedPreferences("doudou", Context.MODE_PRIVATE);
		boolean tutorialShown = sp.getBoolean("initTransfer", false);
		// Show the tutorial overlay only the first time
		if (!tutorialShown) {
			final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.layout_transfer_tutorial);
			View layout = dialog.findViewById(R.id.rl_top);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sp.edit().putBoolean("initTransfer", true).commit();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}
	
	private void initData() {
		pagesList = new ArrayList<IStepWindow>();
		pagesList.add(this.getStepView2());
		pagesList.add(this.getStepView3());
		pagesList.add(this.getStepView4());
		// The order of the list sets the pager positions that the step pages hard-code: 0 is the
		// number, 1 is sending, 2 is code entry.
		PagerAdapter adapter = new TransferPagerAdapter(pagesList);
		pages.setAdapter(adapter);
	}

	private IStepWindow getStepView1() {
		return new TransferStep1Window(ctx, pages);
	}

	private IStepWindow getStepView2() {
		return new TransferStep2Window(ctx, pages);
	}
	
	private IStepWindow getStepView3() {
		return new TransferStep3Window(ctx, pages);
	}
	
	private IStepWindow getStepView4() {
		return new TransferStep4Window(ctx, pages);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onRestart() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			ctx.finish();
			break;
		case R.id.rl_start:
			// A new window calls setContentView again and installs a new adapter with fresh step
			// pages.
			new TransferStepWindow(ctx);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// The argument is a scroll state, not a position; it goes to the current page.
		pagesList.get(pages.getCurrentItem()).onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The position indexes both pagesList and titles. For example, the success or failure page
		// at position 3 gets titles[3].
		pagesList.get(position).onPageSelected(position);
		titleText.setText(titles[position]);
	}

	/**
	 * Adapter over the shared, mutable page list. It attaches and detaches each page's single root
	 * view directly in the pager.
	 */
	public class TransferPagerAdapter extends PagerAdapter {

		private List<IStepWindow> views = null;

		public TransferPagerAdapter(List<IStepWindow> views) {
			this.views = views;
		}

		/**
		 * Appends the page and notifies, so getCount grows and the pager can show the new index.
		 */
		public void addView(IStepWindow view) {
			this.views.add(view);
			this.notifyDataSetChanged();
		}
		
		/**
		 * Removes the page by equals, which the step window classes here do not override, so the
		 * instance passed in is the one removed.
		 */
		public void removeView(IStepWindow rootView) {
			this.views.remove(rootView);
			this.notifyDataSetChanged();
		}
		
		@Override
		public void finishUpdate(View container) {
			
		}
		
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// The pager hands back the page view instantiateItem returned, even when removeView has
			// already taken that page out of the list.
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position).getView());
			return views.get(position).getView();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null keeps no adapter state, so restoreState has nothing to apply.
			return null;
		}

		@Override
		public void startUpdate(View container) {
			
		}
	}
}
