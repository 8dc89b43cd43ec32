/*
 * Drives the SMS conversation list screen on behalf of a host Activity. The constructor sets the
 * layout, wires the title, the toggle and the send button, and then runs the first query.
 * filterSms builds a thread-level query against the sms content provider, narrowed by a clause
 * chosen from the current filter, and swaps a new SimpleCursorAdapter into the list. This class is
 * that adapter's ViewBinder, so setViewValue fills each row and attaches its click and long-click
 * handlers. Picking an entry in the title popup stores its position in filterType and re-queries,
 * which onResume repeats, while long presses and the context menu lead to a confirm dialog that
 * deletes a whole thread.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.utils.CalendarUtil;
import com.lormera.smsfsend.utils.DensityUtil;
import com.lormera.smsfsend.utils.SmsUtil;
import com.lormera.smsfsend.utils.StringUtil;

public class SmsListWindow implements IWindow, View.OnClickListener, SimpleCursorAdapter.ViewBinder {

	/**
	 * Query text with a %s slot where filterSms inserts its filter clause. It joins threads, their
	 * sms rows and canonical_addresses, groups by thread and keeps the row whose date equals the
	 * thread's latest, newest first. The aliases are the column names setViewValue reads, and mid,
	 * read, type and status describe that latest message.
	 */
	String sql = " t._id as _id,t.date as date,t.message_count as message_count,t.recipient_ids as recipient_ids,a.address as address,"
			+ "t.snippet as snippet,t.snippet_cs as snippet_cs,s._id as mid,s.read as read,s.type as type,s.status as status"
			+ " from threads t,sms s,canonical_addresses a where t._id = s.thread_id and t.recipient_ids = a._id %s group by t._id HAVING s.date = MAX(s.date) order by s.date desc --";

	/**
	 * A label's index is the filterType value that filterSms switches on, so this order must stay
	 * in step with cases 0 to 5.
	 */
	private static final String[] SMS_TYPE_LIST = { "全部信息", "普通短信", "转信", "定时发送", "发送失败", "草稿" };
	private Activity ctx;
	private TextView titleView;
	private ToggleButton titleButton;
	private Button addButton;
	private ListView listView;
	/**
	 * Starts at 0 (all messages) and holds the last filter chosen, so onResume re-queries with the
	 * same one.
	 */
	private int filterType;

	public static final String[] projection = new String[] { "_id", "thread_id", "address", "person", "date", "protocol",
			"read", "status", "type", "reply_path_present", "subject", "body", "service_center", "locked" };

	public SmsListWindow(Activity ctx) {
		this.ctx = ctx;
		this.ctx.setContentView(R.layout.layout_sms_box);
		initView();
		// initView must run first, because filterSms uses listView and the loading view.
		initData();
	}

	private void initView() {
		titleView = (TextView) ctx.findViewById(R.id.tv_title);
		titleView.setOnClickListener(this);
		titleButton = (ToggleButton) ctx.findViewById(R.id.tb_title_explo);
		titleButton.setOnClickListener(this);
		addButton = (Button) ctx.findViewById(R.id.bt_send);
		addButton.setOnClickListener(this);

		listView = (ListView) ctx.findViewById(R.id.lv_sms);
	}

	private void initData() {
		filterSms(filterType);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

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
		filterSms(filterType);
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onClick(View v) {
		// The title text and the toggle both open the same popup.
		switch (v.getId()) {
		case R.id.tv_title:
			showPopup();
			break;
		case R.id.bt_send:
			ctx.startActivity(new Intent(ctx, SmsEditSendActivity.class));
			break;
		case R.id.tb_title_explo:
			showPopup();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@SuppressWarnings("unused")
	private void filterSms(int filterType) {
		this.filterType = filterType;
		String whereCondition = "";
		String[] args;
		// The type values follow the platform's Sms type codes: 1 inbox, 2 sent, 3 draft, 5
		// failed, 6 queued. Case 2 matches a body prefix instead, and any value outside 0 to 5
		// leaves the clause empty, so everything is listed.
		switch (filterType) {
		case 0: // 全部
			whereCondition = "";
			break;
		case 1: // 普通短信
			whereCondition = " and (s.type=1 or s.type=2)";
			args = new String[] { "1", "2" };
			break;
		case 2: // 转信
			whereCondition = " and s.body like '豆豆转信%'";
			args = new String[] { "豆豆转信" };
			break;
		case 3: // 定时发送
			whereCondition = " and s.type=6";
			args = new String[] { "6" };
			break;
		case 4: // 发送失败
			whereCondition = " and s.type=5";
			args = new String[] { "5" };
			break;
		case 5: // 草稿
			whereCondition = " and s.type=3";
			args = new String[] { "3" };
			break;
		}

		// A final copy lets the anonymous task capture the clause.
		final String where = whereCondition;

		new AsyncTask<String, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// The loading text replaces the list until onPostExecute swaps them back.
				ctx.findViewById(R.id.tv_loading).setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}

			@Override
			protected Void doInBackground(String... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				ContentResolver cr = ctx.getContentResolver();
				Uri uri = Uri.parse("content://sms");
				// The whole query goes in as the single projection entry; for example, filter 4
				// gives "... and t.recipient_ids = a._id and s.type=5 group by t._id ...".
				String[] str = { String.format(sql, where) };
				// The Cursor is handed to the adapter and stays open for as long as the list uses
				// it; the previous adapter's Cursor is closed when the new adapter replaces it.
				Cursor cursor = cr.query(uri, str, null, null, null);
				cursor.setNotificationUri(cr, uri);

				// 创建适配器，绑定视图
				SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(ctx, R.layout.sms_box_item, cursor,
						new String[] { "_id" }, new int[] { R.sms_data_id.rl_bg });
				mAdapter.setViewBinder(SmsListWindow.this);
				if (listView.getAdapter() != null)
					((SimpleCursorAdapter) listView.getAdapter()).getCursor().close();
				listView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				ctx.findViewById(R.id.tv_loading).setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}.execute();

	}

	/**
	 * 弹出下拉列表
	 */
	private void showPopup() {
		// Records the title tap with the analytics agent and with the app's log service before
		// opening the popup.
		MobclickAgent.onEvent(ctx, "sms_click", "sms_click_title");
		AppContent.postBackLogService.noticeAopUserLog("sms_click_title");

		// The toggle stays unchecked while the popup is open, and the dismiss listener checks it
		// again.
		titleButton.setChecked(false);
		View view = LayoutInflater.from(ctx).inflate(R.layout.item_sms_popup, null);
		final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				titleButton.setChecked(true);
			}
		});

		ListView listView = (ListView) view.findViewById(R.id.lv_popup);
		listView.setAdapter(new PopupAdapter(ctx, SMS_TYPE_LIST));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				titleView.setText(SMS_TYPE_LIST[position]);
				popupWindow.dismiss();
				filterType = position;
				filterSms(position);
			}
		});

		int maxWidth = ctx.getWindowManager().getDefaultDisplay().getWidth();
		// This is half the screen width left over after 200 dp; on a 480 px screen where 200 dp
		// converts to 300 px, the popup is shifted (480 - 300) / 2 = 90 px from the top bar's left
		// edge.
		int popupWidth = (maxWidth - DensityUtil.dip2px(ctx, 200)) / 2;

		View top_layout = ctx.findViewById(R.id.top_layout);
		popupWindow.showAsDropDown(top_layout, popupWidth, 0);
	}

	class PopupAdapter extends BaseAdapter {

		private String[] listData;

		PopupAdapter(Context context, String[] list) {
			this.listData = list;
		}

		@Override
		public int getCount() {
			return listData.length;
		}

		@Override
		public Object getItem(int position) {
			return listData[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(ctx).inflate(R.layout.item_sms_popup_row, null);
			String item = listData[position];
			TextView v = (TextView) view.findViewById(R.id.tv_title);
			v.setText(item);
			return view;
		}
	}

	/**
	 * 上下文菜单被关闭时调用。
	 */
	public void onContextMenuClosed(Menu menu) {
	}

	/**
	 * 创建上下文菜单时调用。
	 * 
	 * @see android.app.Activity#onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("操作");
		// The clicked view's Integer tag travels as the item's order, and onContextItemSelected
		// reads it back as the thread id.
		menu.add(Menu.NONE, 2, ((Integer) v.getTag()).intValue(), "删除");
	}

	/**
	 * 用户选择上下文菜单项时调用。
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int order = item.getOrder();
		long id = order;
		showOptionDialog(id);
		return true;
	}

	private void showOptionDialog(final long threadId) {

		MobclickAgent.onEvent(ctx, "sms_click", "sms_click_delthread");
		AppContent.postBackLogService.noticeAopUserLog("sms_click_delthread");

		String[] items = new String[] { "删除" };

		// A one-item list in which index 0 is delete, and that choice still asks for confirmation
		// before anything is removed.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle("豆豆短信").setItems(items,
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					deleteDialog(threadId);
					break;
				default:
					break;
				}
			}

		});
		builder.show();
	}

	private void deleteDialog(final long id) {
		AlertDialog dialog = new android.app.AlertDialog.Builder(ctx).setTitle("确认删除").setMessage("整个会话将会被删除!")
				.setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SmsUtil.delThread(ctx, id);
					}

				}).setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		dialog.show();
	}

	/**
	 * Holds the row's child views; setViewValue builds a new holder on each call and stores it as
	 * the row's tag.
	 */
	class ViewHolder {
		TextView tvHead, tvName, tvTiming, tvTime, tvSent, tvDraft, tvContent;
		ImageView ivTransfer;
		RelativeLayout rlBg;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Columns are looked up by name, so the aliases in sql must keep these names.
		final int id = cursor.getInt(cursor.getColumnIndex("_id"));
		final long date = cursor.getLong(cursor.getColumnIndex("date"));
		final int count = cursor.getInt(cursor.getColumnIndex("message_count"));
		final String address = cursor.getString(cursor.getColumnIndex("address"));
		String snippet_origin = cursor.getString(cursor.getColumnIndex("snippet"));
		final int read = cursor.getInt(cursor.getColumnIndex("read"));
		final int type = cursor.getInt(cursor.getColumnIndex("type")); // 类型

		View convertView = view;

		final ViewHolder vh = new ViewHolder();
		// The bound view is the rl_bg layout, and findViewById on a view returns that view itself
		// when the id matches, so rlBg is the bound view.
		vh.tvContent = (TextView) convertView.findViewById(R.sms_data_id.tv_content);
		vh.tvDraft = (TextView) convertView.findViewById(R.sms_data_id.tv_draft);
		vh.tvHead = (TextView) convertView.findViewById(R.sms_data_id.tv_head);
		vh.tvName = (TextView) convertView.findViewById(R.sms_data_id.tv_name);
		vh.tvSent = (TextView) convertView.findViewById(R.sms_data_id.tv_sent);
		vh.ivTransfer = (ImageView) convertView.findViewById(R.sms_data_id.iv_transfer);
		vh.tvTime = (TextView) convertView.findViewById(R.sms_data_id.tv_time);
		vh.tvTiming = (TextView) convertView.findViewById(R.sms_data_id.tv_timing);
		vh.rlBg = (RelativeLayout) convertView.findViewById(R.sms_data_id.rl_bg);
		convertView.setTag(vh);

		Drawable avatar = null;
		boolean singleRecipient = true;
		String show_name = null;
		String phone = address;
		String[] recipients = null;

		phone = StringUtil.trimPhone(phone);
		// A multi-recipient address is split on the full-width comma, names are looked up for
		// every number and joined, and no avatar is fetched; for example, "A，B" gives two
		// recipients.
		if (address.indexOf("，") >= 0) {
			recipients = address.split("，");
			show_name = StringUtil.toString(AppContent.dao_linkman.getLinkNameByNumber(ctx, recipients));
			singleRecipient = false;
		} else {
			show_name = AppContent.dao_linkman.getLinkNameByNumber(ctx, phone);
		}

		// An avatar is fetched at 75 by 75 only for a single recipient with a non-empty trimmed
		// number.
		if (!StringUtil.isEmpty(phone) && singleRecipient) {
			avatar = AppContent.selfNicknameService.getContactAvatar(phone, 75, 75);
		}

		String SMS_head = "【自动回复，此括号内文字不会被发送】";

		String snippet = snippet_origin;
		// Drops the header and one more character after it, if there is one.
		if (snippet_origin.startsWith(SMS_head)) {
			// The header is 18 characters, so substring starts at 19; a snippet that is exactly
			// the header gives min(19, 18) = 18 and becomes empty.
			snippet = snippet_origin.substring(Math.min(SMS_head.length() + 1, snippet_origin.length()));
		}

		// Snippets containing this marker are formatted through StringUtil.setSMSContent; all
		// others are shown as they are.
		if (snippet.indexOf("の㊣宀") != -1) { // 菊花短信
			vh.tvContent.setText(StringUtil.setSMSContent(ctx, snippet));
		} else { // 普通短信
			vh.tvContent.setText(snippet);
		}

		// The conditional picks the bare phone when no name is found, and otherwise the name plus
		// the "(N人)" count for grouped addresses, so "A，B" with names shows them followed by (2人).
		vh.tvName.setText(StringUtil.isEmpty(show_name) ? phone : show_name
				+ (recipients == null ? "" : "(" + recipients.length + "人)"));
		vh.tvTime.setText(CalendarUtil.convertDate(date));
		// The badge shows the thread's message_count and is hidden when the count is zero or less.
		if (count > 0) {
			vh.tvSent.setText(String.valueOf(count));
			vh.tvSent.setVisibility(View.VISIBLE);
		} else {
			vh.tvSent.setText("");
			vh.tvSent.setVisibility(View.GONE);
		}

		// These labels follow the same Sms type codes, with 4 shown as sending.
		if (type == 3) {
			vh.tvDraft.setText("草稿");
		} else if (type == 4) {
			vh.tvDraft.setText("正在发送");
		} else if (type == 5) {
			vh.tvDraft.setText("发送失败");
		} else if (type == 6) {
			vh.tvDraft.setText("定时");
		} else {
			vh.tvDraft.setText("");
		}

		// The original snippet is tested here, before the header was stripped, so the auto-reply
		// header also marks a row as transferred.
		if (snippet_origin.startsWith("豆豆转信,来自") || snippet_origin.startsWith("豆豆转信,回复")
				|| snippet_origin.startsWith(SMS_head)) {
			vh.ivTransfer.setBackgroundResource(R.drawable.bg_zhuanxin);
			vh.ivTransfer.setVisibility(View.VISIBLE);
		} else {
			vh.ivTransfer.setVisibility(View.GONE);
		}

		// When the latest message is unread, the count badge gets the sms_num1 background.
		if (read == 0) {
			vh.tvSent.setBackgroundResource(R.drawable.sms_num1);
		} else {
			vh.tvSent.setBackgroundResource(R.drawable.sms_num0);
		}

		vh.tvTiming.setVisibility(View.GONE);

		// Precedence is contact avatar, then the group icon, then the unknown-contact icon, then
		// the name's first-character badge.
		if (avatar != null) { // 头像
			vh.tvHead.setBackgroundDrawable(avatar);
			vh.tvHead.setText("");
		} else if (!singleRecipient) { // 群发
			vh.tvHead.setBackgroundResource(R.drawable.icon_contact_multi_sms);
			vh.tvHead.setText("");
		} else if (StringUtil.isEmpty(show_name)) {
			vh.tvHead.setBackgroundResource(R.drawable.icon_contact_singlesms);
			vh.tvHead.setText("");
		} else {
			vh.tvHead.setBackgroundResource(R.drawable.text_bg);
			vh.tvHead.setText(AppContent.selfNicknameService.getDefultContactChar(show_name));
		}

		// The click handlers below capture this row's id and type.
		vh.rlBg.setTag(String.valueOf(id));
		vh.rlBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Draft threads reopen in the editor and all others in ChatActivity, both with the
				// thread id under "tid".
				if (type == 3) {
					Intent intent = new Intent(ctx, SmsEditSendActivity.class);
					intent.putExtra("tid", id);
					ctx.startActivity(intent);
				} else {
					Intent intent = new Intent(ctx, ChatActivity.class);
					intent.putExtra("tid", id);
					ctx.startActivity(intent);
				}

			}
		});

		vh.rlBg.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showOptionDialog(id);
				return true;
			}
		});

		// Returning true tells the adapter that the view is bound, so it does not set the view
		// itself.
		return true;

	}
}
