package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;
import com.selnotia.util.TextBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BinaryIo {
    public static int writePadding(RandomWriter stm, int lengthInBytes) throws IOException {
        int bytesWritten = 0;
        int padRemainder = lengthInBytes % 4;
        if (padRemainder != 0) {
            int bytesToWrite = 4 - padRemainder;
            byte[] buf = new byte[1];
            buf[0] = 0;
            for (int i = 0; i < bytesToWrite; ++i) {
                stm.write(buf, 0, 1);
                ++bytesWritten;
            }
        }
        return bytesWritten;
    }

    public static int readUInt16(RandomReader stm, byte[] buf) throws IOException {
        byte[] value = new byte[8];
        stm.read(value, 0, 2);
        return (value[0] & 255) | ((value[1] & 255) << 8);
    }

    public static int writeUInt16(RandomWriter stm, int value) throws IOException {
        stm.write(ByteUtils.toBytes(value), 0, 2);
        return 2;
    }

    public static int readInt32(RandomReader stm, byte[] buf) throws IOException {
        byte[] value = new byte[8];
        stm.read(value, 0, 4);
        return (value[0] & 255) | ((value[1] & 255) << 8) | ((value[2] & 255) << 16) | (value[3] << 24);
    }

    public static int writeInt32(RandomWriter stm, int value) throws IOException {
        stm.write(ByteUtils.toBytes(value), 0, 4);
        return 4;
    }

    public static double readDouble(RandomReader stm, byte[] buf) throws IOException {
        byte[] value = new byte[8];
        stm.read(value, 0, 8);
        return ByteUtils.getDouble(value, 0);
    }

    public static int writeDouble(RandomWriter stm, double value) throws IOException {
        byte[] bytes = new byte[8];
        ByteUtils.putDouble(value, bytes, 0);
        stm.write(bytes, 0, 8);
        return 8;
    }

    public static void readFully(RandomReader stm, byte[] buf) throws IOException {
        stm.read(buf, 0, buf.length);
    }

    private static byte[] readBytes(RandomReader stm, int count) throws IOException {
        if (count < 0) {
            throw new IOException();
        }
        int chunkSize = Math.min(count, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = count;
        while (remaining > 0) {
            int n = stm.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n <= 0) {
                throw new IOException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static String readUnicodeString(RandomReader stm) throws IOException {
        byte[] countBuf = new byte[4];
        int countInBytes = readInt32(stm, countBuf);
        byte[] buf = readBytes(stm, countInBytes);
        StringBuilder sb = new StringBuilder();
        if (countInBytes % 2 != 0) {
            sb.append(new String(buf));
        } else {
            for (int i = 0; i < countInBytes; i += 2) {
                sb.append((char) ((buf[i] & 255) | (buf[i + 1] << 8)));
            }
        }
        int remainder = countInBytes % 4;
        if (remainder != 0) {
            int bytesToPad = 4 - remainder;
            stm.seek(stm.getPosition() + ((long) bytesToPad));
        }
        return sb.toString();
    }

    public static void writeUnicodeStringPadded(RandomWriter stm, String s) throws IOException {
        char[] chars = s.toCharArray();
        byte[] buf = new byte[chars.length * 2];
        for (int i = 0; i < chars.length; i++) {
            buf[i * 2] = (byte) (chars[i] & 255);
            buf[(i * 2) + 1] = (byte) ((chars[i] >> 8) & 255);
        }
        int count = buf.length;
        writeInt32(stm, count);
        stm.write(buf, 0, count);
        int remainder = count % 4;
        if (remainder != 0) {
            int padding = 4 - remainder;
            for (int i2 = 0; i2 < padding; i2++) {
                byte[] b = {0};
                stm.write(b, 0, 1);
            }
        }
    }

    public static String readNullTerminatedUnicode(RandomReader stm) throws IOException {
        StringBuilder sb = new StringBuilder();
        int num = 2;
        byte[] buf = new byte[num];
        while (stm.read(buf, 0, num) > 0) {
            char c = (char) ((buf[0] & 255) | (buf[1] << 8));
            if (c == 0) {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static void writeNullTerminatedUnicode(RandomWriter stm, String s) throws IOException {
        char[] chars = s.toCharArray();
        byte[] buf = new byte[chars.length * 2];
        for (int i = 0; i < chars.length; i++) {
            buf[i * 2] = (byte) (chars[i] & 255);
            buf[(i * 2) + 1] = (byte) ((chars[i] >> 8) & 255);
        }
        int length = s.length();
        stm.write(buf, 0, buf.length);
        if (length == 0 || s.charAt(length - 1) != 0) {
            byte[] b = {0, 0};
            stm.write(b, 0, 2);
        }
    }

    /** The code page of the 8-bit texts of the property sets written (their code page property says 1252). */
    private static final java.nio.charset.Charset WINDOWS_1252 = java.nio.charset.Charset.forName("windows-1252");

    public static String readAnsiString(RandomReader stm, int lessCharCountsThan) throws IOException {
        byte[] lenByte = new byte[4];
        int stringLen = readInt32(stm, lenByte);
        byte[] buf = readBytes(stm, stringLen);
        int stringLen2 = stringLen;
        for (int p = 0; p < stringLen; p++) {
            if (buf[p] == 0) {
                stringLen2 = p;
                String s = new String(buf, 0, stringLen2, WINDOWS_1252);
                return trimTrailingNull(s);
            }
        }
        String s2 = new String(buf, 0, stringLen2, WINDOWS_1252);
        return trimTrailingNull(s2);
    }

    private static String trimTrailingNull(String s) {
        int len = s != null ? s.length() : 0;
        if (len > 0 && s.charAt(len - 1) == 0) {
            return s.substring(0, len - 1);
        }
        return s;
    }

    public static String readSizedUnicodeString(RandomReader stm, int unusedBytes) throws IOException {
        byte[] lenByte = new byte[4];
        int strLen = readInt32(stm, lenByte);
        if (strLen < 0 || strLen > Integer.MAX_VALUE / 2) {
            throw new IOException();
        }
        int strLen2 = strLen * 2;
        byte[] buf = readBytes(stm, strLen2);
        String s = new String(buf, 0, strLen2, java.nio.charset.StandardCharsets.UTF_16LE);
        return trimTrailingNull(s);
    }

    public static int writeCountedUnicode(RandomWriter stm, String s) throws IOException {
        if (s == null || s.length() == 0) {
            s = "\u0000";
        } else if (s.charAt(s.length() - 1) != 0) {
            s = s + "\u0000";
        }
        TextBuffer buffer = new TextBuffer(s);
        if (buffer.isUnicode()) {
        }
        char[] chars = s.toCharArray();
        int count = chars.length * 2;
        byte[] countBuf = ByteUtils.toBytes(chars.length);
        stm.write(countBuf, 0, countBuf.length);
        for (int index = 0; index < chars.length; index++) {
            writeUInt16(stm, chars[index]);
        }
        int numBytes = 4 + count;
        boolean countsUnicodeString = true;
        if (countsUnicodeString && numBytes % 4 != 0) {
            int bytesToWrite = 4 - (numBytes % 4);
            for (int i = 0; i < bytesToWrite; i++) {
                byte[] b = {0};
                stm.write(b, 0, 1);
            }
            numBytes += 4 - (numBytes % 4);
        }
        return numBytes;
    }

    public static int writeAnsiString(RandomWriter stm, String s) throws IOException {
        if (s == null || s.length() == 0) {
            s = "\u0000";
        } else if (s.charAt(s.length() - 1) != 0) {
            s = s + "\u0000";
        }
        byte[] bytes = s.getBytes(WINDOWS_1252);
        int length = bytes.length;
        byte[] lengthBytes = ByteUtils.toBytes(length);
        stm.write(lengthBytes, 0, lengthBytes.length);
        stm.write(bytes, 0, length);
        return 4 + length;
    }
}
