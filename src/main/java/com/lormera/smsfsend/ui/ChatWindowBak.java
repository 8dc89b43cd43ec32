/*
 * Shows one SMS conversation, picked by the intent's "tid" extra, and lets the user write, send,
 * schedule and manage messages in it. The constructor runs in a fixed order. initData turns the
 * thread's phone numbers into Person entries; initUi and initListener then wire views that depend
 * on those persons. getData loads the thread's non-draft rows in the background into a list filled
 * through setViewValue, and initDraft puts a stored draft back into the editor. The persons list
 * and the tid field are shared by sending, scheduling, draft saving and the title popup, while
 * lifecycle methods, onActivityResult and finish are public entry points for the Activity passed
 * in.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.uibase.ResizeLayout;
import com.lormera.smsfsend.utils.CalendarUtil;
import com.lormera.smsfsend.utils.DateUtil;
import com.lormera.smsfsend.utils.DensityUtil;
import com.lormera.smsfsend.utils.SmsUtil;
import com.lormera.smsfsend.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 短信聊天页面
 */
public class ChatWindowBak implements IWindow, OnClickListener, ViewBinder,
		OnScrollListener {
	public static final String UPDATE_CHAT_SMS = "update_chat_sms";

	/**
	 * Activity whose content view is replaced in the constructor; every view lookup, query, dialog
	 * and activity start goes through it.
	 */
	private Activity ctx;

	private ListView lvSms;
	private TextView tvTitle;

	private ResizeLayout rootLayout = null;
	/**
	 * Created with the field, so it is bound to the thread that constructs the window; resize
	 * callbacks post to it instead of changing views directly.
	 */
	private InputHandler mHandler = new InputHandler();
	private static final int MSG_RESIZE = 1;

	/**
	 * Values carried in msg.arg1 of MSG_RESIZE messages and read by onPageSizeChange.
	 */
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	private Button btBack, handle, btHeName, btMyName, btName, btData, btSend,
			btTimeSend;
	private ImageButton ibCall;

	private EditText etContent;
	private TextView tvContent; // 当前输入字数文本显示

	/**
	 * Request code shared by the my-name and signature dialogs, so onActivityResult inserts either
	 * result the same way at the cursor.
	 */
	private final static int CODE_NAME = 2;
	private final static int CODE_HOLIDAY = 300;

	private static final String TAG = "ChatWindow";

	private SlidingDrawer drawer;

	private InputMethodManager imm = null;

	private View vDrawer;

	/**
	 * Thread id from the intent's "tid" extra, 0 when absent; then no persons are loaded, and
	 * saveDraft looks the thread up by phone numbers.
	 */
	private int tid;
	/**
	 * Recipients of the thread in address order, filled only by initData and read by the title,
	 * call button, sending, scheduling, drafts and popup.
	 */
	private List<Person> persons;

	private TextView tvLoading;

	/**
	 * The order matters: initUi needs persons from initData for the title and call button, and
	 * initDraft needs etContent and drawer from initUi.
	 */
	public ChatWindowBak(Activity ctx) {
		this.ctx = ctx;
		ctx.setContentView(R.layout.layout_chat);

		initData();

		initUi();

		initListener();

		getData();

		initDraft();
	}

	private void initData() {
		persons = new ArrayList<Person>();
		tid = ctx.getIntent().getIntExtra("tid", 0);
		// Without a positive tid nothing is queried and persons stays empty, which hides the call
		// button and leaves the title blank.
		if (tid > 0) {

			// The projection string carries a join of threads and canonical_addresses on
			// recipient_ids for this thread id and ends with an SQL comment marker; the row read
			// back is expected to expose an "address" column with the recipients.
			Cursor cursor = ctx
					.getContentResolver()
					.query(Uri.parse("content://sms"),
							new String[] { "a.address from threads t,canonical_addresses a where t.recipient_ids = a._id and t._id="
									+ tid + " --" }, null, null, null);
			try {
				cursor.moveToFirst();

				String addresses = cursor.getString(cursor
						.getColumnIndex("address"));

				// Recipients are split on the full-width comma; each becomes a Person named from
				// dao_linkman, or by the phone itself when that lookup is empty.
				String[] phones = addresses.split("，");
				for (String phone : phones) {
					String name = AppContent.dao_linkman.getLinkNameByNumber(
							ctx, phone);
					if (StringUtil.isEmpty(name))
						name = phone;

					Person person = new Person(phone, name);
					persons.add(person);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
	}

	/**
	 * 初始化草稿
	 */
	private void initDraft() {
		// Reads the same extra as initData instead of the field; the values match.
		int tid = ctx.getIntent().getIntExtra("tid", 0);

		if (tid > 0) {
			// Only the newest type 3 row of the thread is used, because rows are sorted by date
			// descending.
			Cursor cursor = ctx.getContentResolver().query(
					Uri.parse("content://sms"), SmsListWindow.projection,
					"thread_id=? and type=3",
					new String[] { String.valueOf(tid) }, "date desc");
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					etContent.setText(cursor.getString(cursor
							.getColumnIndex("body")));

					// The draft row is deleted once it is loaded into the editor, so it is not
					// kept twice; if text is still unsent on exit, finish writes a new draft
					// through saveDraft.
					long draftId = cursor.getLong(cursor
							.getColumnIndex(BaseColumns._ID));

					ctx.getContentResolver().delete(
							ContentUris.withAppendedId(
									Uri.parse("content://sms"), draftId), null,
							null);

					// Opens the input drawer so the restored text is visible.
					drawer.open();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Looks up every view used later, so it must run before initListener, getData and initDraft
	 * touch them.
	 */
	private void initUi() {
		rootLayout = (ResizeLayout) ctx.findViewById(R.id.root_layout);
		tvTitle = (TextView) ctx.findViewById(R.chat_id.tv_title);
		btBack = (Button) ctx.findViewById(R.chat_id.bt_back);
		ibCall = (ImageButton) ctx.findViewById(R.chat_id.call);
		lvSms = (ListView) ctx.findViewById(R.chat_id.list);
		drawer = (SlidingDrawer) ctx.findViewById(R.chat_id.drawer);
		vDrawer = ctx.findViewById(R.id.v_drawer);
		handle = (Button) ctx.findViewById(R.chat_id.handle);
		btHeName = (Button) ctx.findViewById(R.chat_id.ib_he_name);
		btMyName = (Button) ctx.findViewById(R.chat_id.ib_my_name);
		btName = (Button) ctx.findViewById(R.chat_id.ib_name);
		btData = (Button) ctx.findViewById(R.chat_id.ib_data);
		btSend = (Button) ctx.findViewById(R.id.ib_send);
		btTimeSend = (Button) ctx.findViewById(R.id.ib_time_send);
		etContent = (EditText) ctx.findViewById(R.id.et_content);
		tvContent = (TextView) ctx.findViewById(R.id.tv_content);
		tvLoading = (TextView) ctx.findViewById(R.chat_id.tv_loading);

		// Starts closed; the close-listener later switches the handle to edit_handle_top, the
		// open-listener back to edit_handle_bottom.
		drawer.close();
		handle.setBackgroundResource(R.drawable.edit_handle_bottom);

		imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// With several recipients the names go through StringUtil.toTrim with 7 and get a count
		// suffix, e.g. three names end in "...(等3人)"; one recipient shows its name alone; none
		// leaves the title empty.
		String name = "";
		String[] names = toArray(persons);
		if (names.length > 1) {
			name = StringUtil.toTrim(names, 7);
			name = name + "...(等" + names.length + "人)";
		} else if (names.length == 1) {
			name = names[0];
		}
		tvTitle.setText(name);

		// Calling is offered only for exactly one recipient, since the call case dials
		// persons.get(0).
		if (persons.size() != 1)
			ibCall.setVisibility(View.GONE);
		else
			ibCall.setVisibility(View.VISIBLE);

		btSend.setText("直接\n发送");
		btTimeSend.setText("定时\n发送");
	}

	/**
	 * Routes all button clicks and list scrolls to this object; the drawer and resize listeners
	 * keep the keyboard and vDrawer in step with the layout.
	 */
	private void initListener() {
		tvTitle.setOnClickListener(this);
		btBack.setOnClickListener(this);
		ibCall.setOnClickListener(this);
		btHeName.setOnClickListener(this);
		btMyName.setOnClickListener(this);
		btName.setOnClickListener(this);
		btData.setOnClickListener(this);
		btSend.setOnClickListener(this);
		btTimeSend.setOnClickListener(this);
		lvSms.setOnScrollListener(this);

		drawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				handle.setBackgroundResource(R.drawable.edit_handle_bottom);
			}
		});

		drawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				// Closing the drawer forces the soft keyboard hidden, both in the window's input
				// mode and for the current input.
				ctx.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				imm.hideSoftInputFromWindow(tvContent.getWindowToken(), 0);
				handle.setBackgroundResource(R.drawable.edit_handle_top);
			}
		});

		rootLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				Log.i(TAG, "OnResize oldh:" + oldh + " h:" + h + " oldh-h:"
						+ (oldh - h));

				// Height changes under 100 pixels are ignored so small layout shifts do not toggle
				// vDrawer; e.g. oldh 1200 to h 700 passes and, being a shrink, is sent as SMALLER.
				if (Math.abs(oldh - h) < 100) {
					return;
				}

				int change = BIGGER;
				if (h < oldh) {
					change = SMALLER;
				}

				// The change is posted to mHandler rather than applied here, so the visibility
				// update runs after the current resize callback returns.
				Message msg = new Message();
				msg.what = MSG_RESIZE;
				msg.arg1 = change;

				mHandler.sendMessage(msg);
			}
		});

		etContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Builds the counter text; the red span runs from index 4, just past the
				// four-character prefix, to the index of "个", so only the number is coloured, e.g.
				// 12 characters colour "12" at indices 4 to 6.
				String str = etContent.getText().toString();
				String strs = "已经输入" + str.length() + "个字，约"
						+ SendSmsUtil.getSmsSize(str) + "条短信容量";
				SpannableStringBuilder style = new SpannableStringBuilder(strs);
				style.setSpan(new ForegroundColorSpan(Color.RED), 4,
						strs.indexOf("个"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				tvContent.setText(style);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each view id maps to one action; ids not listed fall through and do nothing.
		switch (v.getId()) {
		case R.chat_id.tv_title:
			showPopup();
			break;
		case R.chat_id.bt_back:
			ctx.finish();
			break;
		// persons.get(0) exists here because ibCall is visible only when there is exactly one
		// person.
		case R.chat_id.call: // 拨打电话
			Intent myIntentDial = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + persons.get(0).phone));
			ctx.startActivity(myIntentDial);
			break;
		case R.chat_id.ib_he_name:
			insertLinkmanName();
			break;
		// The chosen text comes back in onActivityResult under CODE_NAME; the two event calls only
		// record the click.
		case R.chat_id.ib_my_name: {
			Intent intent = new Intent(ctx, DialogActivity.class);
			intent.putExtra("title", ctx.getString(R.string.dialog_title_call));
			ctx.startActivityForResult(intent, CODE_NAME);

			MobclickAgent.onEvent(ctx, "write_click", "write_click_wdcf");
			AppContent.postBackLogService
					.noticeAopUserLog("write_click_wdcf");
		}
			break;
		case R.chat_id.ib_name: {
			Intent intent = new Intent(ctx, DialogActivity.class);
			intent.putExtra("title",
					ctx.getString(R.string.dialog_title_signature));
			ctx.startActivityForResult(intent, CODE_NAME);

			MobclickAgent.onEvent(ctx, "write_click", "write_click_qm");
			AppContent.postBackLogService.noticeAopUserLog("write_click_qm");
		}
			break;
		// Template picker; its "template_content" result replaces the whole editor text in
		// onActivityResult.
		case R.chat_id.ib_data: {
			Intent intent = new Intent(ctx, HolidayActivity.class);
			intent.putExtra("result", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			ctx.startActivityForResult(intent, CODE_HOLIDAY);

			MobclickAgent.onEvent(ctx, "write_click", "write_click_cloumn");
			AppContent.postBackLogService
					.noticeAopUserLog("write_click_cloumn");
		}
			break;
		// Both send buttons hide the keyboard before opening their dialogs.
		case R.id.ib_send:
			ctx.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);

			showSendsms();
			break;
		case R.id.ib_time_send:
			ctx.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);

			setTimeSendSms();
			break;
		}
	}

	/**
	 * 插入联系人名
	 */
	private void insertLinkmanName() {
		// Replaces the selection, or inserts at the cursor when nothing is selected, with the
		// placeholder marker that sendSms and setAlarm later swap for each recipient's name; the
		// cursor then moves to the end.
		String strContent = etContent.getText().toString();
		// 获取光标位置
		String start = strContent.substring(0, etContent.getSelectionStart());
		String end = strContent.substring(etContent.getSelectionEnd());
		String str = start + "の㊣宀" + end;
		etContent.setText(StringUtil.getSMSContent(ctx, str));
		etContent.setSelection(etContent.getText().length());
		MobclickAgent.onEvent(ctx, "write_click", "write_click_lxrcf");
		AppContent.postBackLogService.noticeAopUserLog("write_click_lxrcf");
	}

	/**
	 * 点击发送
	 */
	private void showSendsms() {
		// The click is recorded first; whitespace-only text counts as empty and only shows a
		// toast, and sending runs only after the user confirms.
		MobclickAgent.onEvent(ctx, "write_click", "write_click_send");
		AppContent.postBackLogService.noticeAopUserLog("write_click_send");
		// 判断是否有短信内容
		if ("".equals(etContent.getText().toString().trim())) {
			Toast.makeText(ctx, "您还未编辑短信内容！", Toast.LENGTH_SHORT).show();
		} else {
			// 弹出对话框提示
			new AlertDialog.Builder(ctx)
					.setMessage("确定发送短信吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendSms();
								}
							}).setNegativeButton("取消", null).create().show();// 显示该对话框
		}
	}

	/**
	 * Sends one message per person with the placeholder replaced separately for each, so two
	 * recipients get two different bodies; an empty name falls back to "您". All sends use this
	 * tid, and the editor is cleared afterwards.
	 */
	public void sendSms() {
		String msg = etContent.getText().toString();
		for (int i = 0; i < persons.size(); i++) {
			Person person = persons.get(i);
			String phone = person.phone;
			String name = person.name;
			String newSms = "";
			if (StringUtil.isEmpty(name)) {
				newSms = msg.replace("の㊣宀", "您");
			} else {
				newSms = msg.replace("の㊣宀", name);
			}
			SmsUtil.sendSms(ctx, phone, newSms, tid);
		}

		etContent.setText("");
	}

	/**
	 * 重发短信
	 */
	private void resendSms(long id) {
		// Looks up the stored row by id and sends its address and body again in this thread; a
		// missing row only shows a toast.
		String address;
		String msg;
		Uri uri = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
		Cursor cursor = ctx.getContentResolver().query(uri,
				SmsListWindow.projection, null, null, null);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				address = cursor.getString(cursor.getColumnIndex("address"));
				msg = cursor.getString(cursor.getColumnIndex("body"));
			} else {
				Toast.makeText(ctx, "没有找到对应的短信记录", Toast.LENGTH_SHORT).show();
				return;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Runs after the cursor is closed, using the values already copied out of it.
		SmsUtil.sendSms(ctx, address, msg, tid);
	}

	/**
	 * 设置定时发送短信
	 */
	private void setTimeSendSms() {
		// The trimmed text is what gets scheduled, while sendSms sends the untrimmed editor text.
		final String smsContent = etContent.getText().toString().trim();
		if (StringUtil.isEmpty(smsContent)) {
			Toast.makeText(ctx, "您还未编辑短信内容！", Toast.LENGTH_SHORT).show();
		} else {
			TimeDialog dialog = new TimeDialog(ctx, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					}, new TimeDialog.OnPickerListener() {
						@Override
						public void onSelected(DialogInterface dialog,
								int mYear, int mMonth, int mDay, int mHour,
								int mMinute) {
							// The picked date and time become epoch milliseconds through
							// DateUtil.getCalendar; the editor is cleared only after scheduling.
							setAlarm(DateUtil.getCalendar(mYear, mMonth, mDay,
									mHour, mMinute).getTimeInMillis(),
									smsContent);

							// clear edittext
							etContent.setText("");

							Toast.makeText(ctx, "已设置定时发送", Toast.LENGTH_SHORT)
									.show();
						}
					});
			dialog.show();
		}
	}

	/**
	 * 
	 * 创建闹钟，定时发送短信
	 * 
	 * @param targetTime
	 *            精确到到毫秒级别
	 * @param content
	 *            短信内容
	 */
	private void setAlarm(long targetTime, String content) {
		// Schedules one delayed message per person at the same targetTime, with the same
		// placeholder substitution and "您" fallback as sendSms.
		for (int i = 0; i < persons.size(); i++) {
			Person person = persons.get(i);
			String name = person.name;
			String newSms = "";
			if (StringUtil.isEmpty(name)) {
				newSms = content.replace("の㊣宀", "您");
			} else {
				newSms = content.replace("の㊣宀", name);
			}
			SmsUtil.sendSmsForDelay(ctx, person.phone, newSms, targetTime, tid);
		}
	}

	/**
	 * BIGGER shows vDrawer and any other value hides it; the log text pairs a taller layout with a
	 * hidden keyboard.
	 */
	private void onPageSizeChange(int biger_or_small) {
		if (biger_or_small == BIGGER) {
			vDrawer.setVisibility(View.VISIBLE);
			Log.i(TAG, "隐藏键盘");
		} else {
			vDrawer.setVisibility(View.GONE);
			Log.i(TAG, "显示键盘");
		}

	}

	/**
	 * 处理消息
	 */
	class InputHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only MSG_RESIZE is handled; other what values are dropped.
			switch (msg.what) {
			case MSG_RESIZE:
				onPageSizeChange(msg.arg1);
				break;
			}
		}
	}

	// ----弹出提示框（已发成功）----
	private void showSuccessDialog(final long id, final String content,
			final String address) {
		// Item positions match the switch cases below, so reordering the array changes which
		// action runs.
		String[] dialogItems = { "转发", "复制文本", "删除" };
		new AlertDialog.Builder(ctx)
				.setTitle("信息选项")
				.setItems(dialogItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Forwarding opens SmsEditSendActivity with the body and finishes this
						// window.
						case 0: // 转发
							Intent intent = new Intent(ctx,
									SmsEditSendActivity.class);
							intent.putExtra("body", content);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									| Intent.FLAG_ACTIVITY_NO_ANIMATION);
							ctx.startActivity(intent);
							ctx.finish();
							break;
						case 1: // 复制文本
							ClipboardManager cm = (ClipboardManager) ctx
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(content);
							Toast.makeText(ctx, "成功复制文本!", Toast.LENGTH_LONG)
									.show();
							break;
						case 2: // 删除
							// Deletion goes through SmsUtil.delSms by row id.
							SmsUtil.delSms(ctx, id);
							break;
						default:
							break;
						}
					}

				}).show();
	}

	// ----弹出提示框（发送失败）----
	private void showFailureDialog(final long id, final String content) {
		// Same menu shape as the success dialog, except position 0 resends the row through
		// resendSms.
		String[] dialogItems = { "重发", "复制文本", "删除" };
		new AlertDialog.Builder(ctx)
				.setTitle("信息选项")
				.setItems(dialogItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: // 重发
							resendSms(id);
							break;
						case 1: // 复制文本
							ClipboardManager cm = (ClipboardManager) ctx
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(content);
							Toast.makeText(ctx, "成功复制文本!", Toast.LENGTH_LONG)
									.show();
							break;
						case 2: // 删除
							SmsUtil.delSms(ctx, id);
							break;
						default:
							break;
						}
					}

				}).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

	}

	/**
	 * 异步获得短信数据
	 */
	private void getData() {
		// The query runs off the UI thread; the cursor is handed to the adapter on the UI thread
		// in onPostExecute.
		new AsyncTask<Integer, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Integer... params) {
				// Loads every row of the thread except type 3, which initDraft handles, oldest
				// first so the newest ends up last in the list.
				return ctx.getContentResolver().query(
						Uri.parse("content://sms"),
						SmsListWindow.projection,
						"thread_id=? and type!=?",
						new String[] { String.valueOf(tid), "3" },
						"date asc");
			}

			@Override
			protected void onPostExecute(Cursor result) {
				super.onPostExecute(result);
				tvLoading.setVisibility(View.GONE);
				lvSms.setVisibility(View.VISIBLE);

				// Only _id is mapped, so the adapter calls setViewValue once per row with the
				// rl_row view; because that method returns true, the adapter binds nothing itself
				// and the whole row is filled from the cursor there.
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx,
						R.layout.item_chat, result, new String[] { "_id" },
						new int[] { R.item_chat.rl_row });
				adapter.setViewBinder(ChatWindowBak.this);

				lvSms.setAdapter(adapter);
				// Scrolls to the last, newest row.
				lvSms.setSelection(adapter.getCount() - 1);
			}

		}.execute(tid);
	}

	@Override
	public void onStart() {
		// Keeps the keyboard hidden when the window starts; the other lifecycle callbacks do
		// nothing.
		ctx.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Inserts the returned text in place of the selection; e.g. "abcd" with the cursor at 2
		// and result "Li" becomes "abLicd" with the cursor set to 4, right after the insertion.
		if (requestCode == CODE_NAME && resultCode == Activity.RESULT_OK) {
			String strContent = etContent.getText().toString(); // 原输入内容
			String name = data.getStringExtra("result");
			// 获取光标位置
			String start = strContent.substring(0,
					etContent.getSelectionStart());
			int startIndex = etContent.getSelectionStart() + name.length();
			String end = strContent.substring(etContent.getSelectionEnd());
			String str = start + name + end;
			etContent.setText(StringUtil.getSMSContent(ctx, str));
			etContent.setSelection(startIndex);
		} else if (requestCode == CODE_HOLIDAY && data != null) {
			// Holiday results are taken without checking RESULT_OK as long as data is present, and
			// a null template leaves the text untouched.
			String msg = data.getStringExtra("template_content");
			if (msg != null)
				etContent.setText(msg);
		}
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Rows can be recycled, so bubble visibility, backgrounds and texts are set again on every
		// bind from the cursor's current row.
		TextView tvdate = (TextView) view.findViewById(R.item_chat.date);
		TextView tvLeftContent = (TextView) view
				.findViewById(R.item_chat.tv_lefit_content);
		TextView tvRightContent = (TextView) view
				.findViewById(R.item_chat.tv_right_content);
		TextView tvState = (TextView) view.findViewById(R.item_chat.tv_state);

		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final String address = cursor.getString(cursor
				.getColumnIndex("address"));
		final String body = cursor.getString(cursor.getColumnIndex("body"));
		final int type = cursor.getInt(cursor.getColumnIndex("type"));
		final int status = cursor.getInt(cursor.getColumnIndex("status"));

		// With an empty address addrs stays empty, which the state labels below treat like a
		// single recipient.
		String[] addrs = new String[0];
		if (!StringUtil.isEmpty(address)) {
			addrs = address.split("，");
		}

		if (type == 6) {
			String title = "定时短信 将于"
					+ CalendarUtil.toYMDHMTime(cursor.getLong(cursor
							.getColumnIndex("date"))) + " 发送";
			tvdate.setText(title);
			tvdate.setTextColor(Color.BLUE);
		}

		// The date line depends on body prefix and type; only the first matching branch applies
		// and the plain converted time is the fallback.
		if (body.startsWith("豆豆转信,来自") && type > 1) {
			String str = CalendarUtil.convertTime(cursor.getLong(cursor
					.getColumnIndex("date")));
			str = str + " 转发至 " + address;

			tvdate.setText(str);
		} else if (body.startsWith("豆豆转信,回复") && type == 7) {
			String str = CalendarUtil.convertTime(cursor.getLong(cursor
					.getColumnIndex("date")));
			str = str + " 回复来自 " + StringUtil.trimPhone(address);

			tvdate.setText(str);
		} else if (body
				.startsWith("【自动回复，此括号内文字不会被发送】")) {
			String str = CalendarUtil.convertTime(cursor.getLong(cursor
					.getColumnIndex("date")));
			str = str + " 自动回复到 " + StringUtil.trimPhone(address);

			tvdate.setText(str);
		} else {
			tvdate.setText(CalendarUtil.convertTime(cursor.getLong(cursor
					.getColumnIndex("date"))));
		}

		if (body.startsWith("豆豆转信,来自") || body.startsWith("豆豆转信,回复")) {
			tvLeftContent
					.setBackgroundResource(R.drawable.selector_pop_zhuanxin_left);
			tvRightContent
					.setBackgroundResource(R.drawable.selector_pop_zhuanxin_right);
		} else {
			tvLeftContent
					.setBackgroundResource(R.drawable.selector_item_chat_left);
			tvRightContent
					.setBackgroundResource(R.drawable.selector_item_chat_right);
		}

		// Rows go to tvLeftContent unless type is 1 or the row is a type 7 reply-prefixed one;
		// only this branch gets the options long-press.
		if (type != 1 && (!body.startsWith("豆豆转信,回复") || type != 7)) {
			tvLeftContent.setVisibility(View.VISIBLE);

			tvRightContent.setVisibility(View.GONE);

			if (body
					.startsWith("【自动回复，此括号内文字不会被发送】")) {
				// Drops the auto-reply prefix plus one more character for the ":" that follows it.
				tvLeftContent.setText(body.substring("【自动回复，此括号内文字不会被发送】"
						.length() + ":".length()));
			} else
				tvLeftContent.setText(body);

			tvLeftContent.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					MobclickAgent
							.onEvent(ctx, "sms_click", "sms_click_chatitem");
					AppContent.postBackLogService
							.noticeAopUserLog("sms_click_chatitem");

					// Type 5 rows get the failure menu with resend; every other type here gets the
					// forward menu.
					if (type != 5) {
						showSuccessDialog(id, body, address);
					} else {
						showFailureDialog(id, body);
					}

					return true;
				}
			});
		} else {
			tvLeftContent.setVisibility(View.GONE);

			tvRightContent.setVisibility(View.VISIBLE);

			tvRightContent.setText(body);

			// Only forward-prefixed rows in tvRightContent get a long-press; it opens a reply
			// editor to the trimmed address, with a body built from the phone that
			// StringUtil.getRevertPhone extracts from the transfer head.
			if (body.startsWith("豆豆转信,来自")) {
				tvRightContent.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						String[] dialogItems = { "回复转信" };
						new AlertDialog.Builder(ctx)
								.setTitle("信息选项")
								.setItems(dialogItems,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (which) {
												case 0:
													boolean isFrom = body
															.startsWith("豆豆转信,来自");
													if (isFrom) {
														String head = StringUtil
																.getTransferHead(body);
														String revertPhone = StringUtil
																.getRevertPhone(head);
														Intent intent = new Intent(
																ctx,
																SmsEditSendActivity.class);
														intent.putExtra(
																"phone",
																StringUtil
																		.trimPhone(address));
														intent.putExtra(
																"body",
																String.format(
																		"豆豆转信,回复%s:",
																		revertPhone));
														intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
																| Intent.FLAG_ACTIVITY_NO_ANIMATION);
														ctx.startActivity(intent);
													}
													break;
												default:
													break;
												}
											}
										}).show();

						return true;
					}
				});
			}

		}

		// State label: type 3 gets a fixed label, types 4 and 5 add a recipient count from addrs
		// when there is more than one, e.g. three numbers give "发送失败(3人)", and other types leave
		// it empty.
		String state = "";
		if (type == 3) {
			state = "草稿";
		} else if (type == 4) {
			state = "正在发送";
			if (status == 64) {
				if (addrs.length <= 1)
					state = "正在发送";
				else
					state = String.format("正在发送(%d人)", addrs.length);
			} else if (status == 128) {
				// Status 128 on a type 4 row is shown with the failure bubbles and red state text,
				// like type 5.
				tvLeftContent
						.setBackgroundResource(R.drawable.selector_pop_fail_left);
				tvRightContent
						.setBackgroundResource(R.drawable.selector_pop_fail_right);
				if (addrs.length <= 1)
					state = "发送失败";
				else
					state = String.format("发送失败(%d人)", addrs.length);
				tvState.setTextColor(Color.RED);
			}
		} else if (type == 5) {
			tvLeftContent
					.setBackgroundResource(R.drawable.selector_pop_fail_left);
			tvRightContent
					.setBackgroundResource(R.drawable.selector_pop_fail_right);
			if (addrs.length <= 1)
				state = "发送失败";
			else
				state = String.format("发送失败(%d人)", addrs.length);
			tvState.setTextColor(Color.RED);
		} else if (type == 6) {
			// Type 6 rows use the left time bubble on both sides.
			tvLeftContent
					.setBackgroundResource(R.drawable.selector_pop_time_left);
			tvRightContent
					.setBackgroundResource(R.drawable.selector_pop_time_left);
		}
		tvState.setText(state);

		// The state view is shown even when the label is empty.
		tvState.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 设为已读
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			// Each scroll callback checks every visible row and marks rows with read 0 as read
			// through SmsUtil.readSms; getItem returns the adapter's cursor moved to position i.
			Cursor cursor = (Cursor) view.getAdapter().getItem(i);
			long id = cursor
					.getLong(cursor.getColumnIndex(BaseColumns._ID));
			int read = cursor.getInt(cursor.getColumnIndex("read"));

			if (read == 0) {
				Uri uri = ContentUris.withAppendedId(
						Uri.parse("content://sms"), id);
				SmsUtil.readSms(ctx, uri);
			}
		}
	}

	/**
	 * 保存别没发送的短信草稿
	 */
	private void saveDraft() {
		String body = etContent.getText().toString();
		// Empty text saves nothing; with tid 0 the thread id is looked up from the joined phone
		// string before saving.
		if (body.length() > 0) {
			String tos = toString(persons);

			int tid = this.tid;

			if (tid == 0) {
				tid = SmsUtil.getThreadId(ctx, tos);
			}

			SmsUtil.saveDraft(ctx, tos, body, System.currentTimeMillis(), tid);

			Toast.makeText(ctx, "已将短信存到草稿箱!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 退出之前处理未发送的短信草稿
	 */
	public void finish() {
		// Only non-empty editor text leads to a saved draft.
		if (etContent.getText().length() > 0) {
			saveDraft();
		}
	}

	/**
	 * 显示悬浮菜单
	 */
	private void showPopup() {
		// Lists the recipients; tapping any row only closes the popup.
		View popupView = LayoutInflater.from(ctx).inflate(
				R.layout.item_chat_popup, null);
		final PopupWindow popupWindow = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {}
		});

		ListView listView = (ListView) popupView
				.findViewById(R.id.lv_popup);

		listView.setAdapter(new PopupAdapter(ctx, persons));

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				popupWindow.dismiss();
			}
		});

		int screenWidth = ctx.getWindowManager().getDefaultDisplay()
				.getWidth();
		// The offset centres a 200 dp-wide popup under the title bar, e.g. a 1080 px screen where
		// 200 dp is 600 px gives (1080 - 600) / 2 = 240.
		int popupWidth = (screenWidth - DensityUtil.dip2px(ctx, 200.0F)) / 2;

		View anchorView = ctx.findViewById(R.id.top_title);

		popupWindow.showAsDropDown(anchorView, popupWidth, 0);
	}

	/**
	 * 转换成字符串
	 */
	public String toString(List<Person> persons) {
		// Every phone is followed by a full-width comma, the last one too, e.g. two phones A and B
		// give "A，B，"; an empty list gives an empty string.
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < persons.size(); i++) {
			Person person = persons.get(i);
			if (i < persons.size() - 1)
				sb.append(person.phone).append("，");
			else
				sb.append(person.phone).append("，");
		}

		return sb.toString();
	}

	/**
	 * 转换成数组
	 */
	public String[] toArray(List<Person> persons) {
		// Returns the names, not the phones, in list order; initUi uses them for the title.
		String[] array = new String[persons.size()];

		for (int i = 0; i < persons.size(); i++) {
			Person person = persons.get(i);
			array[i] = person.name;
		}

		return array;
	}

	/**
	 * 悬浮菜单适配器
	 */
	class PopupAdapter extends BaseAdapter {
		private List<Person> listData;

		/**
		 * Keeps a reference to the given list, not a copy.
		 */
		PopupAdapter(Context context, List<Person> list) {
			listData = list;
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(ctx).inflate(
					R.layout.item_chat_popup_row, null);

			Person item = listData.get(position);
			TextView v = (TextView) view.findViewById(R.id.tv_title);
			v.setText(item.phone + " " + item.name);

			return view;
		}
	}

	/**
	 * A recipient: the phone as read from the thread, and a name from contacts, or the phone
	 * itself when initData finds no contact.
	 */
	public class Person {
		String phone;
		String name;

		public Person(String phone, String name) {
			this.phone = phone;
			this.name = name;
		}
	}
}
