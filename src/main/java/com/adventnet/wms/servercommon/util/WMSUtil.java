/*
 * Small helpers for parsing an integer with a fallback and for turning byte counts and epoch
 * millis into readable text.
 */
package com.adventnet.wms.servercommon.util;

public class WMSUtil
{
	public static int getInteger(String value, int defaultValue)
	{
		try
		{
			// Blanks around the number are trimmed, so " 42 " gives 42, while null or "4x" give
			// defaultValue.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static class HumanReadable
	{
		public static String getMemSize(long bytes)
		{
			if (bytes < 1024)
			{
				return bytes + " B";
			}
			String units = "KMGTPE";
			// exp is the whole number of 1024 powers in bytes; for example, 1536 gives exp 1 and
			// prints 1.50 KB.
			int exp = (int) (Math.log(bytes) / Math.log(1024));
			return String.format("%.2f %sB", bytes / Math.pow(1024, exp), units.charAt(exp - 1));
		}

		public static String getTime(long millis)
		{
			// Formats in the JVM default time zone.
			return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date(millis));
		}
	}
}
