/*
 * Bridges this package's output format to pinyin4j's formatter. It copies the case, tone and
 * v-char settings into a pinyin4j format and calls the formatter's static method through
 * reflection. The Method is looked up once in the static initializer. If that class or method
 * cannot be found, loading this class fails with ExceptionInInitializerError.
 */
package com.callebex.npclient.pinyin;

import com.callebex.npclient.pinyin.format.HanyuPinyinOutputFormat;
import com.callebex.npclient.pinyin.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Formats one reading such as "lu:4" by the case, tone and 'ü' settings of a format, through the
 * formatter of pinyin4j (net.sourceforge.pinyin4j.PinyinFormatter, package-private there).
 */
class PinyinFormatter
{
	private static final Method formatHanyuPinyin;

	static
	{
		try
		{
			formatHanyuPinyin = Class.forName("net.sourceforge.pinyin4j.PinyinFormatter")
					.getDeclaredMethod("formatHanyuPinyin", String.class,
							net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat.class);
			formatHanyuPinyin.setAccessible(true);
		}
		catch (ReflectiveOperationException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * E.g. "lu:4" gives "lü" for WITHOUT_TONE with WITH_U_UNICODE. WITH_TONE_MARK without
	 * WITH_U_UNICODE throws BadHanyuPinyinOutputFormatCombination.
	 */
	static String formatPinyin(String pinyinStr, HanyuPinyinOutputFormat outputFormat)
			throws BadHanyuPinyinOutputFormatCombination
	{
		net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat format =
				new net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat();
		format.setCaseType(outputFormat.getCaseType());
		format.setToneType(outputFormat.getToneType());
		format.setVCharType(outputFormat.getVCharType());
		try
		{
			// The target is null because the reflected method is static.
			return (String) formatHanyuPinyin.invoke(null, pinyinStr, format);
		}
		catch (InvocationTargetException e)
		{
			// A format error thrown inside is unwrapped and rethrown as this package's own
			// BadHanyuPinyinOutputFormatCombination with the same message; any other cause becomes
			// an unchecked IllegalStateException.
			if (e.getCause() instanceof net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination)
			{
				throw new BadHanyuPinyinOutputFormatCombination(e.getCause().getMessage());
			}
			throw new IllegalStateException(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
