/*
 * Checked exception that the formatted pinyin conversion methods declare, carrying only a message.
 */
package com.callebex.npclient.pinyin.format.exception;

/**
 * 汉语拼音转换时的异常处理类。
 */
public class BadHanyuPinyinOutputFormatCombination extends Exception
{
	private static final long serialVersionUID = -8500822088036526862L;

	public BadHanyuPinyinOutputFormatCombination(String message)
	{
		super(message);
	}
}
