/*
 * Builds the home screen inside the host activity: it sets the act_index layout, fills its
 * ListView with four tappable menu rows separated by hidden spacer rows, and forwards
 * onPause/onResume to MobclickAgent. Each row's listener either launches another activity with
 * reorder-to-front and no-animation flags or opens the feedback screen. Three of the four rows
 * also record a click event, both with MobclickAgent and with AppContent.postBackLogService. All
 * setup happens in the constructor, so the lifecycle methods the host calls only need to handle
 * session tracking.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;

import java.util.ArrayList;
import java.util.List;

public class IndexWindow implements IWindow {

	private ListView menuListView;
	private Activity activity;

	/**
	 * The content view must be set before initView, because lv_menu can only be found once the
	 * layout is attached. initData must run after initView, since it hands the adapter to
	 * menuListView.
	 */
	public IndexWindow(Activity activity) {
		this.activity = activity;
		activity.setContentView(R.layout.act_index);
		initView();
		initData();
	}

	private void initView() {
		menuListView = (ListView) activity.findViewById(R.id.lv_menu);
		// Removes the list's own divider and press highlight. Row appearance is then left to the
		// background that MenuAdapter.getView sets on each row.
		menuListView.setDivider(null);
		menuListView.setSelector(android.R.color.transparent);
	}

	/**
	 * Adds entries in display order (item, spacer, item, spacer, item, spacer, item), giving seven
	 * adapter positions of which four are visible.
	 */
	private void initData() {
		MenuAdapter adapter = new MenuAdapter(activity,
				R.layout.item_menu_item);
		adapter.addMenuItem(new MenuItem(R.drawable.icon, "节日短信", MenuItem.ROW_ONE,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								HolidayActivity.class);
						// REORDER_TO_FRONT brings an existing HolidayActivity forward instead of
						// stacking a new copy, and NO_ANIMATION skips the transition. The other
						// menu launches use the same pair.
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
								| Intent.FLAG_ACTIVITY_NO_ANIMATION);
						activity.startActivity(intent);
					}
				}));

		// entries without a title are rendered as hidden spacer rows
		adapter.addMenuItem(new MenuItem());

		adapter.addMenuItem(new MenuItem(R.drawable.icon, "转信",
				MenuItem.ROW_ONE, new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The "transfer" flag in the "doudou" preferences picks the destination.
						// True opens TransferManagerActivity; false, including when the key was
						// never written, opens TransferStepActivity.
						SharedPreferences sp = activity.getSharedPreferences(
								"doudou", Context.MODE_PRIVATE);
						boolean tran = sp.getBoolean("transfer", false);
						// Both events are logged before navigating, whichever activity is chosen
						// below.
						MobclickAgent.onEvent(activity, "index_click",
								"index_click_transfer");
						AppContent.postBackLogService
								.noticeAopUserLog("index_click_transfer");
						if (tran) {
							Intent intent = new Intent(activity,
									TransferManagerActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT	| Intent.FLAG_ACTIVITY_NO_ANIMATION);
							activity.startActivity(intent);
						} else {
							Intent intent = new Intent(activity,
									TransferStepActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT	| Intent.FLAG_ACTIVITY_NO_ANIMATION);
							activity.startActivity(intent);
						}
					}
				}));

		adapter.addMenuItem(new MenuItem());

		adapter.addMenuItem(new MenuItem(R.drawable.icon, "写短信",
				MenuItem.ROW_ONE, new OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(activity,
								SmsEditSendActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
								| Intent.FLAG_ACTIVITY_NO_ANIMATION);
						activity.startActivity(intent);
						// Unlike the transfer row, this row logs after startActivity; the launch
						// is not affected by the logging calls.
						MobclickAgent.onEvent(activity, "index_click",
								"index_click_sendbox");
						AppContent.postBackLogService
								.noticeAopUserLog("index_click_sendbox");
					}
				}));

		adapter.addMenuItem(new MenuItem());

		adapter.addMenuItem(new MenuItem(R.drawable.icon, "用户反馈",
				MenuItem.ROW_ONE, new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Feedback opens through UMFeedbackService rather than an Intent, so no
						// launch flags apply here.
						UMFeedbackService.openUmengFeedbackSDK(activity);
						MobclickAgent.onEvent(activity, "index_click",
								"index_click_feedback");
						AppContent.postBackLogService
								.noticeAopUserLog("index_click_feedback");

					}
				}));

		// The adapter is attached only after all seven entries are added, so the
		// notifyDataSetChanged calls made by addMenuItem before this point reach no list.
		menuListView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
		// Only onPause and onResume do work in this window; they pair up so MobclickAgent sees
		// each visible period of the host activity.
		MobclickAgent.onPause(activity);
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(activity);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Describes one row. A null title marks a spacer. state picks one of four background
	 * selectors; any other value leaves the row layout's own background.
	 */
	private class MenuItem {

		public static final int ROW_ONE = 0;
		public static final int ROW_TOP = 1;
		public static final int ROW_CENTER = 2;
		public static final int ROW_BOTTOM = 3;

		private int icon;
		private String title;
		private int state;
		private OnClickListener clickListener;

		/**
		 * Builds a spacer entry: title null, icon 0, state 0 (ROW_ONE) and no listener. Only the
		 * null title matters, because getView tests it before reading anything else.
		 */
		public MenuItem() {
			this.title = null;
		}

		public MenuItem(int icon, String title, int state,
				OnClickListener clickListener) {
			this.icon = icon;
			this.title = title;
			this.state = state;
			this.clickListener = clickListener;
		}

	}

	private class MenuAdapter extends BaseAdapter {

		private Context ctx;
		/**
		 * Layout inflated for visible rows; spacer rows always use index_item_02 instead.
		 */
		private int rowId;
		private List<MenuItem> items;

		public MenuAdapter(Context ctx, int rowId) {
			super();
			this.ctx = ctx;
			this.rowId = rowId;
			items = new ArrayList<MenuItem>();
		}

		public void addMenuItem(MenuItem item) {
			items.add(item);
			notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Returns the position itself, boxed, rather than the MenuItem; getItemId returns the same
		 * number.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is never reused: every call inflates a fresh view, so the result does not
		 * depend on what view the list passes back in.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			MenuItem item = items.get(position);
			// A spacer row is inflated but set GONE and non-clickable, so it occupies a position
			// without showing or reacting.
			if (item.title == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.index_item_02, null);
				convertView.setClickable(false);
				convertView.setVisibility(View.GONE);
			} else {

				convertView = LayoutInflater.from(ctx).inflate(rowId, null);
				RelativeLayout row = (RelativeLayout) convertView
						.findViewById(R.id.rl_row);
				ImageView ivImage = (ImageView) convertView
						.findViewById(R.id.iv_image);
				TextView tvTitle = (TextView) convertView
						.findViewById(R.id.tv_title);
				ivImage.setImageResource(item.icon);
				tvTitle.setText(item.title);

				// Example: the four visible rows all pass ROW_ONE, so each gets
				// selector_index_row_one.
				if (item.state == MenuItem.ROW_ONE) {
					row.setBackgroundResource(R.drawable.selector_index_row_one);
				} else if (item.state == MenuItem.ROW_TOP) {
					row.setBackgroundResource(R.drawable.selector_index_row_top);
				} else if (item.state == MenuItem.ROW_CENTER) {
					row.setBackgroundResource(R.drawable.selector_index_row_center);
				} else if (item.state == MenuItem.ROW_BOTTOM) {
					row.setBackgroundResource(R.drawable.selector_index_row_bottom);
				}
				// Clicks are wired to rl_row inside each row, not to the ListView's item-click
				// callback, so only entries built with a listener respond to taps.
				if (item.clickListener != null) {
					row.setClickable(true);
					row.setOnClickListener(item.clickListener);
				}
			}
			return convertView;
		}
	}

}
