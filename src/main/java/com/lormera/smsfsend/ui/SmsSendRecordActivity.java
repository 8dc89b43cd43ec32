/*
 * Hosts SmsListWindow as the send-record screen. onCreate builds the window, and onResume has it
 * reload the list with its current filter and highlights the send tab. The context menu callbacks
 * are forwarded to the window. The public constants are key names, state codes and labels, and
 * none is read within this class.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lormera.smsfsend.R;
import com.lormera.smsfsend.uibase.NavigBarTool;

/**
 * 讯通记录页面;
 * 
 */
public class SmsSendRecordActivity extends Activity {

	/** 接收人姓名 */
	public static final String RECIEVENAME = "recieveName";
	/** 接收人手机号 */
	public static final String RECIEVEPHONE = "recievePhone";
	/** 短信的内容 */
	public static final String SMSCONTENT = "smsContent";
	/** 日期 */
	public static final String LOCALDATE = "localDate";
	public static final String _ID = "_id";

	public static final String TYPENAME = "typeName";
	/** 短信发送的状态号 */
	public static final String STATEINFO = "stateInfo";
	/** 标准时间 */
	public static final String STANDARDATE = "standardDate";
	/** 短信记录条数 */
	public static final String RECORDCOUNT = "recordCount";
	public static final String UPATE_SMS_ACTION = "update_sms_action";
	/** 查看草稿 */
	public static final String DRAFT_TITLE = "draft_title";
	public static final String DRAFT_CONTENT = "draft_content";
	public static final String DRAFT_TIME = "draft_time";
	public static final String DRAFT_PHONES = "draft_phones";
	/** 接收人id */
	public static final String LINKMANID = "linkmanId";
	/** 数据的类型 */
	public static final String DATATYPE = "dataType";

	// 添加带定时的集合
	/** 正在发送的短信状态 0,1 */
	public static final String SMS_SENDING = "0,1";
	/** 成功发送的短信状态 2,3 */
	public static final String SMS_SEND_SUCCESS = "2,3";
	/** 失败发送的短信状态 4,5,6,7 */
	public static final String SMS_SEND_FAILURE = "4,5,6,7";
	/** 带定时的短信状态 8 */
	public static final String SMS_SEND_FIXED = "8";
	/** 全部数据类型 */
	public static final int SMS_INFO_ITEM_TYPE_ALL = 0;
	/** 带定时数据类型 */
	public static final int SMS_INFO_ITEM_TYPE_FIXED = 1;
	/** 草稿数据类型 */
	public static final int SMS_INFO_ITEM_TYPE_DRAFT = 2;
	/** 全部发送的数据类型 */
	public static final int SMS_INFO_ITEM_TYPE_NORMAL = 3;
	/** 发送失败数据类型 */
	public static final int SMS_INFO_ITEM_TYPE_FAILURE = 4;
	/** 短信状态：草稿 */
	public static final String SMS_INFO_STATE_DRAFT = "草稿";
	/** 短信状态：发送中 */
	public static final String SMS_INFO_STATE_SENDING = "正在发送";
	/** 短信状态:发送成功 */
	public static final String SMS_INFO_STATE_SUCCESS = "";
	/** 短信状态:发送失败 */
	public static final String SMS_INFO_STATE_FAILED = "失败";
	/** 短信状态名称 */
	public static final String SMS_STATE_NAME = "sms_state_name";
	/** 短信状态的id 0,1,2,3,4,5,6,7 */
	public static final String SMS_STATE_ID = "sms_state_id";
	/** 获得不同状态短信的总条数 */
	public static final String SMS_SUM = "sms_sum";

	/**
	 * Created in onCreate; onResume and the menu callbacks assume it is already set.
	 */
	private SmsListWindow window;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window's constructor sets the same layout again and finds its views in that one.
		setContentView(R.layout.layout_sms_box);
		window = new SmsListWindow(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-running the query on every resume shows threads that changed while the screen was
		// away, using the filter picked last.
		window.onResume();
		new NavigBarTool(this).hightlightTab(R.id.tab_send);
	}

	/**
	 * 完成界面;
	 */
	public void finish() {
		super.finish();
	};

	/**
	 * 上下文菜单被选择时调用。
	 * 
	 * @see android.app.Activity#onContextItemSelected(MenuItem)
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// The window always reports the item as handled, but the value returned is the
		// superclass's.
		window.onContextItemSelected(item);
		return super.onContextItemSelected(item);
	}

	/**
	 * 上下文菜单被关闭时调用。
	 */
	public void onContextMenuClosed(Menu menu) {
		window.onContextMenuClosed(menu);
		super.onContextMenuClosed(menu);
	}

	/**
	 * 创建上下文菜单时调用。
	 * 
	 * @see android.app.Activity#onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The superclass runs first, then the window sets the header and adds the delete item with
		// the thread id as its order.
		super.onCreateContextMenu(menu, v, menuInfo);
		window.onCreateContextMenu(menu, v, menuInfo);
	}

}
