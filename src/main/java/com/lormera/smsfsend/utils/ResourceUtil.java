/*
 * Converts Chinese text to toneless lowercase pinyin, uses that spelling to find and decode an
 * icon image in the app's assets, and scales dip values to pixels for the device density. LoadIcon
 * depends on cn2Spell's exact output, patching a few spellings before matching them against file
 * names in the icons folder.
 */
package com.lormera.smsfsend.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.InputStream;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ResourceUtil {

	public static String TAG = ResourceUtil.class.getSimpleName();

	public static String cn2Spell(String chinese) {
		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++) {
			// Characters with a code above 128 are looked up with pinyin4j, and only the first
			// reading is kept. Other characters are copied unchanged, so ASCII text passes through
			// as is.
			if (arr[i] > 128) {
				try {
					String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(
							arr[i], defaultFormat);
					// 非汉字字符（如全角标点）没有拼音
					if (pinyins != null) {
						pybf.append(pinyins[0]);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					Log.e(TAG, "" + e);
				}
			} else {
				pybf.append(arr[i]);
			}
		}
		return pybf.toString();
	}

	public static Bitmap LoadIcon(AssetManager am, String name) {

		name = cn2Spell(name);
		// cn2Spell writes ü as "u:", so these names are rewritten with v. zhongyangjie, the
		// first-reading spelling, is rewritten to chongyangjie.
		if (name.equals("nu:shengjie")) {
			name = "nvshengjie";
		}

		if (name.equals("funu:jie")) {
			name = "funvjie";
		}
		if (name.equals("lu:seqingrenjie")) {
			name = "lvseqingrenjie";
		}
		if (name.equals("zhongyangjie")) {
			name = "chongyangjie";
		}

		Bitmap b = null;
		try {

			String[] fs = am.list("icons");

			for (String n : fs) {
				// The first asset whose name holds the spelling at its start or after a "_" wins,
				// so qingrenjie is not found in lvseqingrenjie; a missing folder or any read error
				// returns null.
				if (("_" + n).contains("_" + name)) {
					InputStream is = am.open("icons/" + n);
					b = BitmapFactory.decodeStream(is);
					is.close();
					break;
				}
			}
		} catch (Exception e) {
		}
		return b;
	}

	/**
	 * 该方法是为了根据具体机型，而返回具体的适应高度
	 * 
	 * @param c
	 * @param dip
	 * @return
	 */
	public static int getPix(Context c, int dip) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		int density = dm.densityDpi;
		// Scales by densityDpi over the 160 dpi baseline with integer division: 48 dip at 240 dpi
		// gives 72, and 10 dip at 213 dpi gives 13 after truncation.
		return dip * density / DisplayMetrics.DENSITY_DEFAULT;
	}

}
