/*
 * Writes and reads warning messages. A message is a header, a one-byte count, then one code and
 * one text per warning. readWarningResponse can read the header itself or continue after a caller
 * has already consumed it, and it returns the pairs in a WarningResponseData. It returns null when
 * the count is zero or negative.
 */
package com.drabenix.server.workunit.documents;

import com.drabenix.error.TLException;
import com.drabenix.error.eis.ExecutionException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WarningResponse extends Response {

	public static void prepareAndSendByteBuffer(DataOutputStream byteWriter, String[] messageCodes, String[] messageTexts) throws IOException, TLException {
		try {
			// Both arrays must be present and the same length, because codes and texts are paired
			// by index. The check runs before the header is written.
			if (messageCodes == null || messageTexts == null || (messageCodes != null && messageTexts != null && messageCodes.length != messageTexts.length)) {
				throw ExecutionException.invalidResponseParam(WARNING_RESPONSE);
			}

			writeHeader(byteWriter, WARNING_RESPONSE);
			byteWriter.writeByte((byte) messageCodes.length);

			for (byte i = 0; i < messageCodes.length; i++) {
				writeWarning(byteWriter, messageCodes[i], messageTexts[i]);

			}

			writeEndOfResponse(byteWriter);
		} catch (IOException e) {
			LogError("Warning response failed", e);
			throw e;
		}
	}

	private static void writeWarning(DataOutputStream byteWriter, String messageCode, String messageText) throws IOException {
		try {

			// The code length is sent as one byte while the text length is a full int. Null is
			// sent as -1 and empty as 0, and in both cases no string follows.
			byte codeLen = (byte) (messageCode != null ? messageCode.length() : -1);
			int textLen = messageText != null ? messageText.length() : -1;

			byteWriter.writeByte(codeLen);
			if (codeLen > 0) {
				byteWriter.writeUTF(messageCode);

			}

			byteWriter.writeInt(textLen);
			if (textLen > 0) {
				byteWriter.writeUTF(messageText);
			}

		} catch (IOException e) {
			LogError("writeWarning failed", e);
			throw e;
		}

	}

	/**
	 * Pass headerRead true when the caller has already consumed the header byte, as
	 * SessionResponse does. Otherwise the header is read here, and an exception reply becomes a
	 * serverError built from its formatted messages.
	 */
	public static WarningResponseData readWarningResponse(DataInputStream byteReader, boolean headerRead) throws IOException, TLException {
		WarningResponseData wrd = null;
		try {
			if (!headerRead) {
				Byte responseHeader = readHeader(byteReader);
				if (responseHeader == EXCEPTION_RESPONSE) {
					ExceptionResponseData exResponse = ExceptionResponse.readExceptionResponse(byteReader, true);
					throw ExecutionException.serverError(exResponse.getFormatedMessages());
				} else if (responseHeader != WARNING_RESPONSE) {
					throw ExecutionException.unexpectedResponse(WARNING_RESPONSE, responseHeader);
				}
			}

			byte numWarnings = byteReader.readByte();

			// A count of zero or less returns null, after the -1 end marker below.
			if (numWarnings > 0) {
				wrd = new WarningResponseData(numWarnings);
			}

			// wrd exists whenever this loop runs, because both depend on numWarnings > 0.
			while (numWarnings-- > 0) {

				byte codeLen = byteReader.readByte();
				String messageCode = null;
				// A negative length other than -1 also leaves the code null.
				if (codeLen > 0) {
					messageCode = byteReader.readUTF();
				} else if (codeLen == 0) {
					messageCode = "";
				} else if (codeLen == -1) {
					messageCode = null;
				}

				int textLen = byteReader.readInt();
				String messageText = null;
				if (textLen > 0) {
					messageText = byteReader.readUTF();
				} else if (textLen == 0) {
					messageText = "";
				} else if (textLen == -1) {
					messageText = null;
				}

				wrd.addWarning(messageCode, messageText);
			}

			// The count's pairs must be followed directly by the end-of-stream indicator. Anything
			// else fails, even after all warnings have been parsed.
			byte lastByte = byteReader.readByte();
			if (lastByte != END_OF_STREAM_INDICATOR) {
				throw ExecutionException.responseEosExpected(WARNING_RESPONSE, lastByte);
			}

			return wrd;
		} catch (IOException e) {
			LogError("readWarnings failed", e);
			throw e;
		}
	}
}
