/*
 * Checks PinyinHelper. `tranFirstpinyin` replaces each Chinese character with its pinyin initial
 * and keeps other characters. `toHanyuPinyinStringArray` applies the given output format and gives
 * null for a non-Chinese character.
 */
package com.callebex.npclient.pinyin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.callebex.npclient.pinyin.format.HanyuPinyinOutputFormat;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/** Pinyin search (lookups, query-condition search) matches on the initials of each Chinese character. */
class PinyinHelperTest {

	@Test
	void initialsKeepOtherCharacters() {
		// 这是测试数据 becomes zscssj, and "abc%" follows unchanged.
		assertEquals("zscssjabc%", PinyinHelper.tranFirstpinyin("这是测试数据abc%"));
	}

	@Test
	void outputFormatIsApplied() throws Exception {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		assertArrayEquals(new String[] { "ZHONG" }, PinyinHelper.toHanyuPinyinStringArray('钟', format));
		// The uppercase, no-tone format gives "ZHONG". A Latin letter has no reading, so the
		// result is null, not an empty array.
		assertNull(PinyinHelper.toHanyuPinyinStringArray('a', format));
	}
}
