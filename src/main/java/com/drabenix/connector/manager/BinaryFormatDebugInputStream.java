/*
 * Passes reads through unchanged while copying each byte read into a shared 1024-byte buffer. The
 * buffer is written as a hex dump to the connection debug log whenever it fills, and on close.
 * Single-byte reads store directly into it; bulk reads hand their bytes to the private log helper,
 * which copies them in chunks.
 */
package com.drabenix.connector.manager;

import com.drabenix.connector.manager.log.HexDump;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BinaryFormatDebugInputStream extends FilterInputStream
{
	private final byte[] buf = new byte[1024];
	private int pos = 0;
	
	public BinaryFormatDebugInputStream(InputStream in)
	{
		super(in);
	}

	public int read() throws IOException
	{
		if (pos >= buf.length)
		{
			log();
		}
		int data = super.read();
		buf[pos++] = (byte) data;
		return data;
	}
	
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = super.read(b, off, len);
		if (n > 0)
		{
			log(Arrays.copyOfRange(b, off, off + n), n);
		}
		return n;
	}
	
	public void close() throws IOException
	{
		log();
	}
	
	/**
	 * An empty buffer logs nothing; resetting pos afterwards makes the next dump start fresh.
	 */
	public void log() throws IOException
	{
		if (pos == 0)
			return;
		LogEvent event = LogEvent.DEBUG.newFor(ConnectionManagerUtil.getConnectionLogListener());
		UnsyncStringBuffer usb = new UnsyncStringBuffer("Hex Dump of binary protocol message: ");
		usb.append(HexDump.EOL);
		usb.append(HexDump.dump(buf, ConnectionManagerUtil.HEX_DUMP_OFFSET_SIZE, 0, pos));
		event.set("message", usb.toString());
		ConnectionManagerUtil.logConnectionEvent(event);
		pos = 0;
	}
	
	private void log(byte[] b, int length) throws IOException
	{
		int offset = 0;
		if (pos >= buf.length)
		{
			log();
		}
		while (offset < length)
		{
			// More bytes remain than there is free space, so fill the buffer and dump it. Example:
			// at pos 1000 with 100 new bytes, 24 are dumped, then the other 76 are stored and pos
			// becomes 76.
			if ((length-offset) > (buf.length-pos))
			{
				System.arraycopy(b, offset, buf, pos, buf.length-pos);
				offset += buf.length-pos;
				pos = buf.length;
			}
			else
			{
				System.arraycopy(b, offset, buf, pos, length-offset);
				pos += length-offset;
				offset = length;
			}
			if (pos >= buf.length)
			{
				log();
			}
		}
	}
}
