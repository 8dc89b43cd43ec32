/*
 * Drives one SMS conversation screen inside the given Activity. The constructor reads the thread
 * id from the launching Intent and turns the thread's recipients into Person entries. It then
 * wires the views and listeners, loads the thread's messages on a background task and restores any
 * saved draft. Each message row is bound through setViewValue, which picks bubble side,
 * background, date caption and state label from the row's type, status and body prefix. A
 * placeholder marker typed into the editor is replaced per recipient by sendSms and setAlarm, and
 * finish stores unsent text as a draft.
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
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.SlidingDrawer;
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
import java.util.Calendar;
import java.util.List;

/**
 * 短信聊天
 */
public class ChatWindow implements IWindow, View.OnClickListener,
		SimpleCursorAdapter.ViewBinder, AbsListView.OnScrollListener {
	private static final String TAG = "ChatWindow";
	/**
	 * Message code posted by the resize listener to InputHandler; arg1 then carries BIGGER or
	 * SMALLER.
	 */
	private static final int MSG_RESIZE = 1;
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	/**
	 * Request code shared by both the caller-name and the signature dialogs, so onActivityResult
	 * splices either result into the editor the same way.
	 */
	private static final int CODE_NAME = 2;
	private static final int CODE_HOLIDAY = 300;// 请求码：节日
	private Activity ctx;
	private ResizeLayout rootLayout = null;
	/**
	 * Receives resize messages so onPageSizeChange runs as a later message on this handler rather
	 * than inside the layout's resize callback.
	 */
	private InputHandler mHandler = new InputHandler();
	private InputMethodManager imm = null;
	private TextView tvTitle;
	private Button btBack;
	private ImageButton ibCall;
	private Button btHeName;
	private Button btMyName;
	private Button btName;
	private Button btData;// 节日
	private ListView lvSms;
	private TextView tvLoading;
	private Button btSend;// 直接发送
	private Button btTimeSend;// 定时发送
	private View vDrawer;
	private SlidingDrawer drawer;
	private Button handle;
	private EditText etContent;
	private TextView tvContent;

	/**
	 * Conversation thread id from the Intent extra "tid". It is 0 when absent: then no recipients
	 * are loaded and the message query asks for thread_id 0.
	 */
	private int tid;
	/**
	 * Recipients in the order their numbers appear in the thread address, filled once by initData.
	 * The title, call, send, timed send, draft and popup code all read it.
	 */
	private List<Person> persons;

	/**
	 * 
	 * @param ctx
	 */
	public ChatWindow(Activity ctx) {
		this.ctx = ctx;
		// setContentView must run before initUi looks up views. initData runs before initUi
		// because the title and call button come from persons. initDraft runs last because it
		// writes into etContent and opens the drawer.
		ctx.setContentView(R.layout.layout_chat);
		// 初始化数据
		initData();
		// 初始化控件
		initUi();
		// 初始化监听器
		initListener();
		// Starts the asynchronous message load; the list becomes visible once it completes.
		getData();
		// 恢复草稿
		initDraft();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		persons = new ArrayList<Person>();
		tid = ctx.getIntent().getIntExtra("tid", 0);
		// Only a positive tid triggers the lookup; otherwise persons stays empty.
		if (tid > 0) {
			// The projection string carries its own from and where clause, so the cursor returns
			// the address column of canonical_addresses joined to the thread with this tid.
			Cursor cursor = ctx
					.getContentResolver()
					.query(Uri.parse("content://sms"),
							new String[] { "a.address from threads t,canonical_addresses a where t.recipient_ids = a._id and t._id="
									+ tid + " --" }, null, null, null);
			try {
				cursor.moveToFirst();
				String addresses = cursor.getString(cursor
						.getColumnIndex("address"));
				// Several recipients share one string separated by full-width commas, and each
				// part becomes one Person; for example "100，200" gives two entries.
				String[] phones = addresses.split("，");
				for (String phone : phones) {
					// When the contact lookup yields nothing, the number itself becomes the name,
					// so the title and the name substitution in sendSms show the number for
					// unknown contacts.
					String name = AppContent.dao_linkman.getLinkNameByNumber(
							ctx, phone);
					if (StringUtil.isEmpty(name)) {
						name = phone;
					}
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
		// Rereads the same "tid" extra instead of using the field; both hold the same value.
		int tid = ctx.getIntent().getIntExtra("tid", 0);
		if (tid > 0) {
			// Drafts are rows of type 3 in this thread sorted newest first, so only the latest
			// draft is restored.
			Cursor cursor = ctx.getContentResolver().query(
					Uri.parse("content://sms"), SmsListWindow.projection,
					"thread_id=? and type=3",
					new String[] { String.valueOf(tid) }, "date desc");
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					etContent.setText(cursor.getString(cursor
							.getColumnIndex("body")));
					long draftId = cursor.getLong(cursor
							.getColumnIndex("_id"));
					// The draft row is deleted once its text is in the editor. finish saves a new
					// draft if text remains, so the same draft is not stored twice.
					ctx.getContentResolver().delete(
							ContentUris.withAppendedId(
									Uri.parse("content://sms"), draftId), null,
							null);
					// 草稿不为空，展开发送条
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
	 * 初始化控件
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
		
		// The drawer starts closed with the bottom handle image; the open and close listeners
		// switch the image afterwards.
		drawer.close();
		handle.setBackgroundResource(R.drawable.edit_handle_bottom);
		// 初始化键盘
		imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// 置标题
		String[] names = toArray(persons);
		String name = "";
		// With several recipients, the names are shortened to 7 and given a count suffix. With
		// none, as for a tid of 0, the title stays empty.
		if (names.length > 1) {
			name = StringUtil.toTrim(names, 7);
			name += "...(等" + names.length + "人)";
		} else if (names.length == 1) {
			name = names[0];
		}
		tvTitle.setText(name);
		// Shown only for exactly one recipient, because the call click dials persons.get(0).
		if (persons.size() != 1) {
			// 群发短信，无打电话
			ibCall.setVisibility(View.GONE);
		} else {
			ibCall.setVisibility(View.VISIBLE);
		}

		// The newlines split each button label over two lines.
		btSend.setText("直接\n发送");
		btTimeSend.setText("定时\n发送");
	}

	/**
	 * 初始化监听器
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

		drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				handle.setBackgroundResource(R.drawable.edit_handle_bottom);
			}
		});

		// Closing the drawer forces the soft keyboard hidden for the window, dismisses it at once,
		// then flips the handle image.
		drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				ctx.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				imm.hideSoftInputFromWindow(tvContent.getWindowToken(), 0);
				handle.setBackgroundResource(R.drawable.edit_handle_top);

			}
		});

		// Height changes under 100 px are ignored. For example, oldh 800 and h 500 differ by 300
		// and h is smaller, so SMALLER is posted and onPageSizeChange hides vDrawer.
		rootLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				Log.i(TAG, "OnResize oldh:" + oldh + " h:" + h + " oldh-h:"
						+ (oldh - h));
				if (Math.abs(oldh - h) >= 100) {
					int change = BIGGER;
					if (h < oldh) {
						change = SMALLER;
					}
					Message msg = new Message();
					msg.what = MSG_RESIZE;
					msg.arg1 = change;
					mHandler.sendMessage(msg);
				}
			}
		});

		etContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String str = etContent.getText().toString();
				// The counter reads "已经输入N个字，约M条短信容量", where M comes from SendSmsUtil.getSmsSize.
				String strs = "已经输入" + str.length() + "个字，约"
						+ SendSmsUtil.getSmsSize(str) + "条短信容量";
				SpannableStringBuilder style = new SpannableStringBuilder(strs);
				// The red span starts at index 4, right after the four-character prefix, and ends
				// at the first 个, so it covers just the character count; for 12 characters it
				// spans indices 4 to 6.
				style.setSpan(new ForegroundColorSpan(Color.RED), 4,
						strs.indexOf("个"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				tvContent.setText(style);
			}
		});

	}

	/**
	 * 点击监听
	 */
	public void onClick(View v) {
		// Dispatches by view id. Both send buttons hide the keyboard before showing their dialog.
		switch (v.getId()) {
		case R.id.ib_send:
			// 关闭输入法
			ctx.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
			showSendsms();
			break;

		case R.id.ib_time_send:
			// 关闭输入法
			ctx.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
			setTimeSendSms();
			break;
		case R.chat_id.bt_back:
			ctx.finish();
			break;

		case R.chat_id.tv_title:
			showPopup();
			break;
		// Relies on the call button being visible only with exactly one recipient, as set in
		// initUi.
		case R.chat_id.call:
			ctx.startActivity(new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + persons.get(0).phone)));
			break;
		case R.chat_id.ib_he_name:
			insertLinkmanName();
			break;

		// Opens DialogActivity for the caller's own name; onActivityResult inserts the returned
		// text at the selection under CODE_NAME.
		case R.chat_id.ib_my_name:
			Intent intent = new Intent(ctx, DialogActivity.class);
			intent.putExtra("title", ctx.getString(R.string.dialog_title_call));
			ctx.startActivityForResult(intent, CODE_NAME);
			// Each insert button records an analytics event and sends the same key through
			// AppContent's log service.
			MobclickAgent.onEvent(ctx, "write_click",
					"write_click_wdcf");
			AppContent.postBackLogService
					.noticeAopUserLog("write_click_wdcf");
			break;
		case R.chat_id.ib_name:
			Intent signatureIntent = new Intent(ctx, DialogActivity.class);
			signatureIntent.putExtra("title",
					ctx.getString(R.string.dialog_title_signature));
			ctx.startActivityForResult(signatureIntent, CODE_NAME);
			MobclickAgent.onEvent(ctx, "write_click",
					"write_click_qm");
			AppContent.postBackLogService.noticeAopUserLog("write_click_qm");
			break;
		case R.chat_id.ib_data:
			// HolidayActivity is asked for a result with "result" set to true; onActivityResult
			// then replaces the whole editor text with its template_content.
			Intent holidayIntent = new Intent(ctx, HolidayActivity.class);
			holidayIntent.putExtra("result", true);
			holidayIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			ctx.startActivityForResult(holidayIntent, CODE_HOLIDAY);
			MobclickAgent.onEvent(ctx, "write_click",
					"write_click_cloumn");
			AppContent.postBackLogService
					.noticeAopUserLog("write_click_cloumn");
			break;
		}
	}

	/**
	 * Replaces the current selection, or inserts at the caret when nothing is selected, with the
	 * placeholder marker; sendSms and setAlarm later swap it for each recipient's name.
	 */
	private void insertLinkmanName() {
		String strContent = etContent.getText().toString();
		String start = strContent.substring(0, etContent.getSelectionStart());
		String end = strContent.substring(etContent.getSelectionEnd());
		String str = start + "\u306e\u32a3\u5b80" + end;
		// The combined text passes through StringUtil.getSMSContent before display, and the caret
		// then moves to the end of the result.
		etContent.setText(StringUtil.getSMSContent(ctx, str));
		etContent.setSelection(etContent.getText().length());
		MobclickAgent.onEvent(ctx, "write_click",
				"write_click_lxrcf");
		AppContent.postBackLogService
				.noticeAopUserLog("write_click_lxrcf");
	}

	/**
	 * 短信编辑发送窗口弹出提示框
	 */
	private void showSendsms() {
		// Both analytics calls fire on every send click, even when the editor is empty.
		MobclickAgent.onEvent(ctx, "write_click",
				"write_click_send");
		AppContent.postBackLogService
				.noticeAopUserLog("write_click_send");
		// Whitespace-only text counts as empty and shows a toast instead of the confirmation
		// dialog.
		if ("".equals(etContent.getText().toString().trim())) {
			Toast.makeText(ctx, "您还未编辑短信内容！",
					Toast.LENGTH_SHORT).show();
		} else {
			// sendSms runs only from the positive button; the negative button just closes the
			// dialog.
			AlertDialog alertDialog = new AlertDialog.Builder(ctx)
					.setMessage("确定发送短信吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									sendSms();
								}
							})
					.setNegativeButton("取消", null).create();
			alertDialog.show();
		}
	}

	/**
	 * 发送短信
	 */
	public void sendSms() {
		// Sends one message per recipient, each with the marker replaced by that person's name, or
		// by 您 when the name is empty. With two recipients, two SmsUtil.sendSms calls go out, and
		// the editor is cleared only after the loop.
		String str = etContent.getText().toString();
		for (int i = 0; i < persons.size(); i++) {
			Person person = persons.get(i);
			String name = person.name;
			String phone = person.phone;
			String newSms;
			if (StringUtil.isEmpty(name)) {
				newSms = str.replace("\u306e\u32a3\u5b80", "您");
			} else {
				newSms = str.replace("\u306e\u32a3\u5b80", name);
			}
			// Every message is filed under this window's tid.
			SmsUtil.sendSms(ctx, phone, newSms, tid);
		}
		etContent.setText("");
	}

	/**
	 * 发送短信
	 * 
	 * @param id
	 */
	private void resendSms(long id) {
		// Looks up a stored message by id and sends its address and body again under the current
		// tid.
		Uri uri = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
		Cursor cursor = ctx.getContentResolver().query(uri,
				SmsListWindow.projection, null, null, null);
		String to;
		String body;
		try {
			// When no row matches, a toast is shown and nothing is sent; the finally block still
			// closes the cursor.
			if (cursor.getCount() <= 0) {
				Toast.makeText(ctx, "没有找到对应的短信记录", Toast.LENGTH_SHORT).show();
				return;
			}
			cursor.moveToFirst();
			to = cursor.getString(cursor.getColumnIndex("address"));
			body = cursor.getString(cursor.getColumnIndex("body"));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		SmsUtil.sendSms(ctx, to, body, tid);
	}

	/**
	 * 定时发送
	 */
	private void setTimeSendSms() {
		// The trimmed text is captured here, so the scheduled body is the editor content at the
		// moment of the click, without leading or trailing whitespace.
		final String smsContent = etContent.getText().toString().trim();
		if (StringUtil.isEmpty(smsContent)) {
			Toast.makeText(ctx, "您还未编辑短信内容！", Toast.LENGTH_SHORT).show();
		} else {
			TimeDialog dialog = new TimeDialog(ctx, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							arg0.dismiss();
						}
					}, new TimeDialog.OnPickerListener() {
						public void onSelected(DialogInterface dialog,
								int year, int month, int day, int hour,
								int minute) {
							// The picked date and time become epoch milliseconds via
							// DateUtil.getCalendar; the editor is cleared only after the delayed
							// sends are set.
							Calendar calendar = DateUtil.getCalendar(year,
									month, day, hour, minute);
							long target = calendar.getTimeInMillis();
							setAlarm(target, smsContent);
							etContent.setText("");
							Toast.makeText(ctx, "已设置定时发送", Toast.LENGTH_SHORT)
									.show();
						}
					});
			dialog.show();
		}
	}

	/**
	 * 延时发短信
	 */
	private void setAlarm(long target, String content) {
		// Mirrors sendSms: one delayed send per recipient with the marker replaced, all for the
		// same target time and tid.
		for (int i = 0; i < persons.size(); i++) {
			Person person = persons.get(i);
			String name = person.name;
			String newSms;
			if (StringUtil.isEmpty(name)) {
				newSms = content.replace("\u306e\u32a3\u5b80", "您");
			} else {
				newSms = content.replace("\u306e\u32a3\u5b80", name);
			}
			SmsUtil.sendSmsForDelay(ctx, person.phone, newSms, target, tid);
		}
	}

	/**
	 * 页面大小改变
	 * 
	 * @param biger_or_small
	 */
	private void onPageSizeChange(int biger_or_small) {
		// BIGGER means the layout grew, which is logged as the keyboard being hidden, and shows
		// vDrawer; SMALLER hides it.
		if (biger_or_small == BIGGER) {
			vDrawer.setVisibility(View.VISIBLE);
			Log.i(TAG, "隐藏键盘");
		} else {
			vDrawer.setVisibility(View.GONE);
			Log.i(TAG, "显示键盘");
		}
	}

	/**
	 * 添加消息列表弹窗 文本复制， 短信转发, 删除
	 * 
	 * @param id
	 * @param content
	 * @param address
	 */
	private void showSuccessDialog(final long id, final String content,
			final String address) {
		// Menu for any message not of type 5: index 0 forwards, 1 copies the text, 2 deletes.
		final String[] items = new String[] { "转发", "复制文本", "删除" };
		new AlertDialog.Builder(ctx).setTitle("信息选项")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

						case 0:
							// 打开单独的短信编辑发送窗口
							Intent intent = new Intent(ctx,
									SmsEditSendActivity.class);
							// Forwarding opens the standalone edit screen with the body prefilled,
							// and the chat screen is finished right after.
							intent.putExtra("body", content);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									| Intent.FLAG_ACTIVITY_NO_ANIMATION);
							ctx.startActivity(intent);
							ctx.finish();
							break;
						case 1:
							ClipboardManager cm = (ClipboardManager) ctx
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(content);
							Toast.makeText(ctx, "成功复制文本!", Toast.LENGTH_LONG)
									.show();
							break;
						case 2:
							// Deletion is handed to SmsUtil.delSms by row id.
							SmsUtil.delSms(ctx, id);
							break;
						}
					}
				}).show();
	}

	/**
	 * 发送失败弹窗
	 * 
	 * @param id
	 * @param content
	 */
	private void showFailureDialog(final long id,
			final String content) {
		// Same menu as showSuccessDialog, except index 0 resends through resendSms instead of
		// forwarding.
		final String[] items = new String[] { "重发", "复制文本", "删除" };
		new AlertDialog.Builder(ctx).setTitle("信息选项")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							resendSms(id);
							break;
						case 1:
							ClipboardManager cm = (ClipboardManager) ctx
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(content);
							Toast.makeText(ctx, "成功复制文本!", Toast.LENGTH_LONG)
									.show();
							break;
						case 2:
							SmsUtil.delSms(ctx, id);
							break;
						}
					}
				}).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

	}

	private void getData() {
		// Loads every non-draft message of the thread, oldest first, off the main thread. tid is
		// passed to execute, but the query reads the field.
		new AsyncTask<Integer, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Integer... arg0) {
				return ctx.getContentResolver().query(
						Uri.parse("content://sms"), SmsListWindow.projection,
						"thread_id=? and type!=?",
						new String[] { String.valueOf(ChatWindow.this.tid),
								"3" }, "date asc");
			}

			@Override
			protected void onPostExecute(Cursor result) {
				super.onPostExecute(result);
				// On completion the loading label is swapped for the list.
				tvLoading.setVisibility(View.GONE);
				lvSms.setVisibility(View.VISIBLE);
				// Only _id is mapped, to the row container, so setViewValue is called once per row
				// and binds the whole bubble itself.
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx,
						R.layout.item_chat, result, new String[] { "_id" },
						new int[] { R.item_chat.rl_row });
				adapter.setViewBinder(ChatWindow.this);
				lvSms.setAdapter(adapter);
				// Scrolls to the newest message, which is the last row under date asc; with no
				// rows this passes -1.
				lvSms.setSelection(adapter.getCount() - 1);
			}
		}.execute(tid);
	}

	@Override
	public void onStart() {
		// Keeps the keyboard hidden whenever the screen starts.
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

	public static final String UPDATE_CHAT_SMS = "update_chat_sms";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Caller-name and signature results both arrive under CODE_NAME and are spliced over the
		// selection. For example, a selection starting at 3 and a 2-character name put the caret
		// at 5.
		if (requestCode == CODE_NAME && resultCode == Activity.RESULT_OK) {
			String strContent = etContent.getText().toString();
			String name = data.getStringExtra("result");
			String start = strContent.substring(0,
					etContent.getSelectionStart());
			int startIndex = etContent.getSelectionStart() + name.length();
			String end = strContent.substring(etContent.getSelectionEnd());
			String str = start + name + end;
			etContent.setText(StringUtil.getSMSContent(ctx, str));
			etContent.setSelection(startIndex);
		} else if (requestCode == CODE_HOLIDAY && data != null) {
			String msg = data.getStringExtra("template_content");
			if (msg != null) {
				etContent.setText(msg);
			}
		}
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, final int columnIndex) {
		// Called for the single mapped column; the row's views are looked up on every bind.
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
		// Splitting the address on full-width commas gives the recipient count used in the state
		// labels; an empty address leaves zero.
		String[] addrs = {};
		if (!StringUtil.isEmpty(address)) {
			addrs = address.split("，");
		}

		// For the date caption, type 6 shows the scheduled send time in blue. Otherwise the body
		// prefix and type 1 versus higher types pick the forwarded, reply or auto-reply wording.
		// The branches are tried in order, so the first match wins.
		if (type == 6) {
			// 定时发送的短信，用日期列来显示发送时间
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			String s = "定时短信 将于" + CalendarUtil.toYMDHMTime(date) + " 发送";
			tvdate.setText(s);
			tvdate.setTextColor(Color.BLUE);
		}
		else if (body.startsWith("豆豆转信,来自") && type > 1) {
			String s = CalendarUtil.convertTime(cursor.getLong(cursor
					.getColumnIndex("date")));
			s += " 转发至 " + address;
			tvdate.setText(s);
		} else if (body.startsWith("豆豆转信,回复") && type == 1) {
			String s = CalendarUtil.convertTime(cursor.getLong(cursor
					.getColumnIndex("date")));
			s += " 回复到 " + StringUtil.trimPhone(address);
			tvdate.setText(s);
		} else if (body.startsWith("豆豆转信,回复") && type > 1) {
			String s = CalendarUtil.convertTime(cursor.getLong(cursor
					.getColumnIndex("date")));
			s += " 回复来自 " + StringUtil.trimPhone(address);
			tvdate.setText(s);
		} else if (body.startsWith("【自动回复，此括号内文字不会被发送】") && type > 1) {
			String s = CalendarUtil.convertTime(cursor.getLong(cursor
					.getColumnIndex("date")));
			s += " 自动回复到 " + StringUtil.trimPhone(address);
			tvdate.setText(s);
		} else {
			tvdate.setText(CalendarUtil.convertTime(cursor.getLong(cursor
					.getColumnIndex("date"))));
		}
		// Any of the three prefixes selects the transfer bubble backgrounds for both sides; the
		// failure and scheduled states below may override them.
		if (body.startsWith("豆豆转信,来自")
				|| body.startsWith("豆豆转信,回复")
				|| body.startsWith("【自动回复，此括号内文字不会被发送】")) {
			// 转发、回复短信背景
			tvLeftContent.setBackgroundResource(R.drawable.selector_pop_zhuanxin_left);
			tvRightContent
					.setBackgroundResource(R.drawable.selector_pop_zhuanxin_right);
		} else {
			// 普通短信背景
			tvLeftContent
					.setBackgroundResource(R.drawable.selector_item_chat_left);
			tvRightContent
					.setBackgroundResource(R.drawable.selector_item_chat_right);
		}
		// Type 1 rows show on the right; every other type shows on the left.
		if (type == 1) {
			tvLeftContent.setVisibility(View.GONE);
			tvRightContent.setVisibility(View.VISIBLE);
			tvRightContent.setText(body);
			// Only right-side rows that start with the forwarded prefix get a long-press menu,
			// which offers a reply in SmsEditSendActivity.
			if (body.startsWith("豆豆转信,来自")) {
				tvRightContent
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View arg0) {
								final String[] items = new String[] { "回复转信" };
								new AlertDialog.Builder(ctx)
										.setTitle("信息选项")
										.setItems(
												items,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														switch (which) {
														case 0:
															// isFrom rechecks the prefix already tested above,
															// and body is final, so it is always true here.
															boolean isFrom = body
																	.startsWith("豆豆转信,来自");
															if (isFrom) {
																// StringUtil helpers parse the reply number from the
																// message head. The prefilled body is the reply
																// prefix followed by that number and a colon.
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
														}
													}
												}).show();
								return true;
							}
						});
			}
		} else {
			tvLeftContent.setVisibility(View.VISIBLE);
			tvRightContent.setVisibility(View.GONE);
			// Auto-reply rows drop the prefix and the one character after it; with the
			// 18-character prefix, display starts at index 19.
			if (body.startsWith("【自动回复，此括号内文字不会被发送】")) {
				tvLeftContent.setText(body.substring("【自动回复，此括号内文字不会被发送】".length() + 1));
			} else {
				tvLeftContent.setText(body);
			}
			// A long press on a left bubble logs an event, then opens the failure menu for type 5
			// or the general menu otherwise.
			tvLeftContent
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							MobclickAgent.onEvent(ctx,
									"sms_click",
									"sms_click_chatitem");
							AppContent.postBackLogService
									.noticeAopUserLog("sms_click_chatitem");
							if (type != 5) {
								showSuccessDialog(id, body, address);
							} else {
								showFailureDialog(id, body);
							}
							return true;
						}
					});
		}

		// State label: type 3 is draft, 4 is sending as refined by status, 5 is failure, and 6
		// only recolors the bubbles. For example, type 5 with address "a，b，c" reads 发送失败(3人).
		String state = "";
		if (type == 3) {
			state = "草稿";
		} else if (type == 4) {
			state = "正在发送";
			// For type 4, only status 128 switches the bubbles and label to the failure look;
			// status 64 and any other status keep 正在发送.
			if (status == 64) {
				if (addrs.length <= 1) {
					state = "正在发送";
				} else {
					state = String.format("正在发送(%d人)", addrs.length);
				}
			} else if (status == 128) {
				tvLeftContent.setBackgroundResource(R.drawable.selector_pop_fail_left);
				tvRightContent.setBackgroundResource(R.drawable.selector_pop_fail_right);
				if (addrs.length <= 1) {
					state = "发送失败";
				} else {
					state = String.format("发送失败(%d人)", addrs.length);
				}
				tvState.setTextColor(Color.RED);
			}
		} else if (type == 5) {
			tvLeftContent.setBackgroundResource(R.drawable.selector_pop_fail_left);
			tvRightContent.setBackgroundResource(R.drawable.selector_pop_fail_right);
			if (addrs.length <= 1) {
				state = "发送失败";
			} else {
				state = String.format("发送失败(%d人)", addrs.length);
			}
			tvState.setTextColor(Color.RED);
		} else if (type == 6) {
			// 定时发送的短信
			tvLeftContent.setBackgroundResource(R.drawable.selector_pop_time_left);
			tvRightContent.setBackgroundResource(R.drawable.selector_pop_time_left);
		}
		// The label view is made visible even when state is empty.
		tvState.setText(state);
		tvState.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Each visible row with read 0 is marked read through SmsUtil.readSms; rows already read
		// are skipped.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			Cursor cursor = (Cursor) view.getAdapter().getItem(i);
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			int read = cursor.getInt(cursor.getColumnIndex("read"));
			if (read == 0) {
				Uri uri = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
				SmsUtil.readSms(ctx, uri);
			}
		}
		
	}

	/**
	 * Handler bound to the thread that built the window; it routes MSG_RESIZE to onPageSizeChange
	 * and ignores any other code.
	 */
	class InputHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				onPageSizeChange(msg.arg1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 保存草稿 1.里面还有内容 2.返回联系人列表
	 */
	private void saveDraft() {
		// Drafts are saved only for non-empty text; finish checks the same condition first.
		String body = etContent.getText().toString(); // 文本框中的内容
		if (body.length() > 0) {
			String tos = toString(persons);
			int threadid = tid;
			// Without a tid, the thread is resolved from the comma-joined numbers through
			// SmsUtil.getThreadId.
			if (threadid == 0) {
				threadid = SmsUtil.getThreadId(ctx, tos);
			}
			SmsUtil.saveDraft(ctx, tos, body, System.currentTimeMillis(),
					threadid);
			Toast.makeText(ctx, "已将短信存到草稿箱!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 回到上一级
	 */
	public void finish() {
		// Called when leaving the screen; any text still in the editor becomes a draft and a toast
		// confirms it.
		if (etContent.getText().length() > 0) {
			saveDraft();
		}
	}

	/**
	 * 弹出人
	 */
	private void showPopup() {
		View popupView = LayoutInflater.from(ctx).inflate(
				R.layout.item_chat_popup, null);
		// Focusable wrap-content popup that lists every recipient under the title bar.
		final PopupWindow popupWindow = new PopupWindow(popupView,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		// 设置背景，点击弹窗外部可关闭
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});

		ListView listView = (ListView) popupView.findViewById(R.id.lv_popup);
		listView.setAdapter(new PopupAdapter(ctx, persons));
		// Tapping any row only dismisses the popup.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				popupWindow.dismiss();
			}
		});
		// The x offset centers a 200 dip wide popup under top_title. For example, on a 480 px
		// screen where 200 dip is 300 px, the offset is (480 - 300) / 2 = 90.
		int screenWidth = ctx.getWindowManager().getDefaultDisplay().getWidth();
		// 算出来在屏幕中部
		int popupWidth = (screenWidth - DensityUtil.dip2px(ctx, 200)) / 2;

		View anchorView = ctx.findViewById(R.id.top_title);
		popupWindow.showAsDropDown(anchorView, popupWidth, 0);
	}

	/**
	 * Phone number and display name of one recipient; initData fills the name with the number when
	 * no contact matches.
	 */
	public class Person {
		public Person(String phone, String name) {
			this.phone = phone;
			this.name = name;
		}

		String name;
		String phone;
	}

	/**
	 * Lists persons for the title popup; every call inflates a fresh row and shows the number
	 * followed by the name.
	 */
	class PopupAdapter extends BaseAdapter {
		private List<Person> listData;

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
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(ctx).inflate(
					R.layout.item_chat_popup_row, null);
			Person item = listData.get(position);
			TextView v = (TextView) view.findViewById(R.id.tv_title);
			v.setText(item.phone + " " + item.name);
			return view;
		}
	}

	/**
	 * 联系人列表转string，每个号码后加“，”
	 * 
	 * @param persons
	 * @return
	 */
	public String toString(List<Person> persons) {
		// Both branches append the number and a full-width comma, so every number, the last
		// included, is followed by one. Numbers 10 and 20 give "10，20，", and an empty list gives
		// an empty string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < persons.size(); i++) {
			Person person = persons.get(i);
			if (i < persons.size() - 1) {
				String phone = person.phone;
				sb.append(phone).append("，");
			} else {
				sb.append(person.phone).append("，");
			}
		}
		return sb.toString();
	}

	/**
	 * 联系人列表转姓名数组
	 * 
	 * @param persons
	 * @return
	 */
	public String[] toArray(List<Person> persons) {
		// Names in persons order, used to build the title in initUi.
		String[] array = new String[persons.size()];
		for (int i = 0; i < persons.size(); i++) {
			Person person = persons.get(i);
			array[i] = person.name;
		}
		return array;
	}

}
