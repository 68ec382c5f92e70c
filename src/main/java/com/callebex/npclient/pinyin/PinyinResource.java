/*
 * Eagerly created singleton that forwards a character lookup to pinyin4j's PinyinHelper and holds
 * no state of its own, so one shared instance serves all callers.
 */
package com.callebex.npclient.pinyin;

/**
 * Hanzi to pinyin readings, from the pinyin4j data (net.sourceforge.pinyin4j).
 */
class PinyinResource
{
	private static final PinyinResource instance = new PinyinResource();

	static PinyinResource getInstance()
	{
		return instance;
	}

	private PinyinResource()
	{
	}

	/**
	 * All readings of c with tone numbers and 'ü' as "u:", e.g. 中 gives {"zhong1", "zhong4"}; null
	 * when c is not a Hanzi. Each call returns a new array.
	 */
	String[] getPinyinArray(char c)
	{
		return net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c);
	}
}
