/*
 * Converts between ints, floats and byte arrays in both byte orders, fills buffers from streams
 * and frames outgoing command packets. buildPacket reads the shared static deviceId, so that field
 * must be assigned before any packet is built. The other public static fields are mutable state
 * shared with the rest of the program.
 */
package com.caldevik.newovlinkproject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteUtils {
    // ─── 辅助方法 ────────────────────────────────

    public static int readInt32LE(byte[] source, int index) {
        // Each byte is masked with 0xFF before shifting so a negative byte cannot sign-extend over
        // the higher bytes; bytes {0x78,0x56,0x34,0x12} give 0x12345678, and a last byte of 0x80
        // or more gives a negative int. index+3 must lie inside the array.
        return source[index] & 0xFF |
                (source[index + 1] & 0xFF) << 8 |
                (source[index + 2] & 0xFF) << 16 |
                (source[index + 3] & 0xFF) << 24;
    }

    /**
     * 将int类型的值转换为byte数组，按照java中的大小端情况，【大端】
     * 其实就是高位的数据排在byte数组的前面，低位的数据排在byte数组的后面
     */
    public static byte[] toBytesBigEndian(int value) {
        // The 0xFF mask keeps one byte per step, so 0x12345678 becomes {0x12,0x34,0x56,0x78}.
        byte[] arr = new byte[4];
        arr[3] = (byte) (value & 0xFF);//放到数组的第四位
        arr[2] = (byte) ((value >> 8) & 0xFF);//放到数组的第三位
        arr[1] = (byte) ((value >> 16) & 0xFF);//放到数组的第二位
        arr[0] = (byte) ((value >> 24) & 0xFF);//放到数组的第一位
        return arr;
    }


    /**
     * 将int类型的值转换为byte数组，按照java中的大小端情况，【小端】
     * 其实就是低位的数据排在byte数组的前面，高位的数据排在byte数组的后面
     */
    public static byte[] toBytesLittleEndian(int value) {
        // 0x12345678 becomes {0x78,0x56,0x34,0x12}, which is the order readInt32LE reads back.
        byte[] arr = new byte[4];
        arr[0] = (byte) (value & 0xFF);//放到数组的第一位
        arr[1] = (byte) ((value >> 8) & 0xFF);//放到数组的第二位
        arr[2] = (byte) ((value >> 16) & 0xFF);//放到数组的第三位
        arr[3] = (byte) ((value >> 24) & 0xFF);//放到数组的第四位
        return arr;
    }


    public static float readFloatLE(byte[] source, int index) {
        // Assembles the bytes exactly as readInt32LE does and reinterprets the bits as an IEEE 754
        // float, so {0x00,0x00,0x80,0x3F} gives 1.0f.
        return Float.intBitsToFloat(source[index] & 0xFF |
                (source[index + 1] & 0xFF) << 8 |
                (source[index + 2] & 0xFF) << 16 |
                (source[index + 3] & 0xFF) << 24);
    }

    //读满buffer，回复可能分多个包到达；连接关闭时返回-1
    public static int readFully(InputStream in, byte[] buffer) throws IOException {
        int received = 0;
        while (received < buffer.length) {
            // One read may return fewer bytes than asked, so the loop blocks until the buffer is
            // full. It returns buffer.length on success, 0 at once for an empty buffer, and -1 at
            // end of stream even after a partial fill.
            int count = in.read(buffer, received, buffer.length - received);
            if (count == -1) return -1;
            received += count;
        }
        return received;
    }

    // ─── 构建发送报文 ────────────────────────────


    public static byte[] buildPacket(byte cmd, byte[] payload) {
        // The frame is 104, then deviceId as four big-endian bytes, cmd, a two-byte big-endian
        // length, the payload, then 0xEE 0x16, which is the payload plus 10 bytes. A 3-byte
        // payload gives a 13-byte frame with length bytes 00 03. Only the low 16 bits of the
        // length are stored.
        int payLoadLen = payload.length;

        //头部
        byte[] header = toBytesBigEndian(deviceId);
        //数据内容(包含包头类型，长度和数据内容)
        ByteBuffer content = ByteBuffer.allocate(1 + 2 + payLoadLen);
        //放包头类型
        content.put(cmd);
        //放数据长度
        content.put((byte) ((payLoadLen >> 8) & 0xFF));
        content.put((byte) (payLoadLen & 0xFF));
        //放数据内容
        content.put(payload, 0, payload.length);
        //包内容
        ByteBuffer packet = ByteBuffer.allocate(1 + 4 + content.limit() + 1 + 1);
        //放包头
        packet.put((byte) 104);
        //放设备号
        packet.put(header);
        //放数据内容
        packet.put(content.array());
        //放包尾 EE16
        packet.put((byte) 0xEE);
        packet.put((byte) 0x16);

        return packet.array();
    }


    public static int deviceId;
    public static int poleDistance = 0;
    public static int templateState = 0;
    public static long templateTime = 0;
    public static long timeStampB = 0;
    public static int statusA = 0;
    public static int poleIndex = 0;
    public static int statusC = 0;

    public static int headerSize = 8;
    public static int flagA = 0;
    public static int versionCode = 2;
    public static byte markerStart = 0x05;
    public static byte markerMid = 0x00;
    public static byte markerEnd = 0x0A;
    public static int flagB = 1;

    public static int counterA = 0;
    public static int counterB = 0;
    public static int timeoutMs = 10000;
    // 设备服务器地址，可由 -Dotdr.server=<地址> 改指
    public static String serverAddress = System.getProperty("otdr.server", "203.0.113.10");
}
