/*
 * Chinese-to-pinyin lookup helper. Each character is looked up in PinyinResource; the formatted
 * variant passes every reading through PinyinFormatter with the given output format.
 * tranFirstpinyin builds on the plain lookup to turn a string into the first letter of each
 * character's first reading, copying any character that has no reading unchanged.
 */
package com.callebex.npclient.pinyin;

import com.callebex.npclient.pinyin.format.HanyuPinyinOutputFormat;
import com.callebex.npclient.pinyin.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音的工具类
 */
public class PinyinHelper
{
	public static String[] toHanyuPinyinStringArray(char ch)
	{
		
		return getPinyinArray(ch);
	}

	public static String[] toHanyuPinyinStringArray(char ch,
			HanyuPinyinOutputFormat outputFormat)
			throws BadHanyuPinyinOutputFormatCombination
	{

		return formatPinyinArray(ch, outputFormat);
	}

	private static String[] formatPinyinArray(char c,
			HanyuPinyinOutputFormat format)
			throws BadHanyuPinyinOutputFormatCombination
	{
		// A null lookup result means the character has no reading, and null is passed back
		// unchanged.
		String[] ss = getPinyinArray(c);
		if (null != ss)
		{
			for (int i = 0; i < ss.length; i++)
			{
				// Each reading is formatted and written back into the array slot it came from.
				ss[i] = PinyinFormatter.formatPinyin(ss[i], format);
			}
			return ss;
		}
		return null;
	}

	private static String[] getPinyinArray(char c)
	{

		return PinyinResource.getInstance().getPinyinArray(c);
	}

	/**
	 * A private constructor means the class is used only through its static methods.
	 */
	private PinyinHelper()
	{
	}
	/**
	 * 将中文字符串转换为拼音首字母组成的字符串
	 * 
	 * @param chineseWord
	 *            中文汉字
	 * @return 每个汉字取其拼音的首字母，非汉字的原样拼接返回
	 */
	public static String tranFirstpinyin(String chineseWord) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < chineseWord.length(); i++) {
			char ch=chineseWord.charAt(i);
			
			// A null input string throws at length(); an empty string gives "".
			String[] pinyinArr = PinyinHelper.toHanyuPinyinStringArray(ch);
			// Characters with no reading are appended as they are, so "abc%" stays "abc%".
			if(pinyinArr==null){
				sb.append(ch);
			}else{
				sb.append(pinyinArr[0].charAt(0));
			}			
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		String s=PinyinHelper.tranFirstpinyin("这是测试数据abc%汉字");
		System.out.println(s);
		String s2=PinyinHelper.tranFirstpinyin("这是测试数据abc%");
		System.out.println(s2);
		
	}
}
