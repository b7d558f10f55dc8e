package ru.norrenor.develop.lirurssreader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
	{
		final int buffer_size = 1024;
		try
		{
			byte[] bytes = new byte[buffer_size];
			// Copies until read reports end of stream (-1); neither stream is closed here.
			for (;;)
			{
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		}
		catch (Exception ex)
		{
			// A failed read or write reaches the caller, which must not take the copy as whole.
			throw ex;
		}
	}
}
