/*
 * Holds written bytes in a 1024-byte buffer instead of passing them on at once. Each time the
 * buffer fills, and on flush or close, the private log method writes the buffered bytes to the
 * wrapped stream. It then records them as a hex dump in the connection debug log.
 */
package com.drabenix.connector.manager;

import com.drabenix.connector.manager.log.HexDump;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BinaryFormatDebugOutputStream extends FilterOutputStream
{
	private final byte[] buf = new byte[1024];
	private int pos = 0;
	
	public BinaryFormatDebugOutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(int b) throws IOException
	{
		if (pos >= buf.length)
		{
			log();
		}
		buf[pos++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (pos >= buf.length)
		{
			log();
		}
		for (int i=off; i < off + len; i++)
		{
			buf[pos++] = b[i];
			if (pos >= buf.length)
			{
				log();
			}
		}
	}

	public void flush() throws IOException
	{
		// Buffered bytes must reach the wrapped stream before that stream is flushed, or they
		// would be left out of the flush.
		log();
		super.flush();
	}

	public void close() throws IOException
	{
		log();
		super.close();
	}
	
	private void log() throws IOException
	{
		if (pos == 0)
			return;

		// The wrapped stream receives data only here, in chunks of at most 1024 bytes.
		out.write(buf, 0, pos);
		LogEvent event = LogEvent.DEBUG.newFor(ConnectionManagerUtil.getConnectionLogListener());
		UnsyncStringBuffer usb = new UnsyncStringBuffer("Hex Dump of binary protocol message: ");
		usb.append(HexDump.EOL);
		usb.append(HexDump.dump(buf, ConnectionManagerUtil.HEX_DUMP_OFFSET_SIZE, 0, pos));
		event.set("message", usb.toString());
		ConnectionManagerUtil.logConnectionEvent(event);
		pos = 0;
	}
}
