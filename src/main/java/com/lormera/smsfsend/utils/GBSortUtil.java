package com.lormera.smsfsend.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Sorts contact rows into A-Z groups by the pinyin of a name.
 */
public class GBSortUtil {

	public static final GB2Alpha gb2a = new GB2Alpha();

	/**
	 * Buckets the rows by the upper-case first pinyin letter of row.get(key), "A" to "Z", or "0"
	 * for anything else, each bucket a new list in pinyin order. Null rows are left out.
	 */
	public static HashMap<String, List<HashMap<String, String>>> pinYinGroupSort(final String key,
			List<HashMap<String, String>> list) {
		HashMap<String, List<HashMap<String, String>>> result = new HashMap<String, List<HashMap<String, String>>>();
		final HashMap<HashMap<String, String>, String> spells = new HashMap<HashMap<String, String>, String>();
		for (HashMap<String, String> row : list) {
			if (row == null) {
				continue;
			}
			String name = row.get(key) == null ? "" : row.get(key);
			String letter = name.length() == 0 ? "0" : gb2a.Char2Alpha(name.charAt(0)) + "";
			List<HashMap<String, String>> group = result.get(letter);
			if (group == null) {
				group = new ArrayList<HashMap<String, String>>();
				result.put(letter, group);
			}
			group.add(row);
		}
		for (List<HashMap<String, String>> group : result.values()) {
			Collections.sort(group, new Comparator<HashMap<String, String>>() {
				public int compare(HashMap<String, String> a, HashMap<String, String> b) {
					return spell(a).compareTo(spell(b));
				}

				private String spell(HashMap<String, String> row) {
					String s = spells.get(row);
					if (s == null) {
						s = ResourceUtil.cn2Spell(row.get(key) == null ? "" : row.get(key)).toLowerCase();
						spells.put(row, s);
					}
					return s;
				}
			});
		}
		return result;
	}

	public static class GB2Alpha {

		/**
		 * The upper-case first pinyin letter of a hanzi, the upper-cased letter of a-z or A-Z,
		 * and '0' for anything else.
		 */
		public char Char2Alpha(char ch) {
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
				return Character.toUpperCase(ch);
			}
			if (ch > 128) {
				String spell = ResourceUtil.cn2Spell(String.valueOf(ch));
				if (spell.length() > 0) {
					char c = Character.toUpperCase(spell.charAt(0));
					if (c >= 'A' && c <= 'Z') {
						return c;
					}
				}
			}
			return '0';
		}
	}
}
