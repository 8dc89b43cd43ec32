/*
 * Shows, as a chat-style list, the type 7 messages of one SMS thread, chosen by the "tid" intent
 * extra. initData runs the content-provider query off the main thread with an AsyncTask. When the
 * query finishes, it hides the loading text, shows the list and binds the Cursor through a
 * SimpleCursorAdapter. That adapter hands each row to this activity's setViewValue, which fills in
 * the date line and the message bubble and picks the bubble background from the message type and
 * status.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormera.smsfsend.R;
import com.lormera.smsfsend.utils.CalendarUtil;
import com.lormera.smsfsend.utils.StringUtil;

public class SmsTransferDetailActivity extends Activity implements
		View.OnClickListener, SimpleCursorAdapter.ViewBinder {
	private Button backButton;
	private TextView titleView;
	private TextView subtitleView;
	private ListView listView;
	private TextView loadingView;
	private int tid;
	private Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_transfer_detail);
		ctx = this;
		initView();
		initData();
		initListener();
	}

	private void initListener() {
		backButton.setOnClickListener(this);
	}

	private void initData() {
		Intent intent = getIntent();
		// A missing extra gives 0, and an id that is not above 0 skips the query, so the loading
		// text stays visible and the list gets no adapter.
		tid = intent.getIntExtra("tid", 0);
		if (tid > 0) {
			new AsyncTask<Integer, Void, Cursor>() {
				protected Cursor doInBackground(Integer... params) {
					// Rows come back oldest first by date, with the columns listed in
					// SmsListWindow.projection.
					return ctx
							.getContentResolver()
							.query(Uri.parse("content://sms"), SmsListWindow.projection,
									"thread_id=? and type=?",
									new String[] { String.valueOf(tid), "7" },
									"date asc");
				}

				protected void onPostExecute(Cursor result) {
					super.onPostExecute(result);
					loadingView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// Only "_id" is mapped, to the row container, so the binder is called once per
					// row and does all the filling itself.
					SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx,
							R.layout.item_transfer_chat, result,
							new String[] { "_id" },
							new int[] { R.id.rl_row });
					adapter.setViewBinder(SmsTransferDetailActivity.this);
					listView.setAdapter(adapter);
					// Because rows are oldest first, selecting the last index scrolls to the
					// newest message.
					listView.setSelection(adapter.getCount() - 1);
				}
			}.execute(tid);

		}
	}

	private void initView() {
		backButton = (Button) findViewById(R.id.bt_back);
		titleView = (TextView) findViewById(R.id.tv_title);
		subtitleView = (TextView) findViewById(R.id.tv_subtitle);
		loadingView = (TextView) findViewById(R.id.tv_loading);
		listView = (ListView) findViewById(R.id.lv_list);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the list's Cursor, if the query gave one.
		if (listView.getAdapter() != null)
			((SimpleCursorAdapter) listView.getAdapter()).changeCursor(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads address, body, type, status and date straight from the cursor by column name, so the
	 * query projection must include all of them. Returning true stops SimpleCursorAdapter from
	 * applying its own binding to the row.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		TextView dateView = (TextView) view.findViewById(R.id.tv_date);
		TextView leftContent = (TextView) view
				.findViewById(R.id.tv_left_content);
		TextView rightContent = (TextView) view
				.findViewById(R.id.tv_right_content);
		cursor.getInt(cursor.getColumnIndex("_id"));
		String address = cursor.getString(cursor
				.getColumnIndex("address"));
		String body = cursor.getString(cursor
				.getColumnIndex("body"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		int status = cursor
				.getInt(cursor.getColumnIndex("status"));
		String[] addrs = new String[0];
		if (!StringUtil.isEmpty(address)) {
			address.split("，");
		}
		long date = cursor.getLong(cursor.getColumnIndex("date"));
		// The date line is the converted timestamp, followed by a sent-to label and the raw
		// address.
		String str = CalendarUtil.convertTime(date);
		str += "发送至 " + address;
		dateView.setText(str);
		// Type 1 rows show the body in the right bubble, and every other type in the left one. All
		// rows from initData's query have type 7, so they land on the left with the type 7
		// backgrounds.
		if (type == 1) {
			leftContent.setVisibility(View.GONE);
			rightContent.setVisibility(View.VISIBLE);
			rightContent.setText(body);
		} else {
			rightContent.setVisibility(View.GONE);
			leftContent.setVisibility(View.VISIBLE);
			leftContent.setText(body);
		}
		if (type == 3) {
			// drafts keep the default bubble
		} else if (type == 4) {
			if (status == 64) {
				String statusStr = "正在发送";
				if (addrs.length > 1) {
					statusStr = String.format("正在发送(?人)", addrs.length);
				}
			} else if (status == 128) {
				// Status 128 on a type 4 row, and every type 5 row, switch both bubbles to the
				// failure drawables.
				leftContent
						.setBackgroundResource(R.drawable.selector_pop_fail_left);
				rightContent
						.setBackgroundResource(R.drawable.selector_pop_fail_right);
				if (addrs.length > 1) {
					String statusStr = String.format("发送失败(?人)", addrs.length);
				}
			}
		} else if (type == 5) {
			leftContent
					.setBackgroundResource(R.drawable.selector_pop_fail_left);
			rightContent
					.setBackgroundResource(R.drawable.selector_pop_fail_right);
			if (addrs.length > 1) {
				String statusStr = String.format("发送失败(?人)", addrs.length);
			}
		} else if (type == 6) {
			// Type 6 uses the left timed drawable on both sides.
			leftContent.setBackgroundResource(R.drawable.selector_pop_time_left);
			rightContent
					.setBackgroundResource(R.drawable.selector_pop_time_left);
		} else if (type == 7) {
			leftContent
					.setBackgroundResource(R.drawable.selector_pop_zhuanxin_left);
			rightContent
					.setBackgroundResource(R.drawable.selector_pop_zhuanxin_right);

		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		}
	}
}
