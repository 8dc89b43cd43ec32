/*
 * Runs a three-page swipe tutorial whose pager is kept in step with a radio group, and leaves it
 * when the user moves past the second page. onCreate inflates the three pages into one list and
 * hands it to the adapter, so list index equals page position. Swiping reports the new page
 * through onPageSelected, which checks the matching radio button. Checking a button reports
 * through the radio listener, which moves the pager. Dragging from the second page toward the
 * third, or tapping the second page, calls finish(), which also opens WelcomeActivity when the
 * "is_first" extra was true.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.lormera.smsfsend.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity implements RadioGroup.OnCheckedChangeListener,
		ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Holds one button per page; only page_0 and page_1 are mapped to pager positions in both
	 * directions.
	 */
	private RadioGroup radioGroup;
	private ViewPager awesomePager;
	private AwesomePagerAdapter awesomeAdapter;
	/**
	 * The page views, built once and reused: the adapter adds and removes these same instances
	 * instead of inflating a view for each position.
	 */
	private List<View> mListViews;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Comes from the launching intent; when the extra is missing it is false, and finish() then
	 * opens nothing after the tutorial.
	 */
	private boolean isFirst;
	/**
	 * Tracks the checked state of any compound button that has this activity as its listener.
	 */
	private boolean isPlay = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tutorial);
		context = this;
		isFirst = getIntent().getBooleanExtra("is_first", false);

		mInflater = getLayoutInflater();
		radioGroup = (RadioGroup) findViewById(R.tutorial_id.radio_group);
		radioGroup.setOnCheckedChangeListener(this);
		mListViews = new ArrayList<View>();
		// Order sets the page number: getView0 is position 0, getView1 is position 1 and getView2
		// is position 2.
		mListViews.add(getView0());
		mListViews.add(getView1());
		mListViews.add(getView2());

		awesomeAdapter = new AwesomePagerAdapter(context, mListViews);
		awesomePager = (ViewPager) findViewById(R.tutorial_id.awesomepager);
		awesomePager.setAdapter(awesomeAdapter);
		awesomePager.setOnPageChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			isPlay = true;
		} else {
			isPlay = false;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids other than the two mapped buttons leave the pager where it is.
		switch (checkedId) {
		case R.tutorial_id.page_0:
			awesomePager.setCurrentItem(0);
			break;
		case R.tutorial_id.page_1:
			awesomePager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// scrolling past the second page leaves the tutorial
		if (position == 1) {
			// position is the leftmost visible page, so it stays 1 while the second page is
			// dragged toward the third; a drag of more than 2 px ends the activity before the
			// third page settles.
			if (positionOffsetPixels > 2) {
				finish();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Position 2 has no button case, so reaching the third page leaves the previous button
		// checked.
		switch (position) {
		case 0:
			radioGroup.check(R.tutorial_id.page_0);
			break;
		case 1:
			radioGroup.check(R.tutorial_id.page_1);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private View getView0() {
		// Each page inflates the same layout and then customizes its rl_top view; the parent is
		// null because the adapter attaches the view later.
		View view = mInflater.inflate(R.layout.layout_tutorial_new, null);
		RelativeLayout nextPage = (RelativeLayout) view.findViewById(R.id.rl_top);
		nextPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checking the button moves the pager through onCheckedChanged, so the radio group
				// and the pager change together from a single call.
				radioGroup.check(R.tutorial_id.page_1);
			}
		});
		return view;
	}

	private View getView1() {
		View view = mInflater.inflate(R.layout.layout_tutorial_new, null);
		RelativeLayout nextPage = (RelativeLayout) view.findViewById(R.id.rl_top);
		nextPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only the second page swaps its background; the first keeps the layout's own background.
		nextPage.setBackgroundResource(R.drawable.image_6);
		return view;
	}

	private View getView2() {
		View view = mInflater.inflate(R.layout.layout_tutorial_new, null);
		RelativeLayout nextPage = (RelativeLayout) view.findViewById(R.id.rl_top);
		// The third page clears its background and gets no click listener.
		nextPage.setBackgroundDrawable(null);
		return view;
	}

	@Override
	public void finish() {
		// Every exit path goes through here, so WelcomeActivity is launched whenever isFirst is
		// set, once: a drag calls this on each scroll step.
		if (isFirst && !isFinishing()) {
			startActivity(new Intent(context, WelcomeActivity.class));
		}
		super.finish();
	}

	/**
	 * Serves the prebuilt views, using each view itself as its page key.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public AwesomePagerAdapter(Context context, List<View> list) {
			this.mListViews = list;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView(mListViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state, so restoreState receives nothing to apply.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
