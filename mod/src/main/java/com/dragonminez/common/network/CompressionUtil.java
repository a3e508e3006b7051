/*
 * Turns text into GZIP-compressed UTF-8 bytes and back again, treating null as empty text on both
 * sides.
 */
package com.dragonminez.common.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** GZIP of UTF-8 text, for large JSON carried in messages. */
public final class CompressionUtil {

	private CompressionUtil() {}

	public static byte[] compress(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The bytes are read after the try has closed the stream, because closing it writes the
		// GZIP trailer the output would otherwise lack.
		return bytes.toByteArray();
	}

	public static String decompress(byte[] data) {
		// Null or zero-length input gives "" without touching GZIP; malformed bytes end in an
		// UncheckedIOException.
		if (data == null || data.length == 0) return "";
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
