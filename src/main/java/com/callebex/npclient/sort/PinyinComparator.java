/*
 * Walks both strings in step and decides at the first position where the characters differ; if one
 * string is a prefix of the other, the length difference decides.
 */
package com.callebex.npclient.sort;

import java.util.Comparator;

import com.callebex.npclient.pinyin.PinyinHelper;

/**
 * 按拼音比较字符串: character by character, a Chinese character by its first pinyin reading
 * (e.g. 中 as "zhong1"), any other character by itself. Characters with the same reading are
 * ordered by their code, a prefix comes first, and null counts as "".
 */
public class PinyinComparator implements Comparator<String> {
	public int compare(String s1, String s2) {
		if (s1 == null) s1 = "";
		if (s2 == null) s2 = "";
		int n = Math.min(s1.length(), s2.length());
		for (int i = 0; i < n; i++) {
			char c1 = s1.charAt(i), c2 = s2.charAt(i);
			if (c1 == c2) continue;
			int r = pinyin(c1).compareTo(pinyin(c2));
			return r != 0 ? r : c1 - c2;
		}
		return s1.length() - s2.length();
	}

	static String pinyin(char c) {
		String[] py = PinyinHelper.toHanyuPinyinStringArray(c);
		// A null or empty lookup means no reading, so the character compares as itself, e.g. 'a'
		// as "a", which sorts before a reading like "an1" as its prefix.
		return py == null || py.length == 0 ? String.valueOf(c) : py[0];
	}
}
