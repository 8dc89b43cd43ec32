/*
 * Dialog whose title, message and up to two buttons are set through chained setters and applied
 * when the dialog builds its views. onCreate inflates the layout, looks up the views and then
 * calls intiUIType with the type given to the constructor. intiUIType shows each button only when
 * a listener was given, and picks either the edit area or the message text. The setters only store
 * values, so they take effect when called before onCreate runs, or when intiUIType is called again
 * afterwards.
 */
package com.lormera.smsfsend.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lormera.smsfsend.R;

public class SfsDailog extends Dialog{
	private TextView textTitle;
	private TextView textContent;
	private EditText edit;
	private Button button1;
	private Button button2;
	private InputViewOnClickListener button1InputListener;
	private View.OnClickListener button2Listener;
	private View layout_edit;
	private CharSequence title;
	private CharSequence _message;
	private CharSequence btn_text1;
	private CharSequence btn_text2;
	/**
	 * The default 0 matches neither type constant, so intiUIType then leaves the edit area and the
	 * message text as the layout has them.
	 */
	private int _dailog_type = 0;
	/**
	 * Holds this so that every setter can return it for chaining.
	 */
	private SfsDailog sfsd = null;
	Context _context;
	private View.OnClickListener button1Listener;
	public static int DAILOG_TYPE_INPUT = 1;
	public static int DAILOG_TYPE_MESSAGE = 2;
	public SfsDailog(Context context, int theme,int dailog_type) {
		super(context, theme);
		_context = context;
		_dailog_type = dailog_type;
		sfsd = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog2);
		textTitle = (TextView)findViewById(R.id.dialog_top);
		textContent = (TextView)findViewById(R.id.dialog_text);
		button1 = (Button)findViewById(R.id.dialog_button1);
		button2 = (Button)findViewById(R.id.dialog_button2);
		edit = (EditText)findViewById(R.id.dialog_edit);
		layout_edit = findViewById(R.id.layout_edit);
		intiUIType(_dailog_type);
	}
	/**
	 * Needs the views looked up in onCreate, since before that these fields are still null. When
	 * both button1 listeners are set, the plain one is applied last, so its text and click
	 * listener are set after the input listener's registration.
	 */
	public void intiUIType(int dailog_type){
		button2.setVisibility(View.GONE);
		button1.setVisibility(View.GONE);
		textTitle.setText(title);
		textContent.setText(_message);
		// No text is set on button1 in this branch; the listener receives the button and the edit
		// field and does its own wiring.
		if(button1InputListener != null){
			button1.setVisibility(View.VISIBLE);
			button1InputListener.registerClickListener(button1,edit);
		}
		if(button1Listener != null){
			button1.setVisibility(View.VISIBLE);
			button1.setText(btn_text1);
			button1.setOnClickListener(button1Listener);
		}
		if(button2Listener != null){
			button2.setVisibility(View.VISIBLE);
			button2.setText(btn_text2);
			button2.setOnClickListener(button2Listener);
		}
		if(DAILOG_TYPE_INPUT == dailog_type){
			layout_edit.setVisibility(View.VISIBLE);
			textContent.setVisibility(View.GONE);
		}else if(DAILOG_TYPE_MESSAGE == dailog_type){
			layout_edit.setVisibility(View.GONE);
			textContent.setVisibility(View.VISIBLE);
		}
	}
	public SfsDailog setSfsTitle(CharSequence text){
		title = text;
		return sfsd;
	}
	public SfsDailog setSfsMessage(CharSequence message){
		_message = message;
		return sfsd;
	}
	public SfsDailog setButton1ClickListener(InputViewOnClickListener l){
		button1InputListener = l;
		return sfsd;
	}
	public SfsDailog setButton1ClickListener(CharSequence text,View.OnClickListener l){
		btn_text1 = text;
		button1Listener = l;
		return sfsd;
	}
	public SfsDailog setButton2ClickListener(CharSequence text,View.OnClickListener l){
		btn_text2 = text;
		button2Listener = l;
		return sfsd;
	}
	interface InputViewOnClickListener{
		void registerClickListener(Button button,EditText edit);
	}
}
