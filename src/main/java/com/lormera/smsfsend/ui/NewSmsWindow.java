/*
 * Drives a screen for composing one text message to several recipients and sending it now or at a
 * chosen time. Recipients live in LinkManAdapter.items and come from intent extras, a stored
 * draft, autocomplete picks, typed numbers or the contact picker's result in onActivityResult. The
 * body sits in et_content and may hold a placeholder token; sendsms and setAlarm replace it per
 * recipient with the nickname, else the name, else a fixed fallback word. The host activity
 * forwards lifecycle calls through IWindow; onDestroy saves unsent text as a draft that initData
 * can reload by thread id. The constructor must run initUi, initListener and initData in that
 * order.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.service.PreferenceService;
import com.lormera.smsfsend.service.impl.PreferenceServiceImpl;
import com.lormera.smsfsend.uibase.ResizeLayout;
import com.lormera.smsfsend.utils.DateUtil;
import com.lormera.smsfsend.utils.SmsUtil;
import com.lormera.smsfsend.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NewSmsWindow implements IWindow{

	private Activity ctx = null;
	private ListView listView = null;
	private LayoutInflater layoutInflater = null;
	private LinkManAdapter lmadapter = null;
	private InputMethodManager imm = null;
	private ResizeLayout root_layout=null;
	/**
	 * Resize notifications from root_layout are posted here and handled by onPageSizeChange, so
	 * visibility changes run after the resize callback has returned rather than inside it.
	 */
	private InputHandler mHandler=new InputHandler();
	
	
	private ImageView ivPaoContent;
	private RelativeLayout rlPP;
	private RelativeLayout list;
	private LinearLayout topLayout;
	private RelativeLayout rlAutoText;
	private View view;
	private  View viewDrawer;
	private Button btBack;
	private Button bt_zong;
	private Button bt_xs;
	private Button bt_xj;
	private Button bt_zdy;
	private Button bt_all;
	
	/**
	 * List position to restore on the next SMALLER resize; -1 means none is pending, and
	 * onPageSizeChange resets it to -1 after using it.
	 */
	private int selectionPositon=-1;
	private RelativeLayout rl_menu;
	private PreferenceService preService=null;
	/**
	 * Surnames loaded once from the xingshi.txt asset by getXingShiList; guanCheng tests prefixes
	 * of each ticked recipient's name against this set.
	 */
	private HashSet<String> xingshiSet=null;
	
	/**
	 * Handles the back, select-all, title-shortcut and bubble buttons. Each of the four title
	 * buttons logs an analytics event, then passes setAutoName either a fixed title or null with
	 * custom set to true.
	 */
	View.OnClickListener listener=new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				ctx.finish();
				break;
			case R.id.bt_all:
				selectBtnOnclick(v);
				break;
			case R.id.bt_zong:
				MobclickAgent.onEvent(ctx, "sms_click", "sms_click_autoname_zong");
				AppContent.postBackLogService.noticeAopUserLog("sms_click_autoname_zong");
				setAutoName("总",false);
				break;
			case R.id.bt_xs:
				MobclickAgent.onEvent(ctx, "sms_click", "sms_click_autoname_xs");
				AppContent.postBackLogService.noticeAopUserLog("sms_click_autoname_xs");
				setAutoName("先生",false);
				break;
			case R.id.bt_xj:
				MobclickAgent.onEvent(ctx, "sms_click", "sms_click_autoname_xj");
				AppContent.postBackLogService.noticeAopUserLog("sms_click_autoname_xj");
				setAutoName("小姐",false);
				break;
			case R.id.bt_zdy:
				MobclickAgent.onEvent(ctx, "sms_click", "sms_click_autoname_zdy");
				AppContent.postBackLogService.noticeAopUserLog("sms_click_autoname_zdy");
				setAutoName(null,true);
				break;
			case R.id.iv_pao_content:
				if(mDrawer!=null){
					mDrawer.open();
				}
				break;
			case R.id.bt_pao_exit:
				// Hiding the bubble also stores "false" under is_show_pao. The drawer-close
				// listener, onPageSizeChange and onActivityResult all check this flag before
				// showing the bubble, so the dismissal persists.
				rlPP.setVisibility(View.GONE);
				isShowPao="false";
				preService.updateValue("is_show_pao", isShowPao);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Kept as the string "true" or "false", defaulting to "true", and compared with equals rather
	 * than parsed.
	 */
	private String isShowPao;
	
	public static final String BE_CHOSED_PHONES="be_chosed_phones";
	private static final int REQUESTCODE_FOR_DIALOG = 2;
	private static final int REQUESTCODE_FOR_LINKMANLIST = 500;
	public static final String RESULT_COLUMN_SEGMENT = "#&#";
	public static final String RESULT_DATA_KEY = "result_data_key";
	/**
	 * One space separates name, phone and nickname in autocomplete entries. It is also stripped
	 * from phone numbers before they are compared or displayed.
	 */
	private static final String LINKMAN_PHONE_SEPARATOR = " ";
	private static final String TAG = "SmsEditSendActivity";
	/**
	 * BIGGER and SMALLER travel as arg1 of MSG_RESIZE messages and select the branch in
	 * onPageSizeChange.
	 */
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	private static final int MSG_RESIZE= 1;
	private static final int CODE_HOLIDAY=400;
	
	/**
	 * Refilled by the contact-list button just before the picker opens, holding the recipients
	 * whose id is positive.
	 */
	private ArrayList<LinkMan> notInSystemLinkmanList=new ArrayList<LinkMan>();
	
	private Button ib_he_name;
	private Button ib_my_name;
	private Button ib_name;
	private Button ib_data;
	private Button ib_linknameList;
	private Button ib_send;//直接发送
	private Button ib_time_send;//定时发送
	private Button bt_add;
	private TextView tv_content;
	private EditText et_content;
	
	private AutoCompleteTextView acTextView;
	private List<String> linkManData;
	/**
	 * Cached contact rows; getLinkManData queries dao_linkman again only when this is null or
	 * empty, which is why onRestart sets it to null.
	 */
	private List<HashMap<String,String>> linkman_list;
	/**
	 * Shared between onBJclickListener, which fills it from the row's displayed nickname, and
	 * showDialog, which pre-fills the input with it and overwrites it on confirm.
	 */
	private String dialogName;
	
	//侧滑栏控件
	private SlidingDrawer mDrawer;
	private Button handle;
	/**
	 * Contacts keyed by phone number, each value holding linkman_name and linkman_nickname. Picker
	 * results and intent phone lists are turned into LinkMan entries through it.
	 */
	private HashMap<String, HashMap<String, String>> linkmanPhoneMap;
	
	/**
	 * initUi finds the views and creates lmadapter, and initListener attaches the text watchers
	 * and drawer listeners. Only then does initData set text and open or close the drawer, so the
	 * character counter and drawer callbacks run for the initial content.
	 */
	public NewSmsWindow(Activity ctx){
		this.ctx=ctx;
		ctx.setContentView(R.layout.layout_edit);
		initUi();
		initListener();
		initData();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	private void initData() {
		linkmanPhoneMap=AppContent.dao_linkman.getLinkmanAllFromPhone(ctx);
		linkManData=  getLinkManData();
		getXingShiList();
		
		//电话号码关联电话本号码
		
		if(ctx.getIntent().getStringExtra("phone")!=null){
			// A phone extra becomes a recipient whichever branch below then supplies the body.
			String phone=ctx.getIntent().getStringExtra("phone");
			String cName=AppContent.dao_linkman.getLinkNameByNumber(ctx, phone);
			lmadapter.addItemData(new LinkMan(0,"",phone,cName,null));
		}
		
		// Only the first matching source is used, in this order: a recipient list with optional
		// body, a plain body, a draft thread id above zero, then a template text.
		if(ctx.getIntent().getStringArrayListExtra(RESULT_DATA_KEY)!=null){
			initSmsEdit();
		}else if(ctx.getIntent().getStringExtra("body")!=null){
			et_content.setText(ctx.getIntent().getStringExtra("body"));
			et_content.setSelection(et_content.getEditableText().length());
		}else if(ctx.getIntent().getIntExtra("tid", 0)>0){//thread_id不为空
			// Drafts are rows of type 3 in that thread sorted newest first, so moveToFirst picks
			// the latest.
			int tid=ctx.getIntent().getIntExtra("tid", 0);
			Cursor cursor = ctx.getContentResolver().query(Uri.parse("content://sms"), SmsListWindow.projection, "thread_id=? and type=3",
					new String[] { String.valueOf(tid) }, "date desc");
			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					String body=cursor.getString(cursor.getColumnIndex("body"));
					String address=cursor.getString(cursor.getColumnIndex("address"));
					// Drafts with several recipients store their numbers joined by the fullwidth
					// comma that saveSmsContent writes. indexOf above 0 requires the comma after
					// the first character; otherwise the whole address is one number. Example:
					// "5551234，5555678" gives two recipients, each looked up for a display name.
					if (!StringUtil.isEmpty(address) && address.indexOf("，") > 0) {
						String[] phones = address.split("，");
						for (String phone : phones) {
							if (!StringUtil.isEmpty(phone)) {
								String cName=AppContent.dao_linkman.getLinkNameByNumber(ctx, phone);
								lmadapter.addItemData(new LinkMan(0,"",phone,cName,null));
							}
						}
					} else {
						if (!StringUtil.isEmpty(address)) {
							String cName=AppContent.dao_linkman.getLinkNameByNumber(ctx, address);
							lmadapter.addItemData(new LinkMan(0,"",address,cName,null));
						}
					}
					
					et_content.setText(StringUtil.setSMSContent(ctx, body));
					// The loaded draft row is deleted so the draft written again by saveSmsContent
					// on destroy does not leave a second copy.
					long draftId=cursor.getLong(cursor.getColumnIndex("_id"));
					ctx.getContentResolver().delete(ContentUris.withAppendedId(Uri.parse("content://sms"), draftId), null, null);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
		}else if(ctx.getIntent().getStringExtra("template_content")!=null){
			String msg=ctx.getIntent().getStringExtra("template_content");
			et_content.setText(msg);
		}
		
		// The drawer starts open only when some body text was loaded by one of the branches above.
		if(et_content.getText().length()<=0){
			mDrawer.close();
		}else {
			mDrawer.open();
		}
		// Suggestions are the "name phone nickname" strings from getLinkManData, and the hint
		// shows how many contacts were found.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_dropdown_item_1line, linkManData);
		//确定自动提示
		acTextView.setAdapter(adapter);
		//acTextView hint 显示“共有多少个联系人”
		acTextView.setHint("共有"+linkManData.size()+"个联系人");
	}

	/**
	 * Looks up every view in layout_edit. topLayout and rlAutoText start hidden and are shown
	 * again only by a BIGGER resize. setMenuShow at the end needs lmadapter and rl_menu, so both
	 * are assigned before it.
	 */
	private void initUi() {
		Log.i("draft", "onCreate");
		root_layout = (ResizeLayout) ctx.findViewById(R.id.root_layout);
		layoutInflater=ctx.getLayoutInflater();
		imm = (InputMethodManager)ctx.getSystemService(ctx.INPUT_METHOD_SERVICE);
		ib_linknameList=(Button) ctx.findViewById(R.id.ib_data_list);
		ib_he_name=(Button) ctx.findViewById(R.id.ib_he_name);
		ib_my_name=(Button) ctx.findViewById(R.id.ib_my_name);
		ib_name=(Button) ctx.findViewById(R.id.ib_name);
		ib_data=(Button) ctx.findViewById(R.id.ib_data);
		ib_send=(Button) ctx.findViewById(R.id.ib_send);
		ib_time_send=(Button) ctx.findViewById(R.id.ib_time_send);
		tv_content=(TextView) ctx.findViewById(R.id.tv_content);
		et_content=(EditText) ctx.findViewById(R.id.et_content);
		bt_add=(Button) ctx.findViewById(R.id.bt_add);
		mDrawer=(SlidingDrawer) ctx.findViewById(R.id.drawer);
		handle=(Button) ctx.findViewById(R.id.handle);
		rlPP=(RelativeLayout) ctx.findViewById(R.id.rl_pp);
		ivPaoContent=(ImageView) ctx.findViewById(R.id.iv_pao_content);
		btPaoExit=(Button) ctx.findViewById(R.id.bt_pao_exit);
		list=(RelativeLayout) ctx.findViewById(R.edit_id.list);
		view=ctx.findViewById(R.id.view);
		viewDrawer=ctx.findViewById(R.id.v_drawer);
		btBack=(Button) ctx.findViewById(R.id.bt_back);
		
		// The embedded newline puts each label on two lines.
		ib_send.setText("直接\n发送");
		ib_time_send.setText("定时\n发送");
		
		bt_zong=(Button) ctx.findViewById(R.id.bt_zong);
		bt_xs=(Button) ctx.findViewById(R.id.bt_xs);
		bt_xj=(Button) ctx.findViewById(R.id.bt_xj);
		bt_zdy=(Button) ctx.findViewById(R.id.bt_zdy);
		bt_all=(Button) ctx.findViewById(R.id.bt_all);
		
		topLayout=(LinearLayout) ctx.findViewById(R.id.top_layout);
		rlAutoText=(RelativeLayout) ctx.findViewById(R.id.rl_auto_text);
		topLayout.setVisibility(View.GONE);
		rlAutoText.setVisibility(View.GONE);
		
		preService=PreferenceServiceImpl.getInstance(ctx);
		// Read before any listener exists, because the drawer listeners and onPageSizeChange
		// compare it with "true".
		isShowPao=preService.getValue("is_show_pao", "true");
		
		listView=(ListView) ctx.findViewById(R.id.lv_edit_linkman_list);
		lmadapter=new LinkManAdapter();
		listView.setAdapter(lmadapter);
		
		//初始化自动提示控件
		acTextView=(AutoCompleteTextView) ctx.findViewById(R.id.auto_text);
		
		rl_menu=(RelativeLayout) ctx.findViewById(R.id.rl_menu);
		setMenuShow();
	}

	private Button btPaoExit;
	

	private void initListener() {
		btBack.setOnClickListener(listener);
		bt_zong.setOnClickListener(listener);
		bt_xs.setOnClickListener(listener);
		bt_xj.setOnClickListener(listener);
		bt_zdy.setOnClickListener(listener);
		bt_all.setOnClickListener(listener);
		ivPaoContent.setOnClickListener(listener);
		btPaoExit.setOnClickListener(listener);
		
		
		/* Monitor the edit mode change */
		root_layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				Log.i(TAG, "OnResize oldh:"+oldh+" h:"+h+" oldh-h:"+(oldh-h));
				// Height changes under 100 pixels are ignored, and larger ones are classed by
				// direction. Example: oldh 800 and h 450 differ by 350 and give SMALLER; oldh 450
				// and h 800 give BIGGER.
				if (Math.abs(oldh - h) < 100) return;
				int change = BIGGER;
				if (h < oldh) {
					change = SMALLER;
				}
				Message msg = new Message();
				msg.what=MSG_RESIZE;
				msg.arg1=change;
				mHandler.sendMessage(msg);
			}
		});
		
		// Tapping the field clears the contact-count hint; afterTextChanged puts it back when the
		// text becomes empty.
		acTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				acTextView.setHint("");
			}
		});
		
		//自动提示控件item点击事件
		acTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Suggestion text is "name phone nickname", so after splitting on the single space
				// index 0 is the name and index 1 the phone. Example: "Li 5551234 Lee" gives name
				// Li and phone 5551234. The phone must match a cached contact with spaces removed
				// and must not already be a recipient. The first match is added and the field is
				// cleared.
				String[] item=((TextView) v).getText().toString().split(LINKMAN_PHONE_SEPARATOR);
				String phonenum = item[1];
				String name= item[0];
				for(HashMap<String,String> linkman:linkman_list){
					if(phonenum.equals(linkman.get("linkman_phone").replace(LINKMAN_PHONE_SEPARATOR, ""))
							&& !filterPhone(phonenum)){//校验通过，将联系人对象加入到联系人list中
						lmadapter.addChosedOneLinkMan(new LinkMan(0,"",phonenum,name,linkman.get("linkman_nickname")));
						acTextView.setText("");
						break;
					}
				}
			}
			
		});
		
		//自动提示控件输入框内容变化事件
		acTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				//清空提示
				if(StringUtil.isEmpty(s.toString())){
					acTextView.setHint("共有"+linkManData.size()+"个联系人");
				}
				// The add button appears only while the typed text passes StringUtil.isMobileNO,
				// so its handler is normally reached with a number-shaped value.
				if (StringUtil.isMobileNO(acTextView.getText().toString())) {
					bt_add.setVisibility(View.VISIBLE);
				} else {
					bt_add.setVisibility(View.GONE);
				}
				
			}
		});
		
		//侧滑栏打开事件
		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			
			@Override
			public void onDrawerOpened() {
				// Opening the drawer hides the bubble; closing it hides the keyboard and shows the
				// bubble again unless the user dismissed it permanently.
				handle.setBackgroundResource(R.drawable.edit_handle_bottom);
				//控制泡泡消失
				rlPP.setVisibility(View.GONE);
			}
		});
		
		//侧滑栏关闭事件
		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			
			@Override
			public void onDrawerClosed() {
				ctx.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				handle.setBackgroundResource(R.drawable.edit_handle_top);
				imm.hideSoftInputFromWindow(tv_content.getWindowToken(), 0);
				if(isShowPao.equals("true")){
					rlPP.setVisibility(View.VISIBLE);
				}
			}
		});
		
		//联系人相关
		ib_linknameList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker receives the ticked recipients' phones as BE_CHOSED_PHONES and
				// returns its choice to onActivityResult under REQUESTCODE_FOR_LINKMANLIST.
				if (lmadapter.items != null) {
					notInSystemLinkmanList.clear();
					for (LinkMan lv_item : lmadapter.items) {
						if (lv_item.id > 0)
							notInSystemLinkmanList.add(lv_item);
					}
				}
				Intent intent = new Intent(ctx,
						LinkmanEditSendActivity.class);
				intent.putStringArrayListExtra(BE_CHOSED_PHONES,
						getChosedPhones());
				intent.putExtra("fromEdit", true);
				
				ctx.startActivityForResult(intent,
						REQUESTCODE_FOR_LINKMANLIST);
				MobclickAgent.onEvent(ctx, "write_click", "write_click_addlist");
				AppContent.postBackLogService.noticeAopUserLog("write_click_addlist");
			}
		});
		
		//在光标处插入联系人称呼占位符
		ib_he_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Replaces the current selection with the placeholder token, or inserts it at the
				// cursor when nothing is selected, and puts the cursor right after the token.
				// sendsms and setAlarm later swap the token for each recipient's nickname, name or
				// fallback word.
				String start=et_content.getText().toString().substring(0, et_content.getSelectionStart());
				String end=et_content.getText().toString().substring(et_content.getSelectionEnd());
				String str=start+"の㊣宀"+end;
				
				et_content.setText(StringUtil.getSMSContent(ctx, str));
				et_content.setSelection((start+"の㊣宀").length());
				Log.i(TAG, "ib_he_name.setOnClickListener,光标位置："+et_content.getSelectionStart()+","+et_content.getSelectionEnd());
				MobclickAgent.onEvent(ctx, "write_click", "write_click_lxrcf");
				AppContent.postBackLogService.noticeAopUserLog("write_click_lxrcf");
			}
		});
		
		//我的称呼
		ib_my_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The my-title and signature buttons open DialogActivity with the same request
				// code, so onActivityResult inserts either result at the cursor in the same way.
				Intent intent=new Intent(ctx, DialogActivity.class);
				intent.putExtra("title", ctx.getResources().getString(R.string.dialog_title_call));
				ctx.startActivityForResult(intent, REQUESTCODE_FOR_DIALOG);
				MobclickAgent.onEvent(ctx, "write_click", "write_click_wdcf");
				AppContent.postBackLogService.noticeAopUserLog("write_click_wdcf");
			}
		});
		
		//签名
		ib_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ctx, DialogActivity.class);
				intent.putExtra("title", ctx.getResources().getString(R.string.dialog_title_signature));
				ctx.startActivityForResult(intent, REQUESTCODE_FOR_DIALOG);
				MobclickAgent.onEvent(ctx, "write_click", "write_click_qm");
				AppContent.postBackLogService.noticeAopUserLog("write_click_qm");
			}
		});
		
		//栏目
		ib_data.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(ctx, HolidayActivity.class);
				// REORDER_TO_FRONT brings an existing HolidayActivity in the task forward instead
				// of starting another. Its template_content result is handled under CODE_HOLIDAY
				// in onActivityResult.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("result", true);
				ctx.startActivityForResult(intent, CODE_HOLIDAY);
				MobclickAgent.onEvent(ctx, "write_click", "write_click_cloumn");
				AppContent.postBackLogService.noticeAopUserLog("write_click_cloumn");
			}
		});
		
		//直接发送
		ib_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The keyboard is hidden before the confirmation dialog appears, and the same is
				// done for scheduled send below.
				ctx.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				imm.hideSoftInputFromWindow(tv_content.getWindowToken(), 0);
				showSendsms();
				MobclickAgent.onEvent(ctx, "write_click", "write_click_send");
				AppContent.postBackLogService.noticeAopUserLog("write_click_send");
			}
		});
		
		//定时发送
		ib_time_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ctx.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				imm.hideSoftInputFromWindow(tv_content.getWindowToken(), 0);
				setTimeSendSms();
			}
		});
		
		et_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				//显示短信条数
				String str=et_content.getText().toString();
				//设置文字颜色
				String strs="已经输入"+str.length()+"个字，约"+SendSmsUtil.getSmsSize(str)+"条短信容量";
				// The counter reads "已经输入N个字，约M条短信容量", where M comes from SendSmsUtil.getSmsSize.
				SpannableStringBuilder style=new SpannableStringBuilder(strs); 
				
				// The red span starts at index 4, right after the four-character prefix, and ends
				// before the first "个", so only the character count is coloured. Example: a
				// 12-character body colours indexes 4 to 6, the digits "12".
				style.setSpan(new ForegroundColorSpan(Color.RED), 4, strs.indexOf("个"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				tv_content.setText(style);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
		});
		
		// The IME done or search action goes through the same confirmation path as the send
		// button.
		et_content.setOnEditorActionListener(doneListener);
		
		//添加单个联系人
		bt_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ctx.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				 imm.hideSoftInputFromWindow(tv_content.getWindowToken(), 0);
				// A cached contact with exactly this number is checked first, so the recipient
				// gets the contact's name and nickname. That path returns early, so the analytics
				// events at the end fire only for the bare-number and error paths.
				String phonenum = acTextView.getText().toString();
				for(HashMap<String,String> linkman:linkman_list){
					if(phonenum.equals(linkman.get("linkman_phone").replace(LINKMAN_PHONE_SEPARATOR, ""))
							&& !filterPhone(phonenum)){//校验通过，将联系人对象加入到联系人list中
						lmadapter.addChosedOneLinkMan(new LinkMan(0,"",phonenum,linkman.get("linkman_name"),linkman.get("linkman_nickname")));
						acTextView.setText("");
						return;
					}
				}
				Log.i("bt_add", "phone:"+phonenum);
				// Otherwise a valid mobile number is added with empty name and nickname, and a
				// duplicate only triggers filterPhone's toast. Either way the field is cleared and
				// the hint restored.
				if(StringUtil.isMobileNO(phonenum)){
					if(!filterPhone(phonenum)){//校验通过，将联系人对象加入到联系人list中
						lmadapter.addChosedOneLinkMan(new LinkMan(0,"",phonenum,"",""));
					}
					acTextView.setText("");
					acTextView.setHint("共有"+linkManData.size()+"个联系人");
				}else{
					Toast.makeText(ctx, "你输入的号码格式出错，添加失败！", Toast.LENGTH_SHORT).show();
				}

				MobclickAgent.onEvent(ctx, "write_click", "write_click_addone");
				AppContent.postBackLogService.noticeAopUserLog("write_click_addone");
			}
		});
	}
	
	

	/**
	 * Unsent text is saved as a draft. Sending and scheduled sending clear the editor first, so
	 * nothing is saved after them.
	 */
	@Override
	public void onDestroy() {
		saveSmsContent();
	}

	/**
	 * Shared text from another app is applied here and then consumed by clearing the intent
	 * action, so it is not applied again.
	 */
	@Override
	public void onResume() {
		getShareContent();
		
		//获取菜单按钮是否显示
		setMenuShow();
			
		MobclickAgent.onResume(ctx);
	}
	
	@Override
	public void onStart() {
		
	}
	
	@Override
	public void onPause() {
		MobclickAgent.onPause(ctx);
	}

	@Override
	public void onStop() {
		
	}
	/**
	 * Clearing linkman_list makes getLinkManData query contacts again, so contacts changed while
	 * this screen was stopped show up in the suggestions.
	 */
	@Override
	public void onRestart() {
		ctx.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		linkman_list=null;
		linkManData=  getLinkManData();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_dropdown_item_1line, linkManData);
		//确定自动提示
		acTextView.setAdapter(adapter);
	}
	
	/**
	 * BIGGER shows every section again. SMALLER hides sections according to focus: with the
	 * autocomplete field focused, the bubble, drawer and divider view; with the editor focused,
	 * the top bar, autocomplete row, recipient list and drawer spacer.
	 */
	private void onPageSizeChange(int biger_or_small){
		switch (biger_or_small) {
		case BIGGER:
			//大
			ib_linknameList.requestFocus();
			mDrawer.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			rlAutoText.setVisibility(View.VISIBLE);
			viewDrawer.setVisibility(View.VISIBLE);
			// The bubble returns only if the drawer is closed and the user has not dismissed it.
			if(!mDrawer.isOpened()&&isShowPao.equals("true")){
				rlPP.setVisibility(View.VISIBLE);
			}
			if(et_content.hasFocus()){
				
			}
			list.setVisibility(View.VISIBLE);
			break;
		case SMALLER:
			//小
			if(selectionPositon!=-1){
				// Restores the list position saved for the next shrink, then marks nothing
				// pending.
				listView.setSelection(selectionPositon);
				Log.i("onPageSizeChange", "selectionPositon:"+selectionPositon);
				selectionPositon=-1;
			}
			// The autocomplete field loses focus after the hiding, so the next shrink with the
			// editor focused takes the other branch.
			if(acTextView.hasFocus()){
				rlPP.setVisibility(View.GONE);
				mDrawer.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
				acTextView.clearFocus();
			}else if(et_content.hasFocus()){
				topLayout.setVisibility(View.GONE);
				rlAutoText.setVisibility(View.GONE);
				list.setVisibility(View.GONE);
				viewDrawer.setVisibility(View.GONE);
			}
			
			break;
		default:
			break;
		}
	}

	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==REQUESTCODE_FOR_DIALOG&&resultCode==Activity.RESULT_OK){
			String name=data.getStringExtra("result");
			// Replaces the selection with the returned text. startIndex is the old selection start
			// plus the inserted length. Example: cursor at 5 with result "Wang" puts the cursor at
			// 9.
			String start=et_content.getText().toString().substring(0, et_content.getSelectionStart());
			int startIndex=et_content.getSelectionStart()+name.length();
			String end=et_content.getText().toString().substring(et_content.getSelectionEnd());
			String str=start+name+end;
			et_content.setText(StringUtil.getSMSContent(ctx, str));
			 et_content.setSelection(startIndex); 
		}else if(requestCode==REQUESTCODE_FOR_LINKMANLIST&&resultCode==Activity.RESULT_OK){
			ArrayList<String> addList = data.getStringArrayListExtra(RESULT_DATA_KEY);
			// An empty or absent result leaves the recipients unchanged.
			if (addList != null&&!addList.isEmpty()) {
				mDrawer.close();
				handle.setBackgroundResource(R.drawable.edit_handle_top);
				if(isShowPao==null){
					isShowPao=preService.getValue("is_show_pao", "true");
				}
				if(isShowPao.equals("true")){
					rlPP.setVisibility(View.VISIBLE);
				}
				
				ArrayList<LinkMan> linkmanlist=new ArrayList<NewSmsWindow.LinkMan>();
				// The phone map is reloaded so contacts added inside the picker resolve. Each
				// returned phone is read from this map for its name and nickname.
				linkmanPhoneMap = AppContent.dao_linkman.getLinkmanAllFromPhone(ctx);
				// The picker started with the selected contacts ticked, so its result holds those it
				// kept; the other recipients stay as they were.
				for(LinkMan old:lmadapter.items){
					// Example: recipients A (ticked contact), B (typed number, unticked) and C
					// (ticked contact) with result [C, D]. A is dropped as unticked in the picker,
					// B is kept, and C and D are appended in result order, giving B, C, D.
					if(!addList.contains(old.phone) && !(old.selected && linkmanPhoneMap.containsKey(old.phone))) linkmanlist.add(old);
				}
				for(String phone:addList){
					HashMap<String,String> map=linkmanPhoneMap.get(phone);
					LinkMan lm=new LinkMan(0,"",phone,map.get("linkman_name"),map.get("linkman_nickname"));
					linkmanlist.add(lm);
				}
				Log.i(TAG, "已选联系人信息="+linkmanlist);
				// Numbers typed in stay, followed by the returned selection.
				lmadapter.setNewChosedLinkManList(linkmanlist);
			}
		}else if(requestCode==CODE_HOLIDAY&&resultCode==Activity.RESULT_OK){
			// The template replaces the whole body, and a null extra leaves the body unchanged.
			String msg=data.getStringExtra("template_content");
			if(msg!=null){
				et_content.setText(msg);
			}
		}
	}

	/**
	 * Each listed phone is looked up in linkmanPhoneMap for its name and nickname. Because
	 * addItemData inserts at index 0, recipients appear in reverse list order. A non-empty body
	 * extra fills the editor and opens the drawer.
	 */
	private void initSmsEdit() {
		List<String> phones=ctx.getIntent().getStringArrayListExtra(RESULT_DATA_KEY);
		if (phones != null) {
			linkmanPhoneMap = AppContent.dao_linkman.getLinkmanAllFromPhone(ctx);
			for (String phone : phones) {
				HashMap<String, String> map = linkmanPhoneMap.get(phone);
				LinkMan lm = new LinkMan(0, "", phone,map.get("linkman_name"), map.get("linkman_nickname"));
				lmadapter.addItemData(lm);
			}
			String sms = ctx.getIntent().getStringExtra("body");
			// The counter is set here directly as well, with the same span rule as the editor's
			// text watcher.
			if (!StringUtil.isEmpty(sms)) {
				et_content.setText(sms);
				mDrawer.open();
				et_content.setSelection(et_content.getText().length());
				Log.i("initSmsEdit", "-----" + sms);
				//显示短信条数
				String str = et_content.getText().toString();
				// 设置文字颜色
				String strs = "已经输入" + str.length() + "个字，约" + SendSmsUtil.getSmsSize(str) + "条短信容量";
				SpannableStringBuilder style = new SpannableStringBuilder(strs);

				style.setSpan(new ForegroundColorSpan(Color.RED), 4,strs.indexOf("个"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				tv_content.setText(style);
			}

		}
	}

	/**
	 * If check fails, only its toast appears. On confirmation the message is sent and the activity
	 * finishes.
	 */
	private void showSendsms() {
		//弹出提示框
		if(check()){
			new AlertDialog.Builder(ctx).setMessage("确定发送短信吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendsms();
					ctx.finish();
				}
			}).setNegativeButton("取消", null).create().show();
		}
	}



	/**
	 * Returning false for other actions leaves them to the default editor handling.
	 */
	TextView.OnEditorActionListener doneListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_SEARCH) {
				Log.i("ib_send.setOnClickListener", "发送");
				showSendsms();
				handled = true;
			}
			return handled;
		}
	};
	
	/******************************************************************
	 * 校验是否已选择联系人并编辑了短信内容
	 */
	private boolean check(){
		// Recipients are checked before the body, so at most one toast shows. The body is trimmed,
		// so whitespace-only text counts as empty.
		boolean flag = true;
		
		if(lmadapter.items==null||lmadapter.items.size()==0){
			flag= false;
			Toast.makeText(ctx, "您还未选择联系人！", Toast.LENGTH_SHORT).show();
			
		}else{
			String content = et_content.getText().toString().trim();
			if(StringUtil.isEmpty(content)){
				flag= false;
				Toast.makeText(ctx, "您还未编辑短信内容！", Toast.LENGTH_SHORT).show();
			}
		}
		
		return flag;
	}
	
	private void sendsms(){
		if(check()){
			String msg=et_content.getText().toString();
			
			// All numbers are joined with the fullwidth comma to get one thread id, so every
			// per-recipient copy is stored in the same conversation.
			String tos="";
			int size= lmadapter.items.size();
			for(int i=0;i<size;i++){
				LinkMan item=lmadapter.items.get(i);
				if(i<size-1){
					tos=tos+item.phone+"，";
				}else{
					tos=tos+item.phone;
				}
			}
			
			int tid=SmsUtil.getThreadId(ctx, tos);
			for(LinkMan item:lmadapter.items){
				String newSms ;
				// Each recipient's copy uses the nickname, else the name, else the fallback word
				// in place of the token. Example: nickname Lee and name Li gives Lee.
				String nickname=item.nick;
				String name=item.name;
				if(StringUtil.isEmpty(nickname)){
					if(StringUtil.isEmpty(name)){
						newSms=msg.replace("の㊣宀", "您");
					}else {
						newSms=msg.replace("の㊣宀", item.name);
					}
				}else{
					newSms=msg.replace("の㊣宀", nickname);
				}
				SmsUtil.sendSms(ctx, item.phone, newSms, tid);
			}
			// Clearing the editor keeps onDestroy from saving the sent text as a draft.
			et_content.setText("");
		}
	}
	
	//外部短信内容分享跳转
	private void getShareContent(){
		// Runs on every onResume.
		Intent intent = ctx.getIntent();
		
		// Shared text is read from ACTION_SEND or ACTION_VIEW intents, with EXTRA_TEXT taking
		// priority over "sms_body". It is applied once: the action is then cleared, so later
		// resumes keep the edited text.
		if ((intent != null && intent.getAction() != null)
				&& ((Intent.ACTION_SEND.equals(intent.getAction())) || (Intent.ACTION_VIEW
						.equals(intent.getAction())))) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey(Intent.EXTRA_TEXT)) {
					et_content.setText(""
							+ bundle.get(Intent.EXTRA_TEXT));
					mDrawer.open();
					Log.i("getShareContent--Intent.EXTRA_TEXT", "-----"
							+ bundle.get(Intent.EXTRA_TEXT));
				} else if (bundle.containsKey("sms_body")) {
					et_content.setText(""+ bundle.get("sms_body"));
					mDrawer.open();
					Log.i("getShareContent--sms_bodyT", "-----"+ bundle.get("sms_body"));
				}
				// The keyboard is kept hidden whenever extras exist, even if neither text key is
				// present.
				ctx.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}

			Log.i(TAG, "从其他软件中分享跳转");
			intent.setAction(null);
		}
		
	}
	/**
	 * Backs listView with the recipient list. items is the one list read by sending, scheduling,
	 * draft saving, the menu and auto-titling. Row clicks are routed through onClick by view id.
	 */
	class LinkManAdapter extends BaseAdapter implements View.OnClickListener{
		class ViewHolder {
			ImageView ib_check;
			TextView tv_num;
			TextView tv_name;
			TextView tv_nickname;
			TextView tv_linkman_phone_num;
			LinearLayout ll;
			TextView tv_bj;
			TextView tv_del;
			TextView tv_head;
		}
		
		private ArrayList<LinkMan> items=null;
		
		public LinkManAdapter(){
			items = new ArrayList<LinkMan>();
		}
		
		/**
		 * New entries always go to index 0, so the most recently added recipient is listed first
		 * and numbered 1.
		 */
		public void addItemData(LinkMan lm){
			if(items==null){
				items = new ArrayList<LinkMan>();
			}
			if(items.size()==0){
				items.add(lm);
			}else{
				items.add(0, lm);
			}
			
			this.notifyDataSetChanged();
		}
		
		/**
		 * 联系人列表框选择联系人后更新联系人列表
		 * 
		 * @param lm
		 */
		public void addChosedOneLinkMan(LinkMan lm) {
			lmadapter.addItemData(lm);
		}
		
		/**
		 * Copies the argument into a fresh list, so later changes to the caller's list do not
		 * reach the adapter.
		 */
		public void setNewChosedLinkManList(ArrayList<LinkMan> lm_data_list) {
			items = new ArrayList<LinkMan>();
			for (LinkMan lm_data : lm_data_list) {
				items.add(lm_data);
			}
			this.notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			return this.items==null?0:this.items.size();
		}


		@Override
		public Object getItem(int position) {
			return this.items == null ? null:this.items.get(position);
		}


		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through a ViewHolder kept as the view's tag. Each bind re-tags the
			// edit, delete, select and nickname views with the current position, which the click
			// handlers read back.
			ViewHolder vh = null;
			if(convertView==null){
				vh=new ViewHolder();
				convertView=layoutInflater.inflate(R.layout.linkman_item, null);
				vh.ib_check=(ImageView) convertView.findViewById(R.id.ib_choice_1);
				vh.tv_num=(TextView) convertView.findViewById(R.id.tv_num);
				vh.tv_name=(TextView) convertView.findViewById(R.id.tv_linkman_name);
				
				vh.tv_linkman_phone_num=(TextView) convertView.findViewById(R.id.tv_linkman_phone_num);
				vh.ll=(LinearLayout) convertView.findViewById(R.id.left_layout);
				vh.tv_bj = (TextView) convertView.findViewById(R.id.tv_update);
				vh.tv_nickname = (TextView) convertView.findViewById(R.id.tv_linkman_nc);
				vh.tv_head = (TextView) convertView.findViewById(R.id.tv_head);
				// The edit view also carries the nickname TextView under key R.id.tv_linkman_nc,
				// so onBJclickListener can read the displayed nickname.
				vh.tv_bj.setTag(R.id.tv_linkman_nc, vh.tv_nickname);
				vh.tv_del = (TextView) convertView.findViewById(R.id.tv_del);
				
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			LinkMan item=items.get(position);
			if(item.selected){
				convertView.setBackgroundColor(ctx.getResources().getColor(R.color.edit_item_bg));
			}else{
				convertView.setBackgroundResource(R.drawable.transparent);
			}
			
			String name=item.name;
			vh.tv_num.setText(""+(position+1));
			String phone=item.phone;
			if (phone != null) {
				phone = phone.replace(LINKMAN_PHONE_SEPARATOR, "");
			}
			
			// The avatar is the contact photo at 75 by 75 when the phone has one. Otherwise it is
			// a character from the name on a text background, or else the default head with a
			// fixed placeholder name.
			Drawable head = null;
			if(!StringUtil.isEmpty(phone)){
				head=AppContent.selfNicknameService.getContactAvatar(phone, 75, 75);
			}
			
			if (head != null) {
				vh.tv_head.setBackgroundDrawable(head);
				vh.tv_head.setText("");
				vh.tv_name.setTextColor(ctx.getResources().getColor(R.color.edit_name_text));
			} else if (name != null && name.length()>0) {
				vh.tv_head.setText(AppContent.selfNicknameService.getDefultContactChar(name));
				vh.tv_head.setBackgroundResource(R.drawable.text_bg);
				vh.tv_name.setTextColor(ctx.getResources().getColor(
						R.color.edit_name_text));
			} else {
				vh.tv_head.setText("");
				vh.tv_head.setBackgroundResource(R.drawable.default_head);
				vh.tv_name.setTextColor(ctx.getResources().getColor(
						R.color.edit_num_text));
				name = "未知";
			}
			vh.tv_name.setText(name);
			vh.tv_linkman_phone_num.setText(phone);

			vh.tv_bj.setText("编辑");
			vh.tv_bj.setOnClickListener(this);
			vh.tv_bj.setTag(position);
			
			// The nickname is shown in parentheses with spaces removed, and a blank one shows
			// nothing. onBJclickListener strips the parentheses back off.
			String nickName = item.nick;
			if (nickName != null) {
				nickName = nickName.replace(LINKMAN_PHONE_SEPARATOR, "");
				if (!"".equals(nickName)) {
					vh.tv_nickname.setText("(" + nickName + ")");
				} else {
					vh.tv_nickname.setText("");
				}
			} else {
				vh.tv_nickname.setText("");
			}
			
			vh.tv_del.setText("删除");
			
			vh.tv_del.setOnClickListener(this);
			vh.tv_del.setTag(position);
			
			vh.ll.setTag(position);
			vh.tv_nickname.setTag(position);
			vh.ll.setOnClickListener(this);
			vh.tv_nickname.setOnClickListener(this);

			Log.i("SmsEdit", "item" + item.toString());
			return convertView;
		}
		
		/**
		 * Example: a displayed "(Lee)" becomes "Lee" in dialogName before the edit dialog opens.
		 */
		private void onBJclickListener(View v) {
			TextView tv_nickname = (TextView) v.getTag(R.id.tv_linkman_nc);
			LinkMan item = items.get((Integer) v.getTag());
			dialogName = tv_nickname.getText().toString();
			dialogName = dialogName.replace("(", "");
			dialogName = dialogName.replace(")", "");

			showDialog(item, LinkManAdapter.this);

		}

		// 删除联系人
		private void onDelClickListenser(View v) {
			// The item at the tagged position is removed. setMenuShow runs because it may have
			// been the last ticked recipient.
			TextView tv_del = (TextView) v;
			LinkMan item = items.get((Integer) v.getTag());
			Log.i(TAG, "onDelClickListenser:" + tv_del.getText().toString().trim());
			boolean result = items.remove(item);
			Log.i(TAG, "onDelClickListenser remove data:" + item
					+ " issuccess:" + result);

			setMenuShow();
			
			this.notifyDataSetChanged();
		}

		//联系人左小格的点击事件（选择事件）
		private void onLLclickListener(View v) {
			// Toggles the tick, which drives the row background, getChosedPhones, auto-titling and
			// menu visibility.
			int position = (Integer) v.getTag();
			LinkMan item = items.get(position);
			item.selected = !item.selected;
			this.notifyDataSetChanged();
			//menu按钮显示处理
			setMenuShow();
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_update:
				onBJclickListener(v);
				break;
			case R.id.tv_del:
				onDelClickListenser(v);
				break;
			case R.id.left_layout:
			case R.id.tv_linkman_nc:
				onLLclickListener(v);
				Log.i(TAG, "v.hasFocus()"+v.hasFocus());
				break;
			default:
				break;
			}
		}

	}

	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that creates
	 * NewSmsWindow.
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
	 * 生成自动提示用的联系人数据（姓名 号码 昵称）
	 */
	private List<String> getLinkManData(){
		// Builds "name phone nickname" per contact, with the name trimmed and spaces removed from
		// the phone. Example: name " Li ", phone "555 1234" and no nickname give "Li 5551234
		// null"; removing "null" leaves "Li 5551234 ".
		if(linkman_list==null||linkman_list.isEmpty()){
			linkman_list = AppContent.dao_linkman.getLinkmanListAll(ctx);
		}
		
		List<String> names =	new ArrayList<String>();
		StringBuilder sb=new StringBuilder();
		for(HashMap<String,String> item:linkman_list){
			sb.append(item.containsKey("linkman_name")?item.get("linkman_name").trim():"")
			.append(" ").append(item.containsKey("linkman_phone")?item.get("linkman_phone").replace(" ",""):"")
			.append(" ").append(item.get("linkman_nickname"));
			names.add(sb.toString().replace("null", ""));
			sb.delete(0, sb.length());
		}
		Log.i("getName()", names.toString());
		return names;
	}
	
	

	/******************************************************************
	 * 去除重复被添加的电话号码
	 * @param phonenum 待校验电话号码
	 */
	private boolean filterPhone(String phonenum){
		// Compares the number exactly with each recipient's phone. On a duplicate it shows a toast
		// naming that recipient, clears the autocomplete field and returns true. An empty list
		// returns false.
		boolean result=false;
		
		if(lmadapter.items!=null){
			for(LinkMan item:lmadapter.items){
				if(phonenum.equals(item.phone)){
					String msg="您已经选择了："+item.name+" ！";
					Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
					result = true;
					acTextView.setText("");
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * selected starts false. id is what the contact-list button tests when filling
	 * notInSystemLinkmanList.
	 */
	private class LinkMan {
		private long id;
		private String phone;
		private String name;
		private String nick;
		private boolean selected;
		public LinkMan(long id, String person, String phone, String name,
				String nick) {
			this.id = id;
			this.phone = phone;
			this.name = name;
			this.nick = nick;
			this.selected = false;
		}
	}
	
	/**
	 * 获取联系人勾选的电话集合
	 */
	private ArrayList<String> getChosedPhones() {
		// Returns null only when the adapter or its list is absent; otherwise it returns the
		// ticked phones in list order, possibly none.
		ArrayList<String> phonelist = new ArrayList<String>();
		if (lmadapter != null && lmadapter.items != null) {
			for (LinkMan item : lmadapter.items) {
				if (item.selected) {
					phonelist.add(item.phone);
				}
			}
		} else {
			phonelist = null;
		}
		return phonelist;
	}
	
	/**
	 * On confirm the input text is stored as the item's nickname, untrimmed, and the list is
	 * refreshed. Cancel leaves the item unchanged.
	 */
	private void showDialog(final LinkMan item, final LinkManAdapter adapter) {
		final SfsDailog dialog = new SfsDailog(ctx,R.style.MyDialog, SfsDailog.DAILOG_TYPE_INPUT);
		dialog.setSfsTitle("编辑昵称").setButton1ClickListener(new SfsDailog.InputViewOnClickListener() {

			@Override
			public void registerClickListener(Button btn1,final EditText edit) {
				btn1.setText("确定");
				edit.setText(dialogName);
				edit.setSelection(dialogName.length());
				btn1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogName = edit.getText().toString();
						edit.setText(dialogName);
						Log.i(TAG, "nickname=" + edit.getText().toString());
						item.nick = edit.getText().toString();
						adapter.notifyDataSetChanged();

						dialog.cancel();
					}
				});
			}
		}).setButton2ClickListener("取消",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				}).show();
	}
	
	//当没多有选择联系人的时候，menu按钮取消显示
	private void setMenuShow(){
		// Shows rl_menu when at least one recipient is ticked and hides it when none is, changing
		// visibility only when it differs.
		int num=0;
		if(lmadapter.items!=null){
			for (LinkMan lv_item : lmadapter.items) {
				if(lv_item.selected){
					num++;
				}
			}
		}
		if(num>0&&rl_menu.getVisibility()==View.GONE){
			rl_menu.setVisibility(View.VISIBLE);
		}else if(num==0&&rl_menu.getVisibility()==View.VISIBLE){
			rl_menu.setVisibility(View.GONE);
		}
	}
	
	//全选事件
	private void selectBtnOnclick(View v) {
		// The button label decides the direction: it ticks or unticks every recipient, then flips
		// the label and refreshes the menu.
		if("全选".equals(bt_all.getText())){
			//全选
			for (LinkMan man :lmadapter.items) {
				man.selected=true;
			}
			lmadapter.notifyDataSetChanged();
			bt_all.setText("全不选");
		}else {
			//全不选
			for (LinkMan man : lmadapter.items) {
				man.selected=false;
		    }
			lmadapter.notifyDataSetChanged();
			bt_all.setText("全选");
		}
		setMenuShow();
	}
	
	//自动冠称
	private void setAutoName(String name, boolean custom) {
		// Has three paths: nothing ticked shows an error dialog, a custom title asks for input
		// first, and a fixed title goes straight to the confirmation.
		int num=0;
		for (LinkMan lv_item : lmadapter.items) {
			if(lv_item.selected){
				num++;
			}
		}
		if(num>0){
			if(custom){//自定义冠称呼的处理
				final int linkmanCount=num;
				final SfsDailog dialog =new SfsDailog(ctx, R.style.MyDialog, SfsDailog.DAILOG_TYPE_INPUT);
				dialog.setSfsTitle("自定义称呼").setButton1ClickListener(new SfsDailog.InputViewOnClickListener() {
					
					@Override
					public void registerClickListener(Button btn1, final EditText edit) {
						btn1.setText("确定");
						btn1.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Spaces are removed, and a blank title closes the dialog without
								// asking for confirmation.
								String name=edit.getText().toString().replace(" ", "");
								if(!StringUtil.isEmpty(name)){
									autoNameDialog(name,linkmanCount);
								}
								dialog.cancel();
							}
						});
					}
				}).setButton2ClickListener("取消", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				}).show();
			}else{//非自定义称呼处理
				autoNameDialog(name,num);
			}
		}else {
			final SfsDailog dialog =new SfsDailog(ctx, R.style.MyDialog, SfsDailog.DAILOG_TYPE_MESSAGE);
			dialog.setSfsTitle("自动冠称失败").setSfsMessage("必须勾选联系人，才能完成自动冠称！")
			.setButton1ClickListener("知道了", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			}).show();
		}
	}

	/**
	 * Shows the number of ticked recipients and runs guanCheng only on the yes button.
	 */
	private void autoNameDialog(final String name, final int num) {
		final SfsDailog dialog =new SfsDailog(ctx, R.style.MyDialog, SfsDailog.DAILOG_TYPE_MESSAGE);
		dialog.setSfsTitle("是否执行自动冠称？").setSfsMessage("你勾选了"+num+"个联系人，是否确定自动冠称？")
		.setButton1ClickListener("是", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guanCheng(name);
				dialog.cancel();
			}
		}).setButton2ClickListener("否", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		})
		.show();
	}
	
	/**
	 * Each ticked recipient's nickname becomes its surname plus the title. Example: name "王小明"
	 * with title "先生" tries "王小明", "王小" and "王"; if only "王" is in the set, the nickname becomes
	 * "王先生". With no match the nickname stays, and unticked recipients are untouched.
	 */
	private void guanCheng(String cheng){
		StringBuilder sb=new StringBuilder();
		for (LinkMan lv_item : lmadapter.items) {
			if(lv_item.selected){
				sb.append(lv_item.name);
				String xing;
				// Prefixes of the name are tried from longest to shortest, and the first match
				// is the surname, so 欧阳明 gets 欧阳 even though 欧 is listed too.
				for(int i=sb.length();i>0;i--){
					xing=sb.substring(0, i);
					if(xingshiSet.contains(xing)){
						lv_item.nick=xing+cheng;
						break;
					}
				}
				sb.delete(0, sb.length());
			}
		}
		lmadapter.notifyDataSetChanged();
	}
	
	//读取联系人姓氏
	private HashSet<String> getXingShiList(){
		BufferedReader br = null;
		// Reads the asset once, one surname per line with no trimming. An IOException is logged
		// and leaves whatever lines were already read, so later prefix matches may fail.
		if(xingshiSet==null){
			xingshiSet=new HashSet<String>();
			try {
				br=new BufferedReader(new InputStreamReader(ctx.getAssets().open("xingshi.txt")));
				String s;
				while ((s = br.readLine()) != null) {
					xingshiSet.add(s);
				}
				Log.i(TAG, xingshiSet.toString());
			} catch (IOException e) {
				Log.e(TAG, e+"");
			}finally{
				if(br!=null){
					try {
						br.close();
					} catch (IOException e) {
						Log.e(TAG, e+"");
					}
				}
			}
		}
		return xingshiSet;
	}
	
	/**
	 * 保存短信
	 */
	private void saveSmsContent(){
		// Runs from onDestroy. A body that is empty after trimming saves nothing.
		String smsContent = et_content.getText().toString();
		smsContent = smsContent.trim();
		if(!StringUtil.isEmpty(smsContent)){
			// Phones are joined with the fullwidth comma, the format initData splits when the
			// draft is reopened. With no recipients the draft has an empty address.
			String to="";
			for(int i =0;i<lmadapter.items.size();i++){
				LinkMan lm = lmadapter.items.get(i);
				to=to+lm.phone;
				if(i<lmadapter.items.size()-1){
					to = to + "，";
				}
			}
			if(!StringUtil.isEmpty(smsContent)){
				SmsUtil.saveDraft(ctx, to, smsContent,System.currentTimeMillis());
				Toast.makeText(ctx, "已将短信存到草稿箱!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	//=================定时发送========================
	
	private void setTimeSendSms() {
		// After check passes, a TimeDialog collects the send time. On selection the messages are
		// scheduled, the editor and recipients are cleared and the activity finishes, so onDestroy
		// saves no draft.
		if(check()){
			final String smsContent = et_content.getText().toString().trim(); 
			TimeDialog dialog=new TimeDialog(ctx,true,new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			},new TimeDialog.OnPickerListener() {
				
				@Override
				public void onSelected(DialogInterface dialog, int year,
						int month, int day, int hour, int minute) {
					// setAlarm reads the editor and recipient list, so it has to run before the
					// two lines that clear them.
					setAlarm(DateUtil.getCalendar(year, month, day, hour, minute).getTimeInMillis(),smsContent);
					et_content.setText("");
					lmadapter.items.clear();
					lmadapter.notifyDataSetChanged();
					Toast.makeText(ctx, "已设置定时发送", Toast.LENGTH_SHORT).show();
					ctx.finish();
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * 设置定时发送短信功能
	 * @param target 发送时间（毫秒）
	 * @param content 短信内容
	 */
	private void setAlarm(long target, String content) {
		// Builds each message from the current editor text with the same thread-id and placeholder
		// rules as sendsms, then hands it to SmsUtil.sendSmsForDelay with the target time in
		// milliseconds.
		String msg=et_content.getText().toString();
		String tos="";
		int size= lmadapter.items.size();
		for(int i=0;i<size;i++){
			LinkMan item=lmadapter.items.get(i);
			if(i<size-1){
				tos=tos+item.phone+"，";
			}else{
				tos=tos+item.phone;
			}
		}
		
		int tid=SmsUtil.getThreadId(ctx, tos);
		for(LinkMan item:lmadapter.items){
			String newSms ;
			if(StringUtil.isEmpty(item.nick)){
				if(StringUtil.isEmpty(item.name)){
					newSms=msg.replace("の㊣宀", "您");
				}else {
					newSms=msg.replace("の㊣宀", item.name);
				}
			}else{
				newSms=msg.replace("の㊣宀", item.nick);
			}
			
			SmsUtil.sendSmsForDelay(ctx,item.phone, newSms ,target ,tid);
		}
		
	}
	
}
