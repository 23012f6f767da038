/*
 * A plain stand-in for the LC-1 WiFi-to-UDP bridge, a device, written for this project's runs.
 * It waits on UDP 127.0.0.1:23 for the app's "AFR" request and prints each request; from then on
 * it sends the requester, port 2323, every 500 ms one six-byte LC-1 frame encoded from the next
 * reading given, in turn, then a keep-alive (0x66 0x66 then 0x01, or 0x00 with --bad-mac):
 *   0.898      a lambda (state 0, AF 14.7)
 *   o2=20.9    an O2 level (state 1)
 *   state=4    a state 2 to 5
 *   error=131  an error code (state 6)
 * Run: java stubs/Lc1Bridge.java [--bad-mac] READING...   (port 23 needs root)
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class Lc1Bridge {

    public static void main(String[] args) throws Exception {
        byte mac = 0x01;
        List<byte[]> frames = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("--bad-mac")) {
                mac = 0x00;
            } else {
                frames.add(encode(arg));
            }
        }
        if (frames.isEmpty()) {
            System.err.println("usage: java stubs/Lc1Bridge.java [--bad-mac] READING...");
            System.exit(2);
        }
        byte[] keepAlive = {0x66, 0x66, mac};
        DatagramSocket socket = new DatagramSocket(23, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(100);
        System.out.println("LC-1 bridge stand-in on 127.0.0.1:23, waiting for \"AFR\"");
        InetAddress app = null;
        long next = 0;
        for (int sent = 0; ; ) {
            DatagramPacket request = new DatagramPacket(new byte[64], 64);
            try {
                socket.receive(request);
                String message = new String(request.getData(), 0, request.getLength());
                System.out.println("request from " + request.getAddress().getHostAddress() + ": " + message);
                if (message.equals("AFR")) {
                    app = request.getAddress();
                }
            } catch (SocketTimeoutException e) {
                // no request: time to send, maybe
            }
            if (app != null && System.currentTimeMillis() >= next) {
                next = System.currentTimeMillis() + 500;
                byte[] frame = frames.get(sent++ % frames.size());
                socket.send(new DatagramPacket(frame, frame.length, app, 2323));
                socket.send(new DatagramPacket(keepAlive, keepAlive.length, app, 2323));
            }
        }
    }

    /** Header 0xB2 0x82, then state (bits 2 to 4) and AF's top bit, AF's low 7 bits, and a value in two 7-bit halves. */
    static byte[] encode(String reading) {
        String[] parts = reading.split("=", 2);
        String kind = parts.length == 1 ? "lambda" : parts[0];
        String number = parts[parts.length - 1];
        int state;
        int value;
        switch (kind) {
            case "lambda":
                state = 0;
                value = Math.round(Float.parseFloat(number) * 1000) - 500;
                break;
            case "o2":
                state = 1;
                value = Math.round(Float.parseFloat(number) * 10);
                break;
            case "state":
                state = Integer.parseInt(number);
                value = 0;
                break;
            case "error":
                state = 6;
                value = Integer.parseInt(number);
                break;
            default:
                throw new IllegalArgumentException("unknown reading: " + reading);
        }
        int af = 147;
        return new byte[] {(byte) 0xB2, (byte) 0x82, (byte) (state << 2 | af >> 7), (byte) (af & 0x7F),
                (byte) (value >> 7 & 0x7F), (byte) (value & 0x7F)};
    }
}
