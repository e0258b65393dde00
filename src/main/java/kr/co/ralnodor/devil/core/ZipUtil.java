/*
 * Gzip-compresses a byte array in memory and returns the compressed bytes, or null after printing
 * the stack trace if any step fails.
 */
package kr.co.ralnodor.devil.core;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {
    public static byte[] compress(byte[] data) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            GZIPOutputStream gz = new GZIPOutputStream(new BufferedOutputStream(baos));

            gz.write(data);

            gz.finish();

            // close flushes the buffered stream into baos. Reading baos before this point could
            // miss bytes still held in the buffer.
            gz.close();

            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }
}
