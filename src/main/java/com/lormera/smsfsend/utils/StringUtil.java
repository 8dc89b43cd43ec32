/*
 * Static text helpers for SMS handling: punctuation and digit stripping, phone normalising and
 * checking, joining number lists with PHONE_SPLIT, and time formatting and comparison through one
 * shared formatter. The class also builds zero-padded codes, draws an image over a marker string,
 * and parses forwarded-message headers. It extends Spring's StringUtils, so those inherited
 * helpers are reachable through this class too.
 */
package com.lormera.smsfsend.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;

import com.lormera.smsfsend.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public class StringUtil extends StringUtils {

	/**
	 * Full-width comma that toString and toTrim put between numbers.
	 */
	public static final String PHONE_SPLIT = "，";

	private static String TAG = "StringUtil";

	/**
	 * A character class: each bracket, dot, pipe, comma, double quote, question mark, exclamation
	 * mark, colon, semicolon, apostrophe and full-width colon is removed one at a time.
	 */
	private static Pattern filterSignPattern = Pattern.compile("[(.|,|\"|\\?|!|:;'：)]");
	/**
	 * Two spaces followed by two or more, so only runs of four or more match; filterSign deletes
	 * such a run whole, turning "a    b" into "ab" while three spaces stay.
	 */
	private static Pattern spacesPattern = Pattern.compile("   {2,}");

	/**
	 * Class of ASCII and full-width punctuation; letters, digits and spaces are not in it, so
	 * inner spaces survive and only the ends are trimmed.
	 */
	private static String regEx = "[-\\\\_\"\\`~!@#$%^&*()+=|{}':;',//[//]\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
	private static Pattern normalPattern = Pattern.compile(regEx);

	private static Pattern digitPattern = Pattern.compile("\\d");
	
	public static String filterSign(String str) {
		Matcher matcher = filterSignPattern.matcher(str);
		String tmp = matcher.replaceAll("");
		matcher = spacesPattern.matcher(tmp);
		tmp = matcher.replaceAll("");
		return tmp;
	}
	/**
	 * Shared by getNowTime and compareDateLToDateR, so both use the same yyyy-MM-dd HH:mm:ss
	 * layout.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static String getNowTime() {
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}
	/**
	 * Returns left minus right in milliseconds, positive when dateL is later; two times one minute
	 * apart give 60000. Text not in the shared layout is logged and the ParseException is
	 * rethrown.
	 */
	public static long compareDateLToDateR(String dateL,String dateR) throws ParseException {
		try {
			Date tl = formatter.parse(dateL);
			Date tr = formatter.parse(dateR);
			return (tl.getTime() - tr.getTime());
			
		} catch (ParseException e) {
			Log.e(TAG,"compareDateLToDateR error:"+e);
			throw e;
		}
	}
	public static String stringFilterForNormal(String str) {
		Matcher m = normalPattern.matcher(str);
		return m.replaceAll("").trim();
	}
	public static String clearNum(String str) {
		// Every digit is removed, then the ends are trimmed.
		Matcher m = digitPattern.matcher(str);
		return m.replaceAll("").trim();
	}
	/**
	 * Covers each occurrence of the marker string with an ImageSpan of edit_ch at its own size.
	 * The text is kept, but the image is drawn in its place. The search resumes one character
	 * after each hit.
	 */
	public static SpannableStringBuilder getSMSContent(Context context,String str) {
		SpannableStringBuilder builder = new SpannableStringBuilder(str);
		int index = str.indexOf("\u306e\u32a3\u5b80");
		while (index != -1) {
			Drawable drawable=context.getResources().getDrawable(
					R.drawable.edit_ch);	
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(drawable,
					ImageSpan.ALIGN_BASELINE);

			builder.setSpan(span, index, index + new String("\u306e\u32a3\u5b80").length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			index = str.indexOf("\u306e\u32a3\u5b80", index + 1);
		}
		return builder;
	}
	
	public static String trimPhone(String phone){
		if(phone!=null){
			// Only a leading +86 is cut; the rest then loses punctuation but keeps its digits.
			if(phone.startsWith("+86")){
				phone=phone.substring(3);
			}
			phone=StringUtil.stringFilterForNormal(phone);
		}

		return phone;
	}

public static boolean isMobileNO(String mobiles) {
		
		
		String regExp="^(\\d{5,30})$";
		// Spaces are removed first, then only 5 to 30 digits pass: "123 45" becomes "12345" and
		// passes, while "+12345" fails on the plus.
		String number = mobiles.replace(" ", "");
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(number);
		return m.matches();

	}
/**
 * 产生0-9998的四位数字
 */
public static String randomCode() {

	Random ran=new Random();
	int code=ran.nextInt(9999);
	// Zero-padding to four places: 7 becomes "0007" and 420 becomes "0420".
	if(code<10){
		return "000"+code;
	}else if(code<100){
		return "00"+code;
	}else if(code<1000){
		return "0"+code;
	}
	return String.valueOf(code);
}

public static boolean isEmpty(String str) {
	// Whitespace-only strings count as non-empty.
	return str == null || str.length() == 0;
}




/**
 * Same span logic as getSMSContent.
 */
public static SpannableStringBuilder setSMSContent(Context ctx,String str){
	SpannableStringBuilder builder = new SpannableStringBuilder(str);
	int index = str.indexOf("\u306e\u32a3\u5b80");
	while (index != -1) {
		Drawable drawable=ctx.getResources().getDrawable(
				R.drawable.edit_ch);	
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(drawable,
				ImageSpan.ALIGN_BASELINE);

		builder.setSpan(span, index, index + new String("\u306e\u32a3\u5b80").length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		index = str.indexOf("\u306e\u32a3\u5b80", index + 1);
	}
	return builder;
}

public static String toString(String[] arr){
	StringBuffer phones=new StringBuffer();

	// No separator follows the last element: {"a","b"} gives "a，b", and an empty array gives an
	// empty string.
	for(int i=0;i<arr.length;i++){
		if(i<arr.length-1){
			phones.append(arr[i]).append(PHONE_SPLIT);
		}else{
			phones.append(arr[i]);
		}
	}
	return phones.toString();
	}
		public static String toTrim(String[] arr, int trim) {
		StringBuffer phones = new StringBuffer();

		for (int i = 0; i < arr.length; i++) {
			if (i < arr.length - 1) {
				phones.append(arr[i]).append(PHONE_SPLIT);
			} else {
				phones.append(arr[i]);
			}
		}
		// Keeps the first trim characters when the joined text is at least trim long: "123，456" (7
		// characters) with trim 5 gives "123，4".
		return phones.length()<=(trim-1)?phones.toString():phones.substring(0,trim);
	}

		
		public static String getTransferHead(String body){

			if(body.startsWith("豆豆转信,来自")){
				if( body.lastIndexOf("豆豆转信,来自")>=0){
					
				}
			};
				// Result is the body up to and including the first colon after the last prefix
				// occurrence; with no such colon, pos ends at 0 and an empty string is returned.
				int pos=body.lastIndexOf("豆豆转信,来自");
				pos=body.indexOf(":",pos);
				pos=pos+1;
				return body.substring(0,pos);
		}
		
		public static String getRevertPhone(String head){
			String[] heads=head.split(":");
			for(String h:heads) {
				// Segments shorter than 18 characters are skipped; for the rest, the 7-character
				// prefix is passed over and the first remainder that parses as a long is returned.
				if(h!=null&&h.length()>=18){
				int start=h.lastIndexOf("豆豆转信,来自")+7;
				String phone=h.substring(start);
				try {
					Long.parseLong(phone);
				} catch (Exception e) {
					continue;
				}
                    return phone; 
				}
			}
			
			return null;
		
		}
}
