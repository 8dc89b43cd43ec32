/*
 * Failure page that step 4 appends after a wrong code. Each of its four buttons first removes this
 * page from the adapter's list and then jumps back to an earlier position. Cancel goes to 1 (send
 * code), retry and code go to 2 (code entry), and phone goes to 0 (number entry). Removing the
 * page first brings the list back to three pages, so the next check on step 4 can append a result
 * page at index 3 again.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lormera.smsfsend.R;

public class TransferStep6Window implements IStepWindow, View.OnClickListener,ViewPager.OnPageChangeListener {

	private Activity ctx;

	private View rootView;
	private TextView tips1;
	private Button cancelButton;
	private Button phoneButton;
	private Button codeButton;
	private Button retryButton;

	private ViewPager pages;

	public TransferStep6Window(Activity ctx, ViewPager pages) {
		this.ctx = ctx;
		this.pages = pages;
		rootView = LayoutInflater.from(ctx).inflate(R.layout.layout_transfer_step6, null);
		initView();
		initData();
	}

	@Override
	public View getView() {
		return rootView;
	}

	private void initView() {
		tips1 = (TextView) rootView.findViewById(R.id.tv_tips1);
		codeButton = (Button) rootView.findViewById(R.id.bt_code);
		codeButton.setOnClickListener(this);
		phoneButton = (Button) rootView.findViewById(R.id.bt_phone);
		phoneButton.setOnClickListener(this);
		retryButton = (Button) rootView.findViewById(R.id.bt_retry);
		retryButton.setOnClickListener(this);
		cancelButton = (Button) rootView.findViewById(R.id.bt_cancel);
		cancelButton.setOnClickListener(this);
	}

	private void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_cancel:
			TransferStepWindow.TransferPagerAdapter adapter = (TransferStepWindow.TransferPagerAdapter) pages.getAdapter();
			// removeView itself calls notifyDataSetChanged; the bt_code branch relies on that call
			// alone.
			adapter.removeView(this);
			adapter.notifyDataSetChanged();
			// Returns to the send page, where a new code can be texted before another try.
			pages.setCurrentItem(1);
			break;
		case R.id.bt_retry:
			adapter = (TransferStepWindow.TransferPagerAdapter) pages.getAdapter();
			adapter.removeView(this);
			adapter.notifyDataSetChanged();
			pages.setCurrentItem(2);
			break;	
		case R.id.bt_code:
			adapter = (TransferStepWindow.TransferPagerAdapter) pages.getAdapter();
			adapter.removeView(this);
			pages.setCurrentItem(2);
			break;	
		case R.id.bt_phone:
			adapter = (TransferStepWindow.TransferPagerAdapter) pages.getAdapter();
			adapter.removeView(this);
			adapter.notifyDataSetChanged();
			// Returns to number entry. The old "phone" extra stays on the intent until a new
			// number passes the step 2 check.
			pages.setCurrentItem(0);
			break;	
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}

}
