/*
 * Receives wideband lambda data over UDP in a background thread and decodes it into an AFR value
 * and a status text, which the UI reads through getters. Each datagram carries one frame byte in
 * byte 0. backgroundThreadProcessing assembles six of these bytes, poluchenie checks the header
 * and ParseLambdaBuffer decodes the four data bytes. A 500 ms timer counts down counters that the
 * receive thread refills, so the connection flag drops and AFR resets when heartbeats or frames
 * stop. One shared instance holds this state across threads.
 */
package com.example.afr_wifi;

import android.util.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class DataProxy {
    private static DataProxy instance;

    private static final String lc1_ip = "192.168.4.2";
    private static final int lc1_port = 23;
    private static final int pokazometr_port = 2323;

    DatagramSocket socket;
    private Timer timer;

    /**
     * The frame being assembled: slot 0 holds the header byte and slots 1 to 5 hold the bytes
     * after it, indexed by count_packet.
     */
    private byte[] temp_data_lc1 = new byte[6];
    private volatile String lc1_state = "AFR";


    private volatile float AFR;
    private boolean Available;
    private int ErrorCode;

    private volatile String tempAfrString;
    private volatile float tempAfrFloat;

    private int count_packet;
    private byte i = 0;

    /**
     * The receive thread refills both counters to 4 and the timer takes one off each 500 ms, so
     * each stays positive for about 2 s after its last refill.
     */
    private volatile int connection_count = 0;
    private volatile int afr_get_count = 0;

    private volatile boolean connection_flag = false;

    private Runnable doBackgroundThreadProcessing = new Runnable() {
        public void run() {
            backgroundThreadProcessing();
        }
    };


    private DataProxy() {
    }

    public static DataProxy getInstance() {
        if (instance == null) {
            instance = new DataProxy();
        }
        return instance;
    }


    /**
     * Each call runs on its own thread with a one-shot socket, so a tap never blocks the UI
     * thread. The length is the string's char count, which equals its byte count for ASCII text
     * such as "AFR".
     */
    public void sendAsync(final String message) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    InetAddress serv_addr = InetAddress.getByName(lc1_ip);
                    DatagramSocket sock = new DatagramSocket();
                    byte[] buffer = message.getBytes();
                    java.net.DatagramPacket pack = new DatagramPacket(buffer, message.length(), serv_addr, lc1_port);
                    sock.send(pack);
                    sock.close();
                    for(int i = 0; i < buffer.length; i++) buffer[i] = 0;
                    Log.d("UDP transmitt", "Send OK");
                } catch (Exception e) {
                    Log.d("UDP transmitt", "Error: " + e);
                }
            }
        }).start();
    }

    public void end() {
        if (socket != null) socket.close();
    }

    public void recieveAsync() {

        try {
            // The bind fails while an earlier socket still holds the listening port, and then no
            // receive thread starts.
            socket = new DatagramSocket(pokazometr_port);
        } catch (SocketException e) {
            Log.e("UDP socket", "Error: " + e);
            return;
        }
        Thread thread = new Thread(null, doBackgroundThreadProcessing, "Background");
        thread.start();
    }

    private void backgroundThreadProcessing() {
        try {
            while (!socket.isClosed()) {
                byte[] buf = new byte[6];
                final DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                if(packet != null) {

                    byte[] packet_byte = packet.getData();
                    // A datagram that starts with two 0x66 bytes is a heartbeat. It keeps the
                    // connection flag up for four timer ticks and is never added to the frame.
                    if((packet_byte[0] == 0x66) && (packet_byte[1] == 0x66)){
                        connection_count = 4;
                        continue;
                    }
                    // A byte with every bit of 0B10110010 set starts a new frame and drops any
                    // partial one.
                    if((packet_byte[0]&0B10110010)==0B10110010) {
                        temp_data_lc1[0] = packet.getData()[0];
                        count_packet = 0;
                    }
                    // Bytes that follow a header fill slots 1 to 5 in order. Once five are stored,
                    // further bytes are ignored until the next header.
                    if(((temp_data_lc1[0]&0B10110010)==0B10110010)&&((packet_byte[0]&0B10110010)!=0B10110010)&&(count_packet < 5)) {
                        count_packet++;
                        temp_data_lc1[count_packet] = packet.getData()[0];
                    }
                    // A frame is decoded only when all five bytes are in and byte 1 has both bits
                    // of 0B10000010 set. If byte 1 fails that check, count_packet stays at 5 and
                    // nothing more is taken until a new header.
                    if(((temp_data_lc1[0]&0B10110010)==0B10110010)&&((temp_data_lc1[1]&0B10000010)==0B10000010)&&(count_packet == 5)) {
                        afr_get_count = 4;
                        poluchenie(temp_data_lc1);
                        count_packet = 0;
                    }
                }
            }
            // Don't forget to close our socket
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("UDP recieve", "Error: " + e);
        }
    }

    // Checks the LC-1 header words and passes the four lambda bytes on
    private void poluchenie(byte[] buff){
        if((buff[0]&0B10110010)!=0B10110010) {
            i = 0;
            return;
        }else{
            if((buff[1]&0B10000010)==0B10000010){
                byte[] _buff = new byte[4];
                _buff[0] = buff[2];
                _buff[1] = buff[3];
                _buff[2] = buff[4];
                _buff[3] = buff[5];
                ParseLambdaBuffer(_buff);
            }
        }
    }

    /**
     * The state sits in bits 2 to 4 of the first byte. For example, 0x01 gives (1 >> 2) & 7 = 0,
     * the normal AFR state.
     */
    private void ParseLambdaBuffer(byte[] lambdaBuffer)
    {
        float AF;
        float Lambda;
        float AFR_temp;
        byte State;
        State = (byte)((lambdaBuffer[0] >> 2) & 7);
        ErrorCode = 0;
        switch (State)
        {
            case 0:
                lc1_state = "AFR";
                // AF joins bit 0 of byte 0 with the low 7 bits of byte 1, then divides by 10: bit
                // 0 set and byte 1 = 19 give (128 + 19) / 10 = 14.7.
                AF = ((((lambdaBuffer[0] & 1) << 7) + (lambdaBuffer[1] & 127)) / 10f);
                // Lambda is a 14-bit value plus 500, divided by 1000: bytes 3 and 116 give (384 +
                // 116 + 500) / 1000 = 1.0, so AFR = 14.7.
                Lambda = ((((lambdaBuffer[2] & 127) << 7) + (lambdaBuffer[3] & 127) + 500) / 1000f);
                AFR_temp = AF * Lambda;
                BigDecimal bd = new BigDecimal(Float.toString(AFR_temp));
                // UP rounds away from zero from the float's shortest decimal form, so a value
                // already at one decimal stays and any excess past it raises the last digit.
                AFR = bd.setScale(1, RoundingMode.UP).floatValue();
                Available = true;
                break;
            case 1:
                float temp = ((((lambdaBuffer[2] & 127) << 7) + (lambdaBuffer[3] & 127)) / 10);
                Available = false;
                break;
            case 2:
                lc1_state = "| Калибровка |";
                break;
            case 3:
                lc1_state = "| Нужна Калибровка |";
                break;
            case 4:
                lc1_state = "| Нагрев |";
                break;
            case 5:
                lc1_state = "| Калибровка нагревателя |";
                break;
            case 6:
                ErrorCode = ((lambdaBuffer[2] & 127) << 7) + (lambdaBuffer[3] & 127);
                lc1_state = "| Ошибка " + ErrorCode + " |";
                Available = false;
                break;
        }
    }

    public String GetAfrString(){
        // A value outside 7 to 24 is not shown; the last accepted string is returned instead, so a
        // reading of 25 keeps the previous text.
        if(AFR > 7 && AFR < 24) {
            tempAfrString = Float.toString(AFR);
        }
        return tempAfrString;
    }

    public float GetAfrFloat(){
        if(AFR > 7 && AFR < 24) {
            tempAfrFloat = AFR;
        }
        return tempAfrFloat;
    }

    public String GetState(){
        return lc1_state;
    }

    public boolean GetConnectionState(){
        return connection_flag;
    }

    /**
     * Ticks every 500 ms from the moment of the call. Each call cancels the timer of the call
     * before.
     */
    public void TimerCounter() {
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // The first tick runs at once, so the cached string reads "0.0" before any frame
                // arrives. After that, a used-up counter clears the connection flag or zeroes the
                // cached AFR values.
                if(connection_count > 0) {
                    connection_count--;
                    connection_flag = true;
                }else{
                    connection_flag = false;
                }

                if(afr_get_count > 0){
                    afr_get_count--;
                }else{
                    AFR = 0;
                    tempAfrFloat = 0;
                    tempAfrString = "0.0";
                }
            }
        }, 0, 500);
    }


}
