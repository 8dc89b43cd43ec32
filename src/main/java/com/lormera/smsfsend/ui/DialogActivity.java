/*
 * Shows a small dialog for picking one of the user's own nicknames or signatures, chosen by
 * whether the "title" extra equals the dialog_title_call string. onCreate runs initState, initUi,
 * initData and initListener in that order: initState loads the matching list and picks a state,
 * and initData needs both that list and the views. The state field selects one of three layouts in
 * setUi: hint text, inline add box or list. Tapping a list item returns it to the caller as the
 * "result" extra. Saving a new name reruns the first three steps to refresh the dialog.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;

import java.util.ArrayList;

public class DialogActivity extends Activity {

	/**
	 * 0是最初状态，1是添加状态，2是有数据状态
	 */
	private static final int STATE_TEXT = 0;
	private static final int STATE_EDIT = 1;
	private static final int STATE_LV = 2;
	/**
	 * Stays null when the starting intent has no "title" extra. In that case initState and
	 * initData do nothing, and the views keep their layout visibility.
	 */
	private String title = null;
	/**
	 * Defaults to 0, STATE_TEXT, until initState or a tap on the hint text sets it.
	 */
	private int state;
	private LinearLayout ll_edit;
	private TextView tv_title;
	private TextView tv_content;
	private EditText et_sms;
	private Button bt_management;
	private Button bt_ok;
	private Button bt_cancel;
	private ListView lv_content;
	/**
	 * Null until initState runs with a title. After that it is the list from the service, shared
	 * by the adapter and the item-click listener.
	 */
	private ArrayList<String> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog);
		Intent i = getIntent();
		if (i != null) {
			title = i.getStringExtra("title");
		}
		initState();
		initUi();
		initData();
		initListener();
	}

	/**
	 * 设置当前状态的布局显示
	 * 
	 * @param state
	 */
	private void setUi(int state) {
		switch (state) {
		// 默认状态
		case STATE_TEXT:
			tv_content.setVisibility(View.VISIBLE);
			// 设置part color
			SpannableStringBuilder style = new SpannableStringBuilder(
					tv_content.getText());
			// Colours characters 7 and 8 of the current hint text blue (the end index 9 is
			// exclusive). The text must be at least 9 characters long, or setSpan throws.
			style.setSpan(new ForegroundColorSpan(Color.BLUE), 7, 9,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			tv_content.setText(style);

			ll_edit.setVisibility(View.GONE);
			lv_content.setVisibility(View.GONE);
			bt_management.setVisibility(View.VISIBLE);
			bt_ok.setVisibility(View.GONE);
			bt_cancel.setVisibility(View.VISIBLE);
			break;
		// 添加姓名状态
		case STATE_EDIT:
			tv_content.setVisibility(View.GONE);
			ll_edit.setVisibility(View.VISIBLE);
			lv_content.setVisibility(View.GONE);
			bt_management.setVisibility(View.GONE);
			bt_ok.setVisibility(View.VISIBLE);
			bt_cancel.setVisibility(View.VISIBLE);
			break;
		// 展示状态
		case STATE_LV:
			tv_content.setVisibility(View.GONE);
			ll_edit.setVisibility(View.GONE);
			lv_content.setVisibility(View.VISIBLE);
			bt_management.setVisibility(View.VISIBLE);
			bt_ok.setVisibility(View.GONE);
			bt_cancel.setVisibility(View.VISIBLE);
		default:
			break;
		}
	}

	/**
	 * 初始化状态并获取list数据
	 */
	private void initState() {
		if (title != null) {
			String callname = getResources().getString(
					R.string.dialog_title_call);
			// Any title other than the call title loads the signature list.
			if (title.equals(callname)) {
				list = AppContent.selfNicknameService.getNicknameList();
			} else {
				list = AppContent.selfNicknameService.getSignnameList();
			}
			if (list != null) {//list不为空时，state为2或0
				// For example, an empty list gives STATE_TEXT and three names give STATE_LV. A
				// null list also falls back to STATE_TEXT below.
				if (list.size() == 0) {
					state = STATE_TEXT;
				} else {
					state = STATE_LV;
				}
				Log.i("list", "list:" + list.toString());
			} else {
				state = STATE_TEXT;
			}
		}
	}

	/**
	 * 初始化标题和内容的UI设置
	 */
	private void initUi() {
		tv_title = (TextView) findViewById(R.id.dialog_top);
		tv_content = (TextView) findViewById(R.id.dialog_text);
		et_sms = (EditText) findViewById(R.id.dialog_edit);
		ll_edit = (LinearLayout) findViewById(R.id.layout_edit);
		bt_management = (Button) findViewById(R.id.dialog_button_management);
		bt_ok = (Button) findViewById(R.id.dialog_button_ok);
		bt_cancel = (Button) findViewById(R.id.dialog_cancel);
		lv_content = (ListView) findViewById(R.id.lv_name);
	}

	/**
	 * 初始化数据相关
	 */
	private void initData() {
		if (title != null) {
			tv_title.setText(title);
			String callname = getResources().getString(
					R.string.dialog_title_call);
			if (title.equals(callname)) {
				bt_management.setText("管理我的称呼");
			} else {
				bt_management.setText("管理我的签名");
			}
			// 取出列表数据，给出适配器，通过setUi方法，设置当前状态数据
			if (list != null) {
				// The adapter wraps the same list object, so the positions passed to lv_listener
				// index the entries that are shown.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						DialogActivity.this, R.layout.dialog_lv_item,
						R.id.tv_dialog_item, list);
				lv_content.setAdapter(adapter);
			}
			// Runs only after the views are found and the adapter is set, since setUi toggles
			// those views.
			setUi(state);
		}
	}

	/**
	 * 初始化控件的监听
	 */
	private void initListener() {
		// One shared listener serves all four views, and onClick tells them apart by id.
		tv_content.setOnClickListener(listener);
		bt_management.setOnClickListener(listener);
		bt_ok.setOnClickListener(listener);
		bt_cancel.setOnClickListener(listener);
		lv_content.setOnItemClickListener(lv_listener);
	}

	/**
	 * 保存后，重新初始化状态，刷新数据，恢复状态
	 */
	private void saveName() {
		String callname = getResources().getString(R.string.dialog_title_call);
		if (title.equals(callname)) {
			AppContent.selfNicknameService.addOneNickname(et_sms.getText()
					.toString());
		} else {
			AppContent.selfNicknameService.addOneSignname(et_sms.getText()
					.toString());
		}
		// The typed text has just been added through the service. The state is now recomputed from
		// a freshly loaded list, so a first entry moves the dialog from the edit box to the list
		// view. The views are looked up again and the adapter is replaced.
		initState();
		initUi();
		initData();
	}

	/**
	 * 所有按钮的点击事件处理
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 管理按钮的监听
			case R.id.dialog_button_management:
				String call = getResources().getString(
						R.string.dialog_title_call);
				// Both branches open MyNameActivity and close this dialog. Only the title extra
				// differs, chosen by the same call-title test as initState.
				if (title.equals(call)) {
					Intent i = new Intent(DialogActivity.this, MyNameActivity.class);
					i.putExtra("title", getResources().getString(R.string.my_name_title));
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(DialogActivity.this, MyNameActivity.class);
					i.putExtra("title", getResources().getString(R.string.name_title));
					startActivity(i);
					finish();
				}
				break;
			// 右下角按钮添加和确定监听
			case R.id.dialog_button_ok:
				saveName();
				break;
			case R.id.dialog_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			// 中间的文本框进行监听
			case R.id.dialog_text:
				// Tapping the hint text switches to the edit box without reloading the list.
				state = STATE_EDIT;
				setUi(state);
				break;
			default:
				break;
			}
		}
	};

	AdapterView.OnItemClickListener lv_listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The intent that started this dialog is reused as the result, so its own extras, such
			// as "title", go back to the caller along with "result".
			Intent intent = getIntent();
			if (list != null) {
				intent.putExtra("result", list.get(position));
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_CANCELED, intent);
			}
			
			finish();
		}
	};

}
