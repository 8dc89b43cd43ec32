/*
 * Shows an editable list of either nicknames or signatures, choosing which by comparing the
 * "title" intent extra with two string resources, and sends each add, edit and delete to
 * AppContent.selfNicknameService. setListView fetches the matching list from the service and
 * installs a new MyAdapter, plus a single footer that holds an add button. The add button opens an
 * input dialog whose save handler calls addItem and then setListView to reload. MyAdapter switches
 * each row between read-only and edit mode using per-row state maps, and passes the row index to
 * updateItem or delItem as the service position.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyNameActivity extends Activity {
	private final static String TAG=MyNameActivity.class.getName();
	private ListView listView;
	private LayoutInflater layoutInflater;
	private Context context=null;
	/**
	 * Set from the launching intent in initUi and onResume; every branching method compares it
	 * with R.string.my_name_title or R.string.name_title, and a title matching neither makes add,
	 * update and delete do nothing.
	 */
	String title=null;
	private Button bt_back;
	/**
	 * Binds the views and reads title before calling setListView, because setListView picks its
	 * data source by comparing title.
	 */
	private void initUi(){
		listView=(ListView)findViewById(R.id.lv_name);
		bt_back=(Button)findViewById(R.id.bt_back);
		Intent intent=getIntent();
		if(intent!=null){
			TextView tv=(TextView)findViewById(R.id.tv_title);
			title=intent.getStringExtra("title");
			tv.setText(title);
			Log.i("myName", title);
		}
		setListView();
	}
	private void initListener() {
		// 设置后退按钮监听事件
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_my_name);
		// createFooterView and MyAdapter.getView both inflate with this, so it must be set before
		// initUi builds the footer and adapter.
		layoutInflater=getLayoutInflater();
		// Kept for the dialogs, the adapter and the MobclickAgent pause and resume calls.
		context=this;
		initUi();
		initListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		 // Reads title again and reloads the list, so entries changed while paused are shown; on
		 // first start the list is therefore built twice, once in onCreate and once here.
		 Intent intent=getIntent();
		if(intent!=null){
			TextView tv=(TextView)findViewById(R.id.tv_title);
			title=intent.getStringExtra("title");
			tv.setText(title);
			Log.i("myName", title);
		}
		setListView();
		MobclickAgent.onResume(context);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(context);
	}
	
	/**
	 * Last list fetched from the service; the adapter's cancel path restores a row's original text
	 * from it by row index, so its order must match the adapter rows.
	 */
	private ArrayList<String> list=null;
	
	/**
	 * 增加一个子项
	 * 
	 * @param item
	 */
	private void addItem(String item) {
		// Removes every space, not just the ends, so " Li Lei " becomes "LiLei"; input made only
		// of spaces becomes empty and is not stored.
		item=item.replace(" ", "");
		if(title.equals(getResources().getString(R.string.my_name_title))){
			if(!item.equals("")){
				AppContent.selfNicknameService.addOneNickname(item);
			}
		}else if(title.equals(getResources().getString(R.string.name_title))){
			if(!item.equals("")){
				AppContent.selfNicknameService.addOneSignname(item);
			}
		}
	}
	
	/**
	 * 修改一个子项
	 * 
	 * @param item
	 * @param position
	 */
	private void updateItem(String item, int position) {
		// The text goes to the service as typed, without the space removal addItem applies;
		// position is the adapter row index.
		if(title.equals(getResources().getString(R.string.my_name_title))){
			AppContent.selfNicknameService.updateOneNickname(item, position);
		}else if(title.equals(getResources().getString(R.string.name_title))){
			AppContent.selfNicknameService.updateOneSignname(item, position);
		}
	}
	
	/**
	 * 删除一个子项
	 * 
	 * @param position
	 */
	private void delItem(int position) {
		// Deletes by adapter row index; as in addItem and updateItem, an unmatched title does
		// nothing.
		if(title.equals(getResources().getString(R.string.my_name_title))){
			AppContent.selfNicknameService.delOneNickname(position);
		}else if(title.equals(getResources().getString(R.string.name_title))){
			AppContent.selfNicknameService.delOneSignname(position);
		}
	}
	
	private void setListView(){
		if(title.equals(getString(R.string.my_name_title))){
			list=AppContent.selfNicknameService.getNicknameList();
		}else if(title.equals(getString(R.string.name_title))){
			list=AppContent.selfNicknameService.getSignnameList();
		}
		Log.i(TAG, "nameList:"+list);
		// Both branches do the same work; the footer-count check adds the add button only once
		// across repeated reloads, and each new adapter drops any row left in edit mode.
		if(list==null||list.size()<=0){
			Log.e(TAG,"000000000000");
			if(listView.getFooterViewsCount()==0)listView.addFooterView(createFooterView());
			listView.setAdapter(new MyAdapter(context,list));
		}else{
			if(listView.getFooterViewsCount()==0)listView.addFooterView(createFooterView());
			listView.setAdapter(new MyAdapter(context,list));
		}
	}
	
	/* 添加一个footerview */
	private View createFooterView() {
		View v = layoutInflater.inflate(R.layout.button_and_name, null);
		Button add = (Button) v.findViewById(R.id.button_add);
		add.setOnClickListener(addListener);
		return v;
	}
	
	/* 添加按钮点击事件监听 */
	View.OnClickListener addListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			// Stays empty when title matches neither resource.
			String dialogTitle="";
			if(title.equals(getResources().getString(R.string.my_name_title))){
				dialogTitle="创建我的称呼";
			}else if(title.equals(getResources().getString(R.string.name_title))){
				dialogTitle="创建我的签名";
			}
			final SfsDailog dialog = new SfsDailog(context,R.style.MyDialog, SfsDailog.DAILOG_TYPE_INPUT);
			dialog.setSfsTitle(dialogTitle)
				.setButton1ClickListener(new SfsDailog.InputViewOnClickListener(){
					@Override
					public void registerClickListener(Button btn1,final EditText edit) {
						btn1.setText("保存");
						btn1.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								String item=edit.getText().toString();
								// Reloading through setListView rebuilds the adapter from the
								// service, so the new entry appears in the list.
								addItem(item);
								setListView();
								dialog.cancel();
							}
						});
					}})
				.setButton2ClickListener("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				}).show();
		}
	};
	/* 继承BaseAdapter配置ListView */
	class MyAdapter extends BaseAdapter {
		/**
		 * One map per row holding everything getView displays: the text, whether it is editable,
		 * the background drawable, the single-line flag and both button labels.
		 */
		ArrayList<HashMap<String, Object>> vhdatalist = null;
		/**
		 * Every row starts read-only, with a transparent background and modify/delete labels; a
		 * null list leaves no rows, so getCount returns 0.
		 */
		private void intiVhDataList(ArrayList<String> list){
			/* 初始化数据集 */
			vhdatalist = new ArrayList<HashMap<String, Object>>();
			if (list != null) {
				for (String unit : list) {
					HashMap<String, Object> vhdata = new HashMap<String, Object>();
					vhdata.put("name", unit);
					vhdata.put("is_edit_enable", false);
					vhdata.put("edit_backgroup", R.drawable.transparent);
					vhdata.put("is_edit_single_line", true);
					vhdata.put("btn1_text", "修改");
					vhdata.put("btn2_text", "删除");
					vhdatalist.add(vhdata);
				}
			}
		}
		
		MyAdapter(Context mcontext, ArrayList<String> list) {
			intiVhDataList(list);
		}

		/**
		 * Rebuilds all row maps, which resets every row to read-only, then redraws.
		 */
		public void setNewDataList(ArrayList<String> list) {
			intiVhDataList(list);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return vhdatalist == null ? 0 : vhdatalist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btn_onclick(view);
			}
		};
		
		/* 缓存类 */
		class viewholder {
			TextView text;
			Button button1;
			Button button2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			viewholder vh;
			View v;
			if (convertView == null) {
				vh = new viewholder();
				v = layoutInflater.inflate(R.layout.my_name_item, null);
				vh.text = (TextView) v.findViewById(R.id.name_num);
				EditText myname = (EditText) v.findViewById(R.id.name_edit);
				vh.button1 = (Button) v.findViewById(R.id.name_ok);
				// The row's EditText is stored on button1 under the key R.id.name_edit, so the
				// save click can read the typed text from the button alone; this keyed tag is
				// separate from the plain position tag set later.
				vh.button1.setTag(R.id.name_edit, myname);
				vh.button2 = (Button) v.findViewById(R.id.name_cancel);
				convertView = v;
				convertView.setTag(vh);
			} else {
				vh = (viewholder) convertView.getTag();
			}
			HashMap<String, Object> vhdata = vhdatalist.get(position);
			// Row numbers are 1-based: position 0 shows "1".
			vh.text.setText(String.valueOf(position + 1));
			EditText myname = (EditText) vh.button1.getTag(R.id.name_edit);
			myname.setText(String.valueOf(vhdata.get("name")));
			myname.setEnabled((Boolean) vhdata.get("is_edit_enable"));
			myname.setBackgroundResource((Integer) vhdata.get("edit_backgroup"));
			myname.setSingleLine((Boolean) vhdata.get("is_edit_single_line"));
			myname.setOnFocusChangeListener(focusChangeListener);
			// The focus listener uses this tag to find the row map that the EditText belongs to.
			myname.setTag(position);
			vh.button1.setText(String.valueOf(vhdata.get("btn1_text")));
			vh.button2.setText(String.valueOf(vhdata.get("btn2_text")));
			// Positions are written on every bind because recycled views move between rows;
			// btn_onclick reads these tags.
			vh.button1.setTag(position);
			vh.button2.setTag(position);
			vh.button1.setOnClickListener(buttonClickListener);
			vh.button2.setOnClickListener(buttonClickListener);
			return convertView;
		}

		/**
		 * Row whose edit was just cancelled, or -1 for none; it makes that row's next focus loss
		 * skip copying the discarded text back into its map.
		 */
		private int current_cancel_rowindex = -1;

		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et_name = (EditText) v;
				String myname = et_name.getText().toString();
				if (!hasFocus) {
					// For example, cancelling row 2 sets this to 2; when that EditText loses focus
					// the field resets to -1 and the restored name stays. A focus loss on any
					// other row copies its current text into the map, so typing survives rebinds.
					if (current_cancel_rowindex == (Integer) v.getTag()) {
						current_cancel_rowindex = -1;
					} else {
						HashMap<String, Object> vhdata = vhdatalist.get((Integer) v.getTag());
						Log.i(TAG, "onFocusChange myname="+myname);
						vhdata.put("name", myname);
					}
				}
			}
		};

		/* 按钮点击事件触发 */
		private void btn_onclick(View v) {
			// Row index from the plain tag set in getView.
			int location = (Integer) v.getTag();
			HashMap<String, Object> vhdata = vhdatalist.get(location);
			switch (v.getId()) {
			case R.id.name_cancel:// 取消、删除
				// In edit mode this button means cancel: the row returns to read-only and its text
				// is restored from list.
				if ((Boolean) vhdata.get("is_edit_enable")) {
					vhdata.put("is_edit_enable", false);
					vhdata.put("edit_backgroup", R.drawable.transparent);
					vhdata.put("btn1_text", "修改");
					vhdata.put("btn2_text", "删除");
					vhdata.put("is_edit_single_line", true);
					vhdata.put("name", list.get(location));
					current_cancel_rowindex = (Integer) v.getTag();
					this.notifyDataSetChanged();
				} else {
					// In read-only mode it means delete after confirmation; the index is copied to
					// a final local so the inner listener can use it.
					final int position=location;
					final SfsDailog dialog = new SfsDailog(context,R.style.MyDialog, SfsDailog.DAILOG_TYPE_MESSAGE);
					dialog.setSfsTitle("删除称呼").setSfsMessage("确定删除此称呼吗？" )
						.setButton1ClickListener("是",
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Deletes in the service first, then removes the row map, so
									// the rows below move up one index and are re-tagged on the
									// next bind.
									delItem(position);
									vhdatalist.remove(position);
									MyAdapter.this.notifyDataSetChanged();
									dialog.cancel();
								}
							}).setButton2ClickListener("否",new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.cancel();
								}
							}).show();
				}
				break;
			case R.id.name_ok:// 待修改or修改完成
				// In edit mode this button saves: the text comes from the EditText stored on the
				// button, is passed to updateItem, and the row returns to read-only.
				if ((Boolean) vhdata.get("is_edit_enable")) {
					String item=((EditText) v.getTag(R.id.name_edit)).getText().toString();
					updateItem(item, location);
					vhdata.put("is_edit_enable", false);
					vhdata.put("edit_backgroup", R.drawable.transparent);
					vhdata.put("btn1_text", "修改");
					vhdata.put("btn2_text", "删除");
					vhdata.put("is_edit_single_line", true);					
					this.notifyDataSetChanged();
				} else {
					// Before this row enters edit mode, any other editing row is reset to
					// read-only, so only one row is editable at a time.
					for (HashMap<String, Object> vh : vhdatalist) {
						if ((Boolean) vh.get("is_edit_enable")) {
							vh.put("is_edit_enable", false);
							vh.put("edit_backgroup", R.drawable.transparent);
							vh.put("btn1_text", "修改");
							vh.put("btn2_text", "删除");
							vh.put("is_edit_single_line", true);
						}
					}
					// Edit mode enables the field, shows the standard edit box background, allows
					// multiple lines and relabels the buttons save and cancel.
					vhdata.put("is_edit_enable", true);
					vhdata.put("edit_backgroup",
							android.R.drawable.editbox_background_normal);
					vhdata.put("btn1_text", "保存");
					vhdata.put("btn2_text", "取消");
					vhdata.put("is_edit_single_line", false);
					this.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};
}
