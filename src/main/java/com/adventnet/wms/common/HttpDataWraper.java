/*
 * Converts a Serializable value to text by Java serialization and then Base64, and decodes such
 * text back into the value. getObject reverses getString, so getObject(getString(x)) returns a new
 * object with the same serialized state. getWMSServiceCBEvent is getObject with a cast to the
 * callback event type.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Base64;

/**
 * Turns a serializable value into a string that can travel as text, and back again
 * (Java serialization, Base64).
 */
public class HttpDataWraper
{
	public static String getString(Object obj)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos))
		{
			// The cast throws ClassCastException before anything is written when obj is not
			// Serializable. A non-serializable field fails inside writeObject with an IOException,
			// which is rethrown unchecked.
			oos.writeObject((Serializable) obj);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		// The bytes are read only after try-with-resources has closed the object stream, and
		// closing flushes the serialized data into bos.
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	public static Object getObject(String str)
	{
		// trim drops surrounding whitespace such as a trailing newline. Invalid Base64 throws
		// IllegalArgumentException from the decoder itself, so the catch below does not wrap it.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str.trim()))))
		{
			return ois.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new IllegalArgumentException("not a serialized value", e);
		}
	}

	public static WMSServiceCBEvent getWMSServiceCBEvent(String str)
	{
		// Throws ClassCastException when the text decodes to some other type.
		return (WMSServiceCBEvent) getObject(str);
	}
}
