/*
 * Shows the user's contact groups and lets them create, rename and delete groups, and add or
 * remove group members. getData loads the groups from AppContent.dao_lingroup on a background
 * thread and installs a new GroupAdapter over rows keyed "_id", "title" and "member_count". The
 * groupId field is shared state. It is set when a group is created or tapped, then read by the
 * rename dialog and by onActivityResult when LinkmanSelectorActivity returns contact ids to add or
 * delete. Every return to onActivityResult reloads the list.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.db.entity.LinkmanGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class LinkmanSetGroupActivity extends Activity implements OnClickListener{

	private static final String TAG="LinkmanSetGroupActivity";
	
	private static final String GROUP_ID="_id";
	private static final String GROUP_NAME="title";
	private static final String GROUP_NUM="member_count";
	
	/**
	 * ADD_NEWGROUP and EDIT_GROUPNAME are modes for showEditGroupDialog, while ADD_GROUP_MEMBER
	 * and DEL_GROUP_MEMBER are request codes. The values overlap, but the two sets are only ever
	 * compared within their own kind.
	 */
	private static final int ADD_NEWGROUP=1;
	//添加联系人弹窗返回key
	private static final int ADD_GROUP_MEMBER=1;
	//删除联系人弹窗返回key
	private static final int DEL_GROUP_MEMBER=2;

	//修改分组名弹窗返回key
	private static final int EDIT_GROUPNAME=2;
	
	private Button btBack;
	private Button btAdd;
	private ListView listView;
	private TextView tvLoading;
	
	private List<HashMap<String, String>> listData;
	private Context context;
	private LayoutInflater lInflater;
	private LinkmanGroupManager groupManager;
	private GroupAdapter groupAdapter;
	/**
	 * The group currently being acted on. setGroup and a successful addGroup write it; the rename
	 * branch and onActivityResult read it.
	 */
	private int groupId;
	
	/**
	 * Rebuilt as string ids of the chosen group's members on each GroupDialog click.
	 */
	private ArrayList<String> memberList=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_linkman_setgroup);
		// groupManager must be set before getData, whose background task calls it.
		groupManager=AppContent.dao_lingroup;
		
		initUi();
		initListener();
		getData();
	}
	
	private void initUi(){
		// context is this activity. Dialogs, toasts and intents built later use it.
		context=this;
		lInflater=getLayoutInflater();
		btBack=(Button)findViewById(R.setgroup_id.bt_back);
		btAdd=(Button)findViewById(R.setgroup_id.bt_add);
		listView=(ListView)findViewById(R.setgroup_id.lv_group);
		tvLoading=(TextView)findViewById(R.setgroup_id.tv_loading);
	}
	
	private void initListener(){
		btBack.setOnClickListener(this);
		btAdd.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.setgroup_id.bt_back:
			finish();
			break;
			case R.setgroup_id.bt_add:
				showEditGroupDialog(ADD_NEWGROUP, null);
				break;
		default:
			break;
		}
	}
	
	/**
	 * onPreExecute gives listData an empty list so it is non-null while loading. doInBackground
	 * replaces it with getAllGroups on the worker thread. onPostExecute hides the loading text and
	 * builds a new GroupAdapter, so each reload discards the previous adapter and its list.
	 */
	private void getData(){
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				listData=new ArrayList<HashMap<String,String>>();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				listData=groupManager.getAllGroups();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				tvLoading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				groupAdapter=new GroupAdapter(listData);
				listView.setAdapter(groupAdapter);
			}
			
		}.execute();
	}
	
	/**
	 * type selects the title and what the confirm button does. groupname is the current name when
	 * renaming and null when creating.
	 */
	private void showEditGroupDialog(final int type,final String groupname){
		final SfsDailog dialog=new SfsDailog(context, R.style.MyDialog, SfsDailog.DAILOG_TYPE_INPUT);
		String title="";
		if(type==ADD_NEWGROUP){
			title="新建分组";
		}else if(type==EDIT_GROUPNAME){
			title="修改组名";
		}
		dialog.setSfsTitle(title)
		.setButton1ClickListener(new SfsDailog.InputViewOnClickListener() {
			
			@Override
			public void registerClickListener(Button btn1,final EditText edit) {
				btn1.setText("确定");
				if(type==EDIT_GROUPNAME){
					edit.setText(groupname);
				}
				btn1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The name is trimmed, so input made only of spaces counts as empty and
						// gets the empty-name toast.
						final String name=edit.getText().toString().trim();
						if(name.length()!=0){
							// A taken name blocks both create and rename. Example: renaming "Work"
							// to "Work" finds the name taken, but because it equals groupname the
							// dialog simply closes. Renaming it to another group's name shows the
							// toast and restores "Work".
							if(!groupManager.isExitGroupName(name)){
								if(type==ADD_NEWGROUP){
									Uri uri=groupManager.addGroup(name);
									if(uri!=null){
										Log.i(TAG, "new groupname:"+name);
										// parseId reads the trailing numeric segment of the
										// returned Uri. Storing it in groupId makes the
										// member-picker result below land in the new group.
										groupId=(int)ContentUris.parseId(uri);
										Toast.makeText(context, "添加分组成功", Toast.LENGTH_SHORT).show();
										dialog.cancel();
										// The member picker opens one second after the dialog
										// closes, with request code ADD_GROUP_MEMBER. Unlike
										// addLinkman, no groupId extra is sent; onActivityResult
										// relies on the field set above.
										new Handler().postDelayed(new Runnable() {
											
											@Override
											public void run() {
												Intent intent=new Intent(context,LinkmanSelectorActivity.class);
												intent.putExtra("title", name);
												intent.putExtra("tyle", LinkmanSelectorActivity.TYLE_ADD_LINKMAN);
												startActivityForResult(intent, ADD_GROUP_MEMBER);
											}
										}, 1000);
									}
								}else if(type==EDIT_GROUPNAME){
									// updateGroupName returns the number of changed rows. Zero
									// leaves the dialog open with no message.
									if(groupManager.updateGroupName(groupId, name)!=0){
										Log.i(TAG, "updateGroupname："+name);
										dialog.cancel();
										getData();
									}
								}
							}else{
								// groupname is null only in create mode. The && short-circuits, so
								// equals is never called on it there.
								if(type==EDIT_GROUPNAME&&groupname.equals(name)){
									dialog.cancel();
								}else{
									Toast.makeText(context, "分组名已存在！", Toast.LENGTH_LONG).show();
									if(type==ADD_NEWGROUP){
										edit.setText("");
									}else{
										edit.setText(groupname);
									}
								}
							}
						}else{
							Toast.makeText(context, "分组名不能为空！", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).setButton2ClickListener("取消", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		}).show();
	}
	
	/**
	 * Stores the tapped group's id in groupId before the dialog opens; every later action in the
	 * dialog uses it. The row comes from the adapter shown, as listData may already be a reload's.
	 */
	private void setGroup(int position){
		String title=groupAdapter.list.get(position).get(GROUP_NAME);
		// Integer.valueOf throws NumberFormatException if the row has no "_id" value.
		groupId=Integer.valueOf(groupAdapter.list.get(position).get(GROUP_ID));
		
		Dialog dialog=new GroupDialog(context, R.style.MyDialog,title);
		dialog.show();
	}
	
	/**
	 * 设置分组
	 */
	class GroupDialog extends Dialog implements android.view.View.OnClickListener{
		
		/**
		 * This context is the activity passed in. It is used to build the selector Intent, while
		 * startActivityForResult resolves to the enclosing activity.
		 */
		private Context context;
		private String title;
		private TextView tvTitle;
		private TextView tvAdd;
		private LinearLayout llDel;
		private LinearLayout llUpdate;

		public GroupDialog(Context context, int theme,String title) {
			super(context, theme);
			this.context=context;
			this.title=title;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.layout_dialog_setgroup);
			tvTitle=(TextView)findViewById(R.setgroup_id.dialog_title);
			tvAdd=(TextView)findViewById(R.setgroup_id.dialog_add);
			llDel=(LinearLayout)findViewById(R.setgroup_id.dialog_del);
			llUpdate=(LinearLayout)findViewById(R.setgroup_id.dialog_update);
			
			tvTitle.setText(title);
			
			tvAdd.setOnClickListener(this);
			llDel.setOnClickListener(this);
			llUpdate.setOnClickListener(this);
		}

		/**
		 * Before acting on any of the three options, it reloads the member ids of groupId into
		 * memberList as strings.
		 */
		@Override
		public void onClick(View v) {
			memberList=new ArrayList<String>();
			Set<Integer> ids=groupManager.getGroupMembers(groupId);
			for(Integer id : ids){
				memberList.add(String.valueOf(id));
			}
			switch (v.getId()) {
			case R.setgroup_id.dialog_add:	//添加联系人和群组成员
				addLinkman();
				break;
			case R.setgroup_id.dialog_del:	//删除联系人/群组成员
				DelLinkman();
				break;
			case R.setgroup_id.dialog_update:	//修改组名
				editGroupName();
				break;
			default:
				break;
			}
		}

		/**
		 * Each handler dismisses first, so the dialog is gone before the next screen or dialog
		 * appears.
		 */
		private void addLinkman(){
			dismiss();
			Intent intent=new Intent(context,LinkmanSelectorActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("tyle", LinkmanSelectorActivity.TYLE_ADD_LINKMAN);
			// This path sends the groupId extra. The request code tells onActivityResult to add
			// the returned ids to groupId.
			intent.putExtra("groupId", groupId);
			startActivityForResult(intent, ADD_GROUP_MEMBER);
		}
		
		private void DelLinkman(){
			dismiss();
			Intent intent=new Intent(context,LinkmanSelectorActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("tyle", LinkmanSelectorActivity.TYLE_DEL_LINKMAN);
			intent.putExtra("groupId", groupId);
			startActivityForResult(intent, DEL_GROUP_MEMBER);
		}
		private void editGroupName(){
			dismiss();
			// The dialog's title is the group's current name; the rename dialog pre-fills it and
			// compares against it.
			showEditGroupDialog(EDIT_GROUPNAME,title);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If data is null, no members change, but getData still runs, so the list is refreshed
		// after any return from the selector.
		ArrayList<String> ids=new ArrayList<String>();
		if(data!=null){
			switch (requestCode) {
			case ADD_GROUP_MEMBER:
				if(resultCode==LinkmanSelectorActivity.ADD_LINKMAN_SUCCESS){
					// The selector's ids come back as strings under "addlist", and under "dellist"
					// for deletions.
					ids=data.getStringArrayListExtra("addlist");
					final int rowcount=groupManager.addGroupMembers(groupId, ids);
					Log.d(TAG, "addGroupMembers: ids="+ids+",reslutnum="+rowcount);
				}
				break;
			case DEL_GROUP_MEMBER:
				// Deletions are applied only when the selector returns result code 1
				// (DEL_LINKMAN_SUCCESS), while additions expect 0; both are applied to the group held
				// in groupId.
				if(resultCode==LinkmanSelectorActivity.DEL_LINKMAN_SUCCESS){
					ids=data.getStringArrayListExtra("dellist");
					final int rowcount=groupManager.delGroupMembers(groupId, ids);
					Log.d(TAG, "delGroupMembers: ids="+ids+",reslutnum="+rowcount);
				}
				break;
			default:
				break;
			}
		}
		getData();
	}

	class GroupAdapter extends BaseAdapter implements OnClickListener{
		/**
		 * The list is the one captured at construction. delGroup removes rows from it directly,
		 * without reloading.
		 */
		private List<HashMap<String, String>> list;
		/**
		 * One holder field is reused across getView calls. The click handlers read each row's
		 * position from view tags, not from this field.
		 */
		private ViewHolder vh;
		
		GroupAdapter(List<HashMap<String, String>> list){
			this.list=list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position).get(GROUP_NAME);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			HashMap<String, String> item=list.get(position);
			// A recycled view is reused only when it carries a holder tag; otherwise a new row is
			// inflated and tagged.
			if(v!=null&&v.getTag()!=null){
				vh=(ViewHolder)v.getTag();
			}else{
				v=lInflater.inflate(R.layout.linkman_setgroup_item,null);
				vh=new ViewHolder();
				vh.tvGroupName=(TextView)v.findViewById(R.setgroup_id.tv_name);
				vh.tvGroupNum=(TextView)v.findViewById(R.setgroup_id.tv_num);
				vh.ivDel=(ImageView)v.findViewById(R.setgroup_id.iv_del);
				vh.rlBg=(RelativeLayout)v.findViewById(R.setgroup_id.rl_bg);
				v.setTag(vh);
			}
			
			// If a key is missing, the TextView keeps whatever text the recycled view last showed.
			if(item.containsKey(GROUP_NAME)){
				vh.tvGroupName.setText(item.get(GROUP_NAME));
			}
			if(item.containsKey(GROUP_NUM)){
				vh.tvGroupNum.setText(item.get(GROUP_NUM)+"位联系人");
			}
			// Tags are re-set on every bind because recycled views move between positions; the
			// shared onClick reads them back.
			vh.ivDel.setTag(position);
			vh.rlBg.setTag(position);
			vh.ivDel.setOnClickListener(this);
			vh.rlBg.setOnClickListener(this);
			return v;
		}
		
		@Override
		public void onClick(View v) {
			int position=(Integer)v.getTag();
			switch (v.getId()) {
			case R.setgroup_id.rl_bg:
				setGroup(position);
				break;
			case R.setgroup_id.iv_del:
				delGroup(position);
				break;
			default:
				break;
			}
		}
		
		private void delGroup(final int position){
			// This local groupId shadows the activity field, so deleting a group leaves the field
			// unchanged.
			final int groupId=Integer.valueOf(list.get(position).get(GROUP_ID));
			HashMap<String, String> item=list.get(position);
			String title="";
			String num="0";
			if(item.containsKey(GROUP_NAME)){
				title=item.get(GROUP_NAME);
			}
			if(item.containsKey(GROUP_NUM)){
				num=item.get(GROUP_NUM);
			}
			
			String message;
			// A missing "member_count" defaults to "0" and selects the no-members message; a
			// non-numeric value makes parseInt throw.
			if(Integer.parseInt(num)>0){
				message="“"+title+"”分组有"+num+"个联系人，确认删除分组？";
			}else{
				message="“"+title+"”分组暂无联系人，确认删除分组？";
			}
			new AlertDialog.Builder(context)
			.setTitle("提示")
			.setMessage(message)
			.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The row is removed and the list refreshed only if delGroup reports at least
					// one deleted row; on zero nothing changes and no message is shown.
					if(groupManager.delGroup(groupId)>0){
						list.remove(position);
						groupAdapter.notifyDataSetChanged();
					}
				}
			})
			.setNegativeButton("取消",null)
			.show();
		}
		
		class ViewHolder{
			TextView tvGroupName;
			TextView tvGroupNum;
			ImageView ivDel;
			RelativeLayout rlBg;
		}
	}
	
}
