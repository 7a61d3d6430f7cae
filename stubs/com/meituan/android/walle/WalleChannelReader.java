// Stand-in for Walle's WalleChannelReader (the library is not served). Walle writes the channel as
// JSON under id 0x71777777 in the APK Signing Block of the installed package; this reads it back.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final String MAGIC = "APK Sig Block 42";

    private WalleChannelReader() {
    }

    /** The channel written into the installed package, or null where there is none. */
    public static String getChannel(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            long cdOffset = centralDirectoryOffset(apk);
            ByteBuffer footer = read(apk, cdOffset - 24, 24);
            long blockSize = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) return null;
            ByteBuffer pairs = read(apk, cdOffset - blockSize, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                int length = (int) pairs.getLong();
                int id = pairs.getInt();
                byte[] value = new byte[length - 4];
                pairs.get(value);
                if (id == CHANNEL_BLOCK_ID) {
                    return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static long centralDirectoryOffset(RandomAccessFile apk) throws Exception {
        int tail = (int) Math.min(apk.length(), 22 + 0xffff);
        ByteBuffer end = read(apk, apk.length() - tail, tail);
        for (int i = tail - 22; i >= 0; i--) {
            if (end.getInt(i) == 0x06054b50) return end.getInt(i + 16) & 0xffffffffL;
        }
        throw new IllegalStateException("not a zip file");
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int size) throws Exception {
        byte[] bytes = new byte[size];
        apk.seek(offset);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
