package com.callebex.npclient.pinyin.format;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 对拼音音标输出格式进行设置，主要是设置拼音的大小写、声调和读音字母显示的方法。
 */
public final class HanyuPinyinOutputFormat
{

	/**
	 * The three settings are stored independently and are not checked against each other here. A
	 * bad combination only shows up as BadHanyuPinyinOutputFormatCombination during formatting.
	 */
	private HanyuPinyinVCharType vCharType;
	
	private HanyuPinyinCaseType caseType;
	
	private HanyuPinyinToneType toneType;
	/**
	 * The default output format:
	 * <ul>
	 * <li>The output case is lowercase, for example 'a' instead of 'A'.</li>
	 * <li>The output tone is with tone number, for example 'wo3'.</li>
	 * <li>The 'ü' charactor is represented as 'u:'.</li>
	 * </ul>
	 */
	public HanyuPinyinOutputFormat()
	{
		// Delegating to restoreDefault keeps the constructor defaults and the reset defaults
		// identical.
		restoreDefault();
	}
	
	/**
	 * Restores to a default output format:
	 * <ul>
	 * <li>The output case is lowercase, for example 'a' instead of 'A'.</li>
	 * <li>The output tone is with tone number, for example 'wo3'.</li>
	 * <li>The 'ü' charactor is represented as 'u:'.</li>
	 * </ul>
	 */
	public void restoreDefault()
	{
		// All three fields are overwritten, which discards any earlier setter calls.
		vCharType = HanyuPinyinVCharType.WITH_U_AND_COLON;
		caseType = HanyuPinyinCaseType.LOWERCASE;
		toneType = HanyuPinyinToneType.WITH_TONE_NUMBER;
	}

	/**
	 * 获取音标输出大小写格式。
	 * 
	 * @return 大小写格式，默认为 {@link HanyuPinyinCaseType#LOWERCASE}
	 */
	public HanyuPinyinCaseType getCaseType()
	{
		return caseType;
	}

	/**
	 * 设置音标输出大小写格式。默认情况下，拼音将以小写字母输出。
	 * 
	 * @param caseType
	 *            大小写格式
	 */
	public void setCaseType(HanyuPinyinCaseType caseType)
	{
		// There is no null check, so a null argument is stored as it is.
		this.caseType = caseType;
	}

	/**
	 * 获取汉语拼音音标输出声调格式。
	 * 
	 * @return 声调格式，默认为 {@link HanyuPinyinToneType#WITH_TONE_NUMBER}
	 */
	public HanyuPinyinToneType getToneType()
	{
		return toneType;
	}

	/**
	 * 设置汉语拼音音标输出声调格式。默认情况下，声调以阿拉伯数字形式输出。
	 * 
	 * @param toneType
	 *            声调格式
	 */
	public void setToneType(HanyuPinyinToneType toneType)
	{
		this.toneType = toneType;
	}

	/**
	 * 获取拼音字母外观。
	 * 
	 * @return 字母外观，默认为 {@link HanyuPinyinVCharType#WITH_U_AND_COLON}
	 */
	public HanyuPinyinVCharType getVCharType()
	{
		return vCharType;
	}

	/**
	 * 设置拼音字母的外观。默认情况下，该字母显示为“u:“。
	 * 
	 * @param charType
	 *            字母外观
	 */
	public void setVCharType(HanyuPinyinVCharType charType)
	{
		this.vCharType = charType;
	}
	
}
