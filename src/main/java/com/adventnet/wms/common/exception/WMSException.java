/*
 * Checked exception that carries only a message and no cause.
 */
package com.adventnet.wms.common.exception;

public class WMSException extends Exception
{
	public WMSException(String message)
	{
		super(message);
	}
}
