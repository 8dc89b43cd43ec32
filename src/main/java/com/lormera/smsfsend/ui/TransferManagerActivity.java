package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.db.entity.TransEntity;
import com.lormera.smsfsend.db.entity.TransRecordEntity;
import com.lormera.smsfsend.provider.TransProvider;
import com.lormera.smsfsend.utils.SmsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the forwarding rules of trans_manager; a tapped rule opens its menu: stop or start, edit,
 * its forwarded messages, delete.
 */
public class TransferManagerActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Context ctx;
	private Button backButton;
	private Button addButton;
	private ListView listView;
	private TextView tipsView;

	private List<TransEntity> transList = new ArrayList<TransEntity>();
	private TransferAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_transfer_manager);
		ctx = this;
		initView();
	}

	private void initView() {
		backButton = (Button) findViewById(R.id.bt_back);
		backButton.setOnClickListener(this);
		addButton = (Button) findViewById(R.id.bt_add);
		addButton.setOnClickListener(this);
		tipsView = (TextView) findViewById(R.id.tv_tips1);
		listView = (ListView) findViewById(R.id.lv_list);
		adapter = new TransferAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rules change on the steps and edit screens too, so they are read again on each return.
		initData();
	}

	private void initData() {
		transList.clear();
		Cursor cursor = getContentResolver().query(TransProvider.URI_TRANSMANAGER,
				TransEntity.getProjection(), null, null, TransEntity._ID + " asc");
		try {
			while (cursor.moveToNext()) {
				transList.add(TransEntity.newEntity(cursor));
			}
		} finally {
			cursor.close();
		}
		tipsView.setVisibility(transList.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_add:
			startActivity(new Intent(ctx, TransferStepActivity.class));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showMenu(transList.get(position));
	}

	private void showMenu(final TransEntity trans) {
		final Dialog dialog = new Dialog(ctx, R.style.MyDialog);
		dialog.setContentView(R.layout.item_transfer_popup_menu);
		((TextView) dialog.findViewById(R.id.tv_title)).setText(trans.getPhone());
		TextView stateView = (TextView) dialog.findViewById(R.id.tv_state);
		stateView.setText(trans.getState() == 1 ? R.string.transfer_manager_stop : R.string.transfer_manager_start);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				switch (v.getId()) {
				case R.id.tv_state:
					// Status 1 forwards, 0 is stopped.
					ContentValues values = new ContentValues();
					values.put(TransEntity.COLUMN_STATE, trans.getState() == 1 ? 0 : 1);
					getContentResolver().update(ContentUris.withAppendedId(TransProvider.URI_TRANSMANAGER, trans.getId()), values, null, null);
					initData();
					break;
				case R.id.tv_edit:
					Intent edit = new Intent(ctx, TransferEditActivity.class);
					edit.putExtra(TransEntity._ID, trans.getId());
					startActivity(edit);
					break;
				case R.id.tv_desc:
					// The record lists the copies stored in the SMS thread of the rule's phone.
					Intent detail = new Intent(ctx, SmsTransferDetailActivity.class);
					detail.putExtra("tid", SmsUtil.getThreadId(ctx, trans.getPhone()));
					startActivity(detail);
					break;
				case R.id.tv_del:
					showDelete(trans);
					break;
				}
			}
		};
		stateView.setOnClickListener(listener);
		dialog.findViewById(R.id.tv_edit).setOnClickListener(listener);
		dialog.findViewById(R.id.tv_desc).setOnClickListener(listener);
		dialog.findViewById(R.id.tv_del).setOnClickListener(listener);
		dialog.show();
	}

	private void showDelete(final TransEntity trans) {
		final Dialog dialog = new Dialog(ctx, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_transfer_tips);
		((TextView) dialog.findViewById(R.id.tv_content)).setText(getString(R.string.transfer_del_confirm, trans.getPhone()));
		dialog.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ContentResolver cr = getContentResolver();
				cr.delete(ContentUris.withAppendedId(TransProvider.URI_TRANSMANAGER, trans.getId()), null, null);
				cr.delete(TransProvider.URI_TRANSRECORD, TransRecordEntity.COLUMN_TID + "=?", new String[] { String.valueOf(trans.getId()) });
				initData();
				// Home's 转信 opens the manager only while a rule is left.
				getSharedPreferences(AppContent.SP_KEY, Context.MODE_PRIVATE).edit().putBoolean(AppContent.P_TRANSFER, !transList.isEmpty()).commit();
			}
		});
		dialog.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * One row per rule: its phone and whether it forwards.
	 */
	class TransferAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return transList.size();
		}

		@Override
		public Object getItem(int position) {
			return transList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return transList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.item_transfer_manager, null);
			}
			TransEntity trans = transList.get(position);
			((TextView) convertView.findViewById(R.id.tv_phone)).setText(trans.getPhone());
			((TextView) convertView.findViewById(R.id.tv_state)).setText(trans.getState() == 1 ? "已开启" : "已停止");
			return convertView;
		}
	}
}
