/*
 * Stand-in for the maker's util library (com.drabenix.util.io), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A PrintWriter on a file (UTF-8) that rolls over: once about 10 MB (counted in characters) are in the file it is
 * renamed to "name.1" (replacing an older one) and a new file is started.
 */
public class RollingFilePrintWriter extends PrintWriter {

    private static final long MAXIMUM_SIZE = 10L * 1024 * 1024;

    public RollingFilePrintWriter(File file, boolean append) throws IOException {
        super(new RollingWriter(file, append));
    }

    private static final class RollingWriter extends Writer {

        private final File m_file;
        private Writer m_writer;
        private long m_size;

        RollingWriter(File file, boolean append) throws IOException {
            m_file = file;
            m_size = (append && file.exists()) ? file.length() : 0;
            m_writer = open(append);
        }

        private Writer open(boolean append) throws IOException {
            return new OutputStreamWriter(new FileOutputStream(m_file, append), StandardCharsets.UTF_8);
        }

        public void write(char[] buf, int offset, int length) throws IOException {
            if (m_size > 0 && m_size + length > MAXIMUM_SIZE) {
                roll();
            }
            m_writer.write(buf, offset, length);
            m_size += length;
        }

        private void roll() throws IOException {
            m_writer.close();
            File backup = new File(m_file.getPath() + ".1");
            backup.delete();
            if (!m_file.renameTo(backup)) {
                throw new IOException("Unable to roll over " + m_file);
            }
            m_writer = open(false);
            m_size = 0;
        }

        public void flush() throws IOException {
            m_writer.flush();
        }

        public void close() throws IOException {
            m_writer.close();
        }
    }
}
