/*
 * Turns text into a short printable string and back: UTF-8 bytes are compressed as raw deflate
 * data without a zlib header at the best compression level, then Base64-encoded, and
 * decodeSMSMessage reverses each step in the opposite order. Both sides must use the nowrap mode
 * and Base64.DEFAULT, as data from any other pairing will not decode.
 */
package com.peldatia.android.ddayreminder.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class StringCompressor {

	public static String encodeSMSMessage(String original) throws IOException {
		byte[] input = original.getBytes("UTF-8");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION, true);
		DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(
				stream, compresser);
		deflaterOutputStream.write(input);
		// Closing the stream completes the compressed data before the bytes are read, and end
		// frees the native memory of the Deflater.
		deflaterOutputStream.close();
		compresser.end();
		return Base64.encodeToString(stream.toByteArray(),
				Base64.DEFAULT);
	}

	public static String decodeSMSMessage(String encodedMsg) throws IOException {
		byte[] encode = Base64.decode(encodedMsg, Base64.DEFAULT);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Inflater decompresser = new Inflater(true);
		InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(
				stream, decompresser);
		inflaterOutputStream.write(encode);
		// Closing completes the inflation, so the buffer holds the whole text before it is turned
		// back into UTF-8.
		inflaterOutputStream.close();
		decompresser.end();
		byte[] decode = stream.toByteArray();
		return new String(decode, 0, decode.length, "UTF-8");
	}
}
