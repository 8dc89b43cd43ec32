/*
 * Drives a four-button bottom tab bar inside an Activity: it maps each button id to an activity
 * class, highlights the active button by image level, and starts the matching activity when a
 * button is tapped. Both constructors call showDraftNum, which looks up the bar and a count label
 * in the context's current layout. The tool must therefore be built with an Activity as context,
 * after that Activity's content view is set. Taps pass from onClick to gotoView and startGo, then
 * send an analytics event with a label per tab. The button list is filled once and shared by
 * InitView and hightlightTab.
 */
package com.lormera.smsfsend.uibase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.ui.IndexActivity;
import com.lormera.smsfsend.ui.LinkmanActivity;
import com.lormera.smsfsend.ui.MoreActivity;
import com.lormera.smsfsend.ui.SmsSendRecordActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class NavigBarTool implements View.OnClickListener {

	private static final String tag = NavigBarTool.class.getName();

	private Context context = null;

	private LinearLayout navi_bar_layout_root = null;

	private TextView tv_num;
	
	/**
	 * Holds the tab buttons in the order index, data, send, more; filled on first use and never
	 * cleared, so later calls reuse the same view references.
	 */
	private ArrayList<ImageButton> navi_bar_imgbtns = new ArrayList<ImageButton>();

	/**
	 * 用来存储底部导航的Activity的Map
	 */
	private static HashMap<Integer, Class<?>> navi_activity_map = null;

	static {
		// Keys are the same ids the tab buttons carry, so a button's getId() looks up its activity
		// directly in gotoView and startGo.
		if (navi_activity_map == null) {
			navi_activity_map = new HashMap<Integer, Class<?>>();

			navi_activity_map.put(R.id.tab_index, IndexActivity.class);
			navi_activity_map.put(R.id.tab_data, LinkmanActivity.class);
			navi_activity_map.put(R.id.tab_send, SmsSendRecordActivity.class);
			navi_activity_map.put(R.id.tab_more, MoreActivity.class);

		}
	}

	/**
	 * Id of the LinearLayout holding the tab buttons, searched in the Activity layout each time
	 * showDraftNum runs.
	 */
	private int root_navi_bar_layout_id;

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param root_navi_bar_layout_id
	 *            使用NaviBarTool的context,的当前的显示的导航条所在的BarLayout ID
	 */
	public NavigBarTool(Context context, int root_navi_bar_layout_id) {
		this.context = context;
		this.root_navi_bar_layout_id = root_navi_bar_layout_id;
		showDraftNum();
	}
	

	/**
	 * 构造函数，使用默认的底部导航条 R.id.down_tab_bar
	 * 
	 * @param context
	 */
	public NavigBarTool(Context context) {
		this.context = context;
		this.root_navi_bar_layout_id = R.id.down_tab_bar;
		showDraftNum();
	}

	private void InitView(int current_Pressed_bar_id) {
		// The size check keeps repeat calls from adding the buttons a second time.
		if (navi_bar_imgbtns.size() == 0) {

			navi_bar_imgbtns.add((ImageButton) navi_bar_layout_root
					.findViewById(R.id.tab_index));
			navi_bar_imgbtns.add((ImageButton) navi_bar_layout_root
					.findViewById(R.id.tab_data));
			navi_bar_imgbtns.add((ImageButton) navi_bar_layout_root
					.findViewById(R.id.tab_send));
			navi_bar_imgbtns.add((ImageButton) navi_bar_layout_root
					.findViewById(R.id.tab_more));
		}
		for (ImageButton imgbtn : navi_bar_imgbtns) {
			imgbtn.setOnClickListener(this);
			// Each button gets this tool as click listener and level 1 when its id matches, level
			// 0 otherwise, so setImageLevel picks the pressed or normal image.
			if (current_Pressed_bar_id == (imgbtn.getId())) {
				imgbtn.setImageLevel(1);
			} else {
				imgbtn.setImageLevel(0);
			}
		}

	}

	/**
	 * 高亮显示底部按钮
	 * 
	 * @param current_Pressed_bar_id
	 *            需要高亮显示的按钮
	 */
	public void hightlightTab(Integer current_Pressed_bar_id) {
		// Same one-time fill as InitView, but afterwards only image levels change and click
		// listeners are left as they are.
		if (navi_bar_imgbtns.size() == 0) {

			navi_bar_imgbtns.add((ImageButton) navi_bar_layout_root
					.findViewById(R.id.tab_index));
			navi_bar_imgbtns.add((ImageButton) navi_bar_layout_root
					.findViewById(R.id.tab_data));
			navi_bar_imgbtns.add((ImageButton) navi_bar_layout_root
					.findViewById(R.id.tab_send));
			navi_bar_imgbtns.add((ImageButton) navi_bar_layout_root
					.findViewById(R.id.tab_more));
		}

		for (ImageButton imgbtn : navi_bar_imgbtns) {
			// The Integer is unboxed for the comparison, so equal ids match even when held in
			// separate Integer objects.
			if (current_Pressed_bar_id == imgbtn.getId()) {
				imgbtn.setImageLevel(1);
			} else {
				imgbtn.setImageLevel(0);
			}
		}
	}

	/**
	 * 导航到导航条id对应的Activity
	 * 
	 * @param show_current_navig_bar_id
	 */
	public void gotoView(Integer show_current_navig_bar_id) {
		// The comparison id is the tapped one, so the check below runs: the tab's activity is
		// started only when it is not the one on screen.
		Integer _current_Pressed_bar_id = show_current_navig_bar_id;
		int viewid = show_current_navig_bar_id.intValue();

		boolean isneedgo = false;
		if (viewid != _current_Pressed_bar_id) {
			isneedgo = true;
		} else {
			// Both sides use Class.toString(), so equal strings mean the tapped tab's activity is
			// the one this tool was built in and nothing is started.
			String clazzstr = context.getClass().toString();

			String clazzstr2 = navi_activity_map.get(viewid).toString();

			Log.i(tag, " current clazzstr string:" + clazzstr
					+ "  current clazzstr2 string:" + clazzstr2);
			if (!clazzstr.equals(clazzstr2))
				isneedgo = true;
			else
				isneedgo = false;
		}

		if (isneedgo == true) {
			startGo(viewid);
		}

	}

	private void startGo(int viewid) {
		// REORDER_TO_FRONT brings an already running instance of the tab's activity forward
		// instead of stacking a new one, and NO_ANIMATION suppresses the transition.
		Intent intent = new Intent(context, navi_activity_map.get(viewid));

		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	/**
	 * 为按钮的绑定切换视图的动作
	 */
	public void onClick(View v) {
		// Navigation happens before the label is chosen; ids outside the four tabs still send the
		// event, with an empty label.
		gotoView(v.getId());
		String laber = "";
		switch (v.getId()) {
		case R.id.tab_index:
			laber = "bottom_menu_index";
			break;
		case R.id.tab_send:
			laber = "bottom_menu_sendbox";
			break;
		case R.id.tab_data:
			laber = "bottom_menu_cloumn";
			break;
		case R.id.tab_more:
			laber = "bottom_menu_more";
			break;
		}
		MobclickAgent.onEvent(context, "bottom_menu_click", laber);
		AppContent.postBackLogService.noticeAopUserLog(laber);

	}

	
	/**
	 * 初始化导航条，并显示草稿和发送记录的数量
	 */
	public void showDraftNum(){
		// The cast requires an Activity context; the bar is looked up again on every call.
		navi_bar_layout_root = (LinearLayout) ((Activity) context)
				.findViewById(root_navi_bar_layout_id);
		// The id starts at 0, so the index tab is the one highlighted here.
		Integer  _current_Pressed_bar_id =0;
		if(_current_Pressed_bar_id == 0){
			InitView(R.id.tab_index);
		}else{
			InitView(_current_Pressed_bar_id);
		}
		
		// The badge count is drafts plus records with SMS_SENDING status; for example, 7 drafts
		// and 5 sending messages give 12.
		int num = 0;
		tv_num = (TextView) ((Activity) context).findViewById(R.id.tv_draft_num);
		ArrayList<HashMap<String, Object>> draftData;
		// A failing draft read is logged and counted as zero drafts instead of stopping the bar
		// setup.
		try {
			draftData = DataService.getDraftData(context);
		} catch (Exception e) {
			Log.e("TestCashDataActivity", "CashUtil.readCash:" + e);
			draftData = new ArrayList<HashMap<String, Object>>();
		}
		if(draftData!=null){
			num = draftData.size();
		}
		
		ArrayList<HashMap<String, String>> smsDataList = AppContent.dao_sms_sr.getSMSSendRecordList(context, SmsSendRecordActivity.SMS_SENDING, true);
		if(smsDataList!=null){
			num+=smsDataList.size();
		}
		
		// Counts of 100 or more show as "99+", and a zero count hides the label.
		if(num>0){
			tv_num.setVisibility(View.VISIBLE);
			if(num<100){
				tv_num.setText("" +num);
			}else{
				tv_num.setText("99+");
			}
		}else{
			tv_num.setText("0");
			tv_num.setVisibility(View.GONE);
		}
	}
}
