/*
 * Declares storage for nicknames and signatures. Each kind has an add that returns an int, an
 * update and a delete by int id that report success, and a list getter. It also declares contact
 * helpers, including one that builds an avatar drawable for a number at a given width and height.
 */
package com.lormera.smsfsend.service;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public interface SelfNicknameService {

	//获取昵称列表
	public ArrayList<String> getNicknameList();
	//添加昵称
	public int addOneNickname(String nickname);
	//更新昵称
	public boolean updateOneNickname(String nickname,int id);
	//删除昵称
	public boolean delOneNickname(int id);
	
	//添加签名
		public int addOneSignname(String signname);
		//更新签名
		public boolean updateOneSignname(String signname,int id);
		//删除签名
		public boolean delOneSignname(int id);
		//获取签名列表
		public ArrayList<String> getSignnameList();
		
		public String[] getContact(Context ctx, long id);
		//获取默认头像
		public Drawable getContactAvatar(final String number,final int width,final int height);
		
		public String getDefultContactChar(String name);
}
