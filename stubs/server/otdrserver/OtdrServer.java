/*
 * Stand-in for the OTDR device's server, which commands the device and can't be had here. It
 * plays that server on 127.0.0.1: each control port 62031 + 2 x (id % 10) takes the 4-byte
 * big-endian device id and one packet (0x68, id, type, 2-byte big-endian length, payload,
 * 0xEE 0x16), "measures" a simulated fibre and answers "[otdr]server data ready"; the trace
 * file it computed is then served by HTTP on port 8080 as /otdr/<id>.txt (type 5, a test) or
 * /otdr/<id>p.txt (type 6, a locate at a point index).
 *
 * Run: java stubs/server/otdrserver/OtdrServer.java
 */
package otdrserver;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class OtdrServer {
    static final String READY = "[otdr]server data ready";
    static final String UNREADABLE = "[otdr]server data error";
    static final int FIRST_PORT = 62031;
    static final int HTTP_PORT = 8080;
    static final float REFRACTIVE_INDEX = 1.4682f;
    static final int SAMPLE_RATE = 12_500_000;
    static final int AUTO_RANGE = 30_000;
    /** Attenuation of the simulated fibre, dB/km at 1550 nm. */
    static final float ATTENUATION = 0.2f;

    /** Files ready for download, by name. */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The last test's range, pulse width and test time, by device id; a locate measures with them. */
    static final Map<Integer, int[]> templates = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("OTDR server stand-in on 127.0.0.1: control ports " + FIRST_PORT + "-"
                + (FIRST_PORT + 18) + ", HTTP " + HTTP_PORT);
    }

    /** Binds the control ports and the HTTP port; the listening threads keep running. */
    public static void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int digit = 0; digit < 10; digit++) {
            ServerSocket control = new ServerSocket(FIRST_PORT + 2 * digit, 50, loopback);
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = control.accept();
                        new Thread(() -> serve(socket)).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            acceptor.start();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] file = path.startsWith("/otdr/") ? files.get(path.substring(6)) : null;
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(file);
                }
            }
            exchange.close();
        });
        http.start();
    }

    /** One control connection: the id, one packet, the measurement, then the reply. */
    static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            int id = in.readInt();
            int head = in.readUnsignedByte();
            int packetId = in.readInt();
            int type = in.readUnsignedByte();
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            boolean framed = head == 0x68 && packetId == id && in.readUnsignedByte() == 0xEE
                    && in.readUnsignedByte() == 0x16 && payload.length == 12 && (type == 5 || type == 6);
            long start = System.currentTimeMillis();
            ByteBuffer params = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            long duration = 4000;
            if (framed && type == 5) {
                int[] test = {params.getInt(0), params.getInt(4), params.getInt(8)};
                duration = Math.max(duration, test[2]);
                templates.put(id, test);
                files.put(id + ".txt", trace(test[0], test[1], test[2], -1));
            } else if (framed) {
                int[] test = templates.getOrDefault(id, new int[] {0, 0, 10000});
                files.put(id + "p.txt", trace(test[0], test[1], test[2], params.getInt(0)));
            }
            // The app drains what comes in its first 3 s as stale, so no reply comes sooner.
            Thread.sleep(Math.max(0, start + duration - System.currentTimeMillis()));
            s.getOutputStream().write((framed ? READY : UNREADABLE).getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().flush();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The trace file of one measurement of a fibre that ends at 4/5 of the range (m, 0 for
     * automatic), with a splice at 30 % and a connector at 60 % of its length. The tail value
     * is point, or the fibre end when point is negative.
     */
    public static byte[] trace(int range, int pulseWidth, int testTime, int point) {
        if (range <= 0) {
            range = AUTO_RANGE;
        }
        float rangeScale = (float) (2.99792458E08 / (2.0 * REFRACTIVE_INDEX * SAMPLE_RATE));
        int pointCount = Math.round(range * 1.25f / rangeScale);
        int end = Math.round(range * 0.8f / rangeScale);
        int[] eventIndex = {Math.round(end * 0.3f), Math.round(end * 0.6f), end};
        int[] eventType = {0, 1, 2};
        float[] returnLoss = {0, 45, 14};
        float[] insertionLoss = {0.15f, 0.5f, 0};
        // A longer test averages more shots, a wider pulse (ns) sends more light: less noise.
        float noise = (float) (0.05 / Math.sqrt(Math.max(testTime, 1000) / 1000.0)
                / Math.sqrt(Math.max(pulseWidth, 10) / 10.0));
        int pulseSamples = Math.max(1, Math.round(pulseWidth * 0.1f / rangeScale));
        Random random = new Random();

        int size = 108 + pointCount * 2 + 4 + eventIndex.length * 24 + 28;
        ByteBuffer file = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(16, size);
        file.putInt(44, 0x90000000);
        file.putInt(52, SAMPLE_RATE);
        file.putInt(56, range);
        file.putInt(60, pulseWidth);
        file.putInt(64, testTime);
        file.putFloat(72, REFRACTIVE_INDEX);
        file.putFloat(76, 1550f);
        file.putInt(104, pointCount);
        file.position(108);
        float loss = 0;
        int next = 0;
        for (int i = 0; i < pointCount; i++) {
            float km = i * rangeScale / 1000f;
            float value;
            if (i > end) {
                value = 3 + ATTENUATION * end * rangeScale / 1000f + loss + 20 + (float) random.nextGaussian();
            } else {
                while (next < eventIndex.length && eventIndex[next] <= i) {
                    loss += insertionLoss[next++];
                }
                value = 3 + ATTENUATION * km + loss + noise * (float) random.nextGaussian();
                for (int e = 0; e < eventIndex.length; e++) {
                    if (eventType[e] != 0 && i >= eventIndex[e] && i < eventIndex[e] + pulseSamples) {
                        value -= 3;
                    }
                }
            }
            file.putShort((short) Math.round(Math.max(0, value) * 1000));
        }
        file.putInt(eventIndex.length);
        float total = 0;
        for (int e = 0; e < eventIndex.length; e++) {
            total += insertionLoss[e];
            file.putInt(eventIndex[e]);
            file.putInt(eventType[e]);
            file.putFloat(returnLoss[e]);
            file.putFloat(insertionLoss[e]);
            file.putFloat(ATTENUATION);
            file.putFloat(ATTENUATION * eventIndex[e] * rangeScale / 1000f + total);
        }
        file.putInt(size - 28, point < 0 ? end : point);
        file.put(size - 4, (byte) 0x66).put(size - 3, (byte) 0x66).put(size - 2, (byte) 0x77).put(size - 1, (byte) 0x77);
        return file.array();
    }
}
