/*
 * Builds and searches an in-memory index of phone contacts so they can be found by Chinese name,
 * pinyin, pinyin initials or phone-keypad digits. initLinkmanSearchIndex walks the system
 * contacts, most recently contacted first. It reuses rows already cached in the
 * link_man_search_index table and builds, stores and caches new ones through
 * insertSearchIndexItem. The result lands in a static list shared by all instances, which
 * filterLinkman scans, so the index must be built before any search. Each entry keeps the name one
 * character per syllable, the joined pinyin and the space-separated keypad digits, and the search
 * code relies on these lining up by syllable index.
 */
package com.lormera.smsfsend.db.entity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.lormera.smsfsend.db.ModeManagerBase;
import com.lormera.smsfsend.utils.ResourceUtil;
import com.lormera.smsfsend.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LinkmanSearchIndexManager extends ModeManagerBase {

	private ContentResolver cr = null;
	/**
	 * Shared by every instance and null until initLinkmanSearchIndex runs; each entry maps the
	 * field_linkman_* keys to the same values stored in the cache table.
	 */
	private static ArrayList<HashMap<String, String>> linkman_searchindex = null;
	private static final String TAG = LinkmanSearchIndexManager.class.getName();
	private Context context = null;
	/**
	 * Maps each uppercase letter to its telephone keypad digit; filled by the static block below
	 * and read only by pingyinTodigital.
	 */
	private static HashMap<String, String> digitalPinyinMap = new HashMap<String, String>();

	public LinkmanSearchIndexManager(Context context) {
		this.context = context;
		cr = context.getContentResolver();
	}

	@Override
	protected void setSQLiteDatabase(SQLiteDatabase db) {
		super.setSQLiteDatabase(db);
	}

	/*
	 * 建立联系人索引：
	 * 1，如果检查到联系人已建立索引，则不需要重复建立联系人索引
	 * 2，如果联系人没有建立索引，则解析并保存一份以供搜索使用
	 */
	public void initLinkmanSearchIndex() {
		// Replaced wholesale on each call, so calling again rebuilds the list rather than
		// appending duplicates to it.
		linkman_searchindex = new ArrayList<HashMap<String, String>>();
		Cursor py_cur = _db.query("link_man_search_index", null, null, null,
				null, null, null);
		Cursor sy_cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
				ContactsContract.Contacts.LAST_TIME_CONTACTED + " DESC");
		// True on API levels above ECLAIR_MR1 (7); insertSearchIndexItem then reads pinyin from
		// the contact's sort_key instead of converting each character itself.
		boolean isSuportPY = Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? true : false;
		// Cached rows keyed by contact id, so each system contact is matched against the cache
		// with one lookup instead of being parsed again.
		HashMap<String, HashMap<String, String>> search_index = new HashMap<String, HashMap<String, String>>();
		if (py_cur.getCount() > 0) {
			while (py_cur.moveToNext()) {
				HashMap<String, String> _search_index_item = new HashMap<String, String>();
				_search_index_item.put(
						"field_linkman_id",
						py_cur.getString(py_cur
								.getColumnIndex("field_linkman_id")));
				_search_index_item.put(
						"field_linkman_display_name",
						py_cur.getString(py_cur
								.getColumnIndex("field_linkman_display_name")));
				_search_index_item.put("field_linkman_name", py_cur
						.getString(py_cur.getColumnIndex("field_linkman_name")));
				_search_index_item
						.put("field_linkman_pinying", py_cur.getString(py_cur
								.getColumnIndex("field_linkman_pinying")));
				_search_index_item.put("field_linkman_pynum", py_cur
						.getString(py_cur.getColumnIndex("field_linkman_pynum")));
				search_index.put(_search_index_item.get("field_linkman_id"),
						_search_index_item);
			}
		}
		if (sy_cur.getCount() > 0) {
			int j = sy_cur.getCount();
			// Walking the cursor in order keeps the list sorted by last time contacted, newest
			// first; cached rows for contacts no longer in the system are simply never looked up.
			for (int i = 0; i < j; i++) {
				if (sy_cur.moveToPosition(i)) {
					HashMap<String, String> _search_index_item = search_index
							.get(sy_cur.getString(sy_cur.getColumnIndex("_id")));
					if (null != _search_index_item)
						linkman_searchindex.add(_search_index_item);// 如果已经存在联系人索引则不会再次解析联系人建立索引
					else
						linkman_searchindex.add(insertSearchIndexItem(sy_cur,
								isSuportPY));
				}
			}
		}
		if (sy_cur != null)
			sy_cur.close();
		if (py_cur != null)
			py_cur.close();
	}

	/**
	 * Builds an index entry from the contact row the cursor currently points at, inserts it into
	 * link_man_search_index and returns it; the caller must have positioned the cursor first.
	 */
	private HashMap<String, String> insertSearchIndexItem(Cursor sy_cur,
			boolean isSuportPY) {
		HashMap<String, String> _search_index = new HashMap<String, String>();
		// 1，保存联系人ID
		ContentValues values = new ContentValues();
		_search_index.put("field_linkman_id",
				sy_cur.getString(sy_cur.getColumnIndex("_id")));
		values.put("field_linkman_id", _search_index.get("field_linkman_id"));
		// 2，保存联系人姓名汉字串
		_search_index.put("field_linkman_display_name", sy_cur
				.getString(sy_cur.getColumnIndex("display_name")));
		// A missing display name becomes empty, which fails the no-Latin-letters test below, takes
		// the letters branch and leaves an empty name that filterLinkman skips.
		if (null == _search_index.get("field_linkman_display_name"))
			_search_index.put("field_linkman_display_name", "");
		values.put("field_linkman_display_name",
				_search_index.get("field_linkman_display_name"));
		// 3，保存联系人拼音组成的字母串（不带空格分隔）
		// 保存联系人拼音组成的字母串（带空格分隔）：A D
		StringBuilder sb_connect_pinying = new StringBuilder();
		StringBuilder sb_spilt_pinying = new StringBuilder();
		// 保存联系人名称
		StringBuilder sb_linkman_name = new StringBuilder();
		// Whole-string match: the pinyin paths run only when the name has no Latin letter at all;
		// a single letter sends the name to the plain uppercase branch.
		if (_search_index.get("field_linkman_display_name").matches(
				"[^a-zA-Z]+")) {
			if (isSuportPY) {// 系统支持时直接使用联系人排序键中的拼音
				String pinying = StringUtil.stringFilterForNormal(sy_cur.getString(sy_cur.getColumnIndex("sort_key")));
				// 去除特殊符号
				pinying=pinying.replace("   ", "");//去掉三个空格的分隔
				pinying = StringUtil.clearNum(pinying);
				Log.i(TAG, "initLinkmanSearchIndex 过滤特殊符号后的 pinying（可以使用空格分隔）:"
						+ pinying);

				// 排序键中拼音与汉字交替出现：偶数位为拼音，奇数位为汉字
				String[] temp_parts = pinying.trim().split(" ");
				ArrayList<String> py_parts = new ArrayList<String>();
				for (String part : temp_parts) {
					if (!"".equals(part.trim()))
						py_parts.add(part);
				}
				int j = py_parts.size();
				// For parts [ZHANG, 张, SAN, 三] this yields joined ZHANGSAN, name 张三 and split
				// ZHANG SAN, one name character per pinyin syllable, which is the alignment
				// filterLinkman indexes by.
				for (int i = 0; i < j; i += 2) {
					// mapping linkman pinying
					sb_connect_pinying.append(py_parts.get(i));// 汇总所有的拼音
					if (i + 1 >= j)// 最后一段没有对应的汉字时取拼音本身
						sb_linkman_name.append(py_parts.get(i));
					else
						sb_linkman_name.append(py_parts.get(i + 1));
					if (i == 0)// 避免拼音开头出现空格
						sb_spilt_pinying.append(py_parts.get(i));
					else
						sb_spilt_pinying.append(" " + py_parts.get(i));
				}

			} else {// 系统不支持时逐字转换为拼音，多音字可能出现异常结果
				String linkman_name = StringUtil
						.stringFilterForNormal(_search_index
								.get("field_linkman_display_name"));
				int j = linkman_name.length();
				for (int i = 0; i < j; i++) {
					String tone = linkman_name.substring(i, i + 1);
					if (!"".equals(tone.trim())) {
						String py_part = ResourceUtil.cn2Spell(tone);
						if ((py_part != null) && !(py_part.trim().equals("")))
							py_part = py_part.trim().toUpperCase();
						sb_connect_pinying.append(py_part);
						if (i == 0)// 避免拼音开头出现空格
							sb_spilt_pinying.append(py_part);
						else
							sb_spilt_pinying.append(" " + py_part);
					}
				}
				sb_linkman_name.append(linkman_name);
			}
		} else {// 联系人名称中含有英文字母
			// Names with Latin letters are indexed as their own uppercase letters without spaces;
			// the split string stays empty, so their digit field is empty and keypad search skips
			// them.
			sb_connect_pinying
					.append(_search_index.get("field_linkman_display_name")
							.replaceAll(" ", "").toUpperCase());
			sb_linkman_name.append(_search_index
					.get("field_linkman_display_name"));
		}
		_search_index.put("field_linkman_name", sb_linkman_name.toString()
				.trim());
		values.put("field_linkman_name",
				_search_index.get("field_linkman_name"));
		_search_index.put("field_linkman_pinying",
				sb_connect_pinying.toString().trim());
		values.put("field_linkman_pinying",
				_search_index.get("field_linkman_pinying"));
		// Example: ZHANG SAN becomes 94264 726; the spaces survive, so each digit group still
		// marks one syllable.
		_search_index
				.put("field_linkman_pynum", sb_spilt_pinying.length() > 0 ? LinkmanSearchIndexManager
						.pingyinTodigital(sb_spilt_pinying.toString().trim())
						: "");
		values.put("field_linkman_pynum",
				_search_index.get("field_linkman_pynum"));
		// insert sqlite into linkman_search_index
		_db.insert("link_man_search_index", "NULL", values);
		return _search_index;
	}

	/**
	 * 按汉字、拼音或拨号键盘数字筛选联系人
	 */
	public ArrayList<HashMap<String, String>> filterLinkman(String keyword,
			HashMap<String, String> linkmanIds) {
		ArrayList<HashMap<String, String>> resultlist = new ArrayList<HashMap<String, String>>();
		// No letter maps to 0 or 1 on the keypad, so such keywords cannot match a digit index and
		// the search returns nothing.
		if (keyword.startsWith("0") || keyword.startsWith("1"))
			return resultlist;
		// An empty keyword is found at index 0 of every name, so it returns each listed contact as
		// a name match.
		String s = keyword.toUpperCase();
		Log.i(TAG, "linkman_searchindex=" + linkman_searchindex);
		for (HashMap<String, String> item : linkman_searchindex) {
			if (null == item.get("field_linkman_name")
					|| item.get("field_linkman_name").equals("")
					|| (null != linkmanIds && !linkmanIds.containsKey(item
							.get("field_linkman_id"))))// 指定了联系人时只在其中查找
				continue;
			// Name matches take priority; the pinyin and digit paths are tried only when the
			// keyword is not a substring of the name.
			if (item.get("field_linkman_name").indexOf(s) > -1) {// 匹配汉字联系人
				HashMap<String, String> result = new HashMap<String, String>();
				result.put("field_linkman_id",
						item.get("field_linkman_id"));
				result.put("mappingType", "field_linkman_name");
				result.put("mappingKeyWord", s);
				resultlist.add(result);
			} else if (s.matches("[a-zA-Z]+")) {//匹配拼音或者拼音首字母
				// Digit groups stand in for syllables here: their count bounds the initials match,
				// and their lengths give each syllable's span in the pinyin.
				String[] py_parts=item.get("field_linkman_pynum").split(" ");
				boolean isfindlinkman=false;
				if (item.get("field_linkman_pinying").indexOf(s) > -1) {// 匹配拼音或者拼音首字母
					isfindlinkman=true;
					HashMap<String, String> result = new HashMap<String, String>();
					result.put("field_linkman_id",
							item.get("field_linkman_id"));
					result.put("mappingType", "field_linkman_pinying");
					result.put("mappingKeyWord", item.get("field_linkman_name"));
					resultlist.add(result);
					Log.i(TAG, "filterLinkman step1 result:"+result);
				}
				// 按各字拼音首字母匹配
				if (!isfindlinkman && s.length() <= py_parts.length) {
					String mappingKeyWord="";
					String shengmu="";
					String fullpinying=item.get("field_linkman_pinying");
					String numpingying=item.get("field_linkman_pynum").replaceAll(" ", "");
					int j=py_parts.length;
					int pos=0;
					for(int i=0;i<j;i++){
						// The spaceless digit string lines up letter for letter with the full
						// pinyin, so a digit group's position, the length of the groups before it,
						// gives the position of its pinyin's first letter.
						int start=numpingying.indexOf(py_parts[i],pos);
						pos=start+py_parts[i].length();
						shengmu+=fullpinying.substring(start,start+1);
					}
					int start=shengmu.indexOf(s);
					if(start>-1){
						isfindlinkman=true;
						mappingKeyWord+=item.get("field_linkman_name");
						HashMap<String, String> result = new HashMap<String, String>();
						result.put("field_linkman_id",
								item.get("field_linkman_id"));
						result.put("mappingType",
								"field_linkman_pinying");
						result.put("mappingKeyWord",
								mappingKeyWord);
						resultlist.add(result);
						Log.i(TAG, "filterLinkman step2 result:"+result);
					}
				}
				// 检索zhangsa时，匹配'张三'这种情况的处理，首先需要满足keyword.length()>第一个拼音的长度
				if (!isfindlinkman && s.length() > py_parts[0].length()) {
					String _keyword=String.copyValueOf(s.toCharArray());
					String mappingKeyWord="";
					String fullpinying=item.get("field_linkman_pinying");
					int j=py_parts.length;
					for(int i=0;i<j;i++){
						String part=fullpinying.substring(0, py_parts[i].length());
						// Stops early when, after the first syllable, fewer keyword letters remain
						// than there are syllables left to cover.
						if(i==0&&(_keyword.length()-part.length()<py_parts.length-1-i))
							break;
						fullpinying=fullpinying.substring(py_parts[i].length());
						if(_keyword.startsWith(part)){
							mappingKeyWord+=item.get("field_linkman_name").substring(i, i+1);
							_keyword=_keyword.substring(part.length());
						}else if(!"".equals(mappingKeyWord)){
							if(_keyword.length()>0){
								if(part.startsWith(_keyword)){
									mappingKeyWord+= item.get("field_linkman_name").substring(i, i+1);
									HashMap<String, String> result = new HashMap<String, String>();
									result.put("field_linkman_id",
											item.get("field_linkman_id"));
									result.put("mappingType",
											"field_linkman_pinying");
									result.put("mappingKeyWord",
											mappingKeyWord);
									resultlist.add(result);
									Log.i(TAG, "filterLinkman step3 result:"+result);
								}else{
									break;
								}
							}else{
								HashMap<String, String> result = new HashMap<String, String>();
								result.put("field_linkman_id",
										item.get("field_linkman_id"));
								result.put("mappingType",
										"field_linkman_pinying");
								result.put("mappingKeyWord",
										mappingKeyWord);
								resultlist.add(result);
								Log.i(TAG, "filterLinkman step3 result:"+result);
							}
						}
					}
				}
			} else if (s.matches("\\d+")) {
				String py_num=item.get("field_linkman_pynum");
				if (!"".equals(py_num.trim())) {
					String[] py_parts = py_num.split(" ");
					py_num = py_num.replaceAll(" ", "");
					boolean isfindlinkman=false;
					// Example: 94264726 contains 9426472; the keyword starts with group 94264,
					// does not contain 726, but runs past the end of 94264, so 三 is added for the
					// partial second syllable, giving 张三.
					if (py_num.indexOf(s) > -1) {// 数字串连续匹配
						HashMap<String, String> result = new HashMap<String, String>();
						result.put("field_linkman_id",
								item.get("field_linkman_id"));
						result.put("mappingType",
								"field_linkman_pinying");
						String mappingKeyWord = "";
						int j = py_parts.length;
						for (int i = 0; i < j; i++) {
							// The highlighted name must start at a group the keyword begins with;
							// a keyword starting mid-syllable leaves it empty, adds no result and
							// lets the later steps try.
							if ("".equals(mappingKeyWord)) {
								if (s.startsWith(py_parts[i]))
									mappingKeyWord += item.get(
											"field_linkman_name").substring(
											i, i + 1);
							} else {
								if (s.indexOf(py_parts[i]) > -1) {
									mappingKeyWord += item.get(
											"field_linkman_name").substring(
											i, i + 1);
								} else {
									if (s.length() > s.indexOf(py_parts[i - 1])
											+ py_parts[i - 1].length())
										mappingKeyWord += item.get(
												"field_linkman_name")
												.substring(i, i + 1);
									break;
								}
							}
						}
						if (!"".equals(mappingKeyWord)) {
							isfindlinkman=true;
							result.put("mappingKeyWord", mappingKeyWord);
							resultlist.add(result);
						}
					}
					// 按各字拼音首位数字匹配
					if(!isfindlinkman&&s.length() <= py_parts.length){
						String mappingKeyWord="";
						String shengmu="";
						int j=py_parts.length;
						for(int i=0;i<j;i++){
							shengmu+=String.valueOf(py_parts[i].charAt(0));
						}
						int start=shengmu.indexOf(s);
						if(start>-1){
							isfindlinkman=true;
							mappingKeyWord+=item.get("field_linkman_name").substring(
									start,start+s.length());
							HashMap<String, String> result = new HashMap<String, String>();
							result.put("field_linkman_id",
									item.get("field_linkman_id"));
							result.put("mappingType",
									"field_linkman_pinying");
							result.put("mappingKeyWord",
									mappingKeyWord);
							resultlist.add(result);
						}
					}
					// 前n-1位数字连续匹配，最后一位匹配后续字拼音的首位
					if(!isfindlinkman&&py_num.indexOf(s.substring(0, s.length()-1)) > -1){
						String mappingKeyWord="";
						String tone=s.substring(0, s.length()-1);
						int j=py_parts.length;
						for (int i = 0; i < j; i++) {
							if("".equals(mappingKeyWord)&&tone.indexOf(py_parts[i])>-1){
								HashMap<String, String> result = new HashMap<String, String>();
								result.put("field_linkman_id",
										item.get("field_linkman_id"));
								result.put("mappingType",
										"field_linkman_pinying");
								mappingKeyWord += item.get("field_linkman_name").substring(i, i + 1);
								// Clamped to the last group so the lookup never runs past the
								// array; on the last syllable it rechecks that same group.
								int k=i+1<j?i+1:j-1;
								if(tone.length()==py_parts[i].length()){
									if(py_parts[k].startsWith(s.substring(s.length()-1, s.length()))){
										mappingKeyWord+= item.get("field_linkman_name").substring(k, k+1);
										result.put("mappingKeyWord", mappingKeyWord);
										resultlist.add(result);
									}else{
										break;
									}
								}else if(tone.length()>py_parts[i].length()&&py_parts[k].startsWith(tone.substring(py_parts[i].length(),tone.length()))){
									mappingKeyWord+= item.get("field_linkman_name").substring(k, k+1);
									k=k+1<j?k+1:j-1;
									if(py_parts[k].startsWith(s.substring(s.length()-1, s.length()))){
										mappingKeyWord+= item.get("field_linkman_name").substring(k, k+1);
										result.put("mappingKeyWord", mappingKeyWord);
										resultlist.add(result);
									}else{
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return resultlist;
	}

	static {
		// Standard telephone keypad letter groups, with PQRS on 7 and WXYZ on 9.
		digitalPinyinMap.put("A", "2");
		digitalPinyinMap.put("B", "2");
		digitalPinyinMap.put("C", "2");
		digitalPinyinMap.put("D", "3");
		digitalPinyinMap.put("E", "3");
		digitalPinyinMap.put("F", "3");
		digitalPinyinMap.put("G", "4");
		digitalPinyinMap.put("H", "4");
		digitalPinyinMap.put("I", "4");
		digitalPinyinMap.put("J", "5");
		digitalPinyinMap.put("K", "5");
		digitalPinyinMap.put("L", "5");
		digitalPinyinMap.put("M", "6");
		digitalPinyinMap.put("N", "6");
		digitalPinyinMap.put("O", "6");
		digitalPinyinMap.put("P", "7");
		digitalPinyinMap.put("Q", "7");
		digitalPinyinMap.put("R", "7");
		digitalPinyinMap.put("S", "7");
		digitalPinyinMap.put("T", "8");
		digitalPinyinMap.put("U", "8");
		digitalPinyinMap.put("V", "8");
		digitalPinyinMap.put("W", "9");
		digitalPinyinMap.put("X", "9");
		digitalPinyinMap.put("Y", "9");
		digitalPinyinMap.put("Z", "9");
	}

	/**
	 * Replaces each uppercase letter with its keypad digit one key at a time; keys are letters and
	 * values are digits, so no replacement feeds another and HashMap iteration order does not
	 * change the result. Lowercase letters and spaces pass through unchanged.
	 */
	private static String pingyinTodigital(String str) {
		for (Map.Entry<String, String> entry : digitalPinyinMap.entrySet()) {
			str = str.replaceAll(entry.getKey(), entry.getValue());
		}
		return str;
	}
}
