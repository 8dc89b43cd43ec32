package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lormera.smsfsend.R;
import com.lormera.smsfsend.db.entity.TransEntity;
import com.lormera.smsfsend.db.entity.TransRecordEntity;
import com.lormera.smsfsend.provider.TransProvider;
import com.lormera.smsfsend.utils.StringUtil;

/**
 * Edits one rule, given as the long extra "_id": shows its phone and the messages forwarded under
 * it, and changes its phone, typed in or picked from the contacts.
 */
public class TransferEditWindow implements IWindow, View.OnClickListener {

	private static final int REQUEST_IMPORT = 1;

	private Activity ctx;

	private Button backButton;
	private TextView msgText;
	private Button changeButton;
	private View addLayout;
	private Button importButton;
	private Button inputButton;
	private ListView listView;

	private TransEntity trans;
	private Cursor cursor;

	public TransferEditWindow(Activity ctx) {
		this.ctx = ctx;
		ctx.setContentView(R.layout.layout_transfer_edit);
		initView();
		initData();
	}

	private void initView() {
		backButton = (Button) ctx.findViewById(R.id.bt_back);
		backButton.setOnClickListener(this);
		msgText = (TextView) ctx.findViewById(R.id.tv_msg);
		changeButton = (Button) ctx.findViewById(R.id.bt_change);
		changeButton.setOnClickListener(this);
		addLayout = ctx.findViewById(R.id.rl_add);
		importButton = (Button) ctx.findViewById(R.id.bt_import);
		importButton.setOnClickListener(this);
		inputButton = (Button) ctx.findViewById(R.id.bt_input);
		inputButton.setOnClickListener(this);
		listView = (ListView) ctx.findViewById(R.id.lv_list);
	}

	private void initData() {
		trans = TransEntity.newEntity(ctx.getIntent().getLongExtra(TransEntity._ID, 0), ctx);
		msgText.setText(ctx.getString(R.string.transfer_edit_tips, trans.getPhone()));
		cursor = ctx.getContentResolver().query(TransProvider.URI_TRANSRECORD, TransRecordEntity.getProjection(),
				TransRecordEntity.COLUMN_TID + "=?", new String[] { String.valueOf(trans.getId()) }, TransRecordEntity._ID + " desc");
		listView.setAdapter(new SimpleCursorAdapter(ctx, R.layout.item_transfer_record, cursor,
				new String[] { TransRecordEntity.COLUMN_NAME, TransRecordEntity.COLUMN_PHONE },
				new int[] { R.id.tv_name, R.id.tv_phone }));
	}

	/**
	 * The new phone must have 11 digits, as on the steps' phone page.
	 */
	private void changePhone(String phone) {
		if (phone == null || phone.length() != 11) {
			Toast.makeText(ctx, R.string.transfer_step2_tips4, Toast.LENGTH_SHORT).show();
			return;
		}
		ContentValues values = new ContentValues();
		values.put(TransEntity.COLUMN_PHONE, phone);
		ctx.getContentResolver().update(ContentUris.withAppendedId(TransProvider.URI_TRANSMANAGER, trans.getId()), values, null, null);
		trans.setPhone(phone);
		msgText.setText(ctx.getString(R.string.transfer_edit_tips, phone));
		addLayout.setVisibility(View.GONE);
	}

	private void showInput() {
		final Dialog dialog = new Dialog(ctx, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_transfer_input);
		final EditText phoneEdit = (EditText) dialog.findViewById(R.id.et_phone);
		dialog.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				changePhone(phoneEdit.getText().toString());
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			ctx.finish();
			break;
		case R.id.bt_change:
			addLayout.setVisibility(addLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.bt_import:
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			ctx.startActivityForResult(intent, REQUEST_IMPORT);
			break;
		case R.id.bt_input:
			showInput();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMPORT && resultCode == Activity.RESULT_OK && data != null) {
			Cursor c = ctx.getContentResolver().query(data.getData(),
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			try {
				if (c.moveToFirst()) {
					changePhone(StringUtil.trimPhone(c.getString(0)));
				}
			} finally {
				c.close();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onDestroy() {
		if (cursor != null) cursor.close();
	}

}
