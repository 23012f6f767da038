/*
 * Receives wideband lambda data over UDP in a background thread and decodes it into an AFR or O2
 * value plus a status text, which the UI reads through getters. Each datagram holds a six-byte
 * frame that may start at any offset. backgroundThreadProcessing doubles the datagram, poluchenie
 * finds the header and ParseLambdaBuffer decodes the four data bytes after it. A 500 ms timer
 * counts down counters that the receive thread refills, dropping the connection flag and zeroing
 * AFR when heartbeats or data stop.
 */
package com.zalvolio.afr_wifi;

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

    /**
     * The lc1_ip system property overrides the device address.
     */
    private static final String lc1_ip = System.getProperty("lc1_ip", "192.168.4.2");
    private static final int lc1_port = 23;
    private static final int pokazometr_port = 2323;

    private DatagramSocket socket;

    private byte[] temp_data_lc1 = new byte[6];

    private volatile String lc1_state = "| AFR |";

    private volatile float AFR;


    private volatile String tempAfrString;
    private volatile float tempAfrFloat;

    private int count_packet;


    private volatile int connection_count = 0;
    private volatile int afr_get_count = 0;

    private volatile boolean connection_flag = false;
    /**
     * Starts true, so the MAC counts as accepted until a heartbeat says otherwise.
     */
    private volatile boolean true_mac_flag = true;
    /**
     * Set on each pass of the receive loop and cleared only when the loop ends without an
     * exception; AFR_WIFI checks it before starting a timer.
     */
    private volatile boolean runable_flag = false;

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
                runable_flag = true;
                byte[] buf = new byte[6];
                final DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                if(packet != null) {

                    byte[] packet_byte = packet.getData();
                    // A heartbeat is a datagram whose first two bytes each have every bit of 0x66
                    // set. It keeps the connection flag up for five ticks, about 2.5 s, and is
                    // never decoded.
                    if(((packet_byte[0]&0x66) == 0x66) && ((packet_byte[1]&0x66) == 0x66)){
                        connection_count = 5;
                        // A zero third byte marks the MAC as rejected and sets the status text;
                        // any later decoded frame replaces that text.
                        if(packet_byte[2] != 0x00){
                            true_mac_flag = true;
                        } else {
                            true_mac_flag = false;
                            lc1_state = "| Ошибка MAC |";
                        }
                        continue;
                    }
                    // Any other datagram resets the AFR hold-off to four ticks, whether or not a
                    // frame is found in it.
                    afr_get_count = 4;
                    // The packet is stored twice in a row so a header at any offset is followed by its data bytes
                    byte[] temp_data = new byte[12];
                    for(int i = 0; i < packet_byte.length; i++)
                    {
                        temp_data[i] = packet_byte[i];
                    }
                    for(int i = 0; i < packet_byte.length; i++)
                    {
                        temp_data[i + 6] = packet_byte[i];
                    }
                    poluchenie(temp_data);
                }
            }
            // Don't forget to close our socket
            socket.close();
            runable_flag = false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("UDP recieve", "Error: " + e);
        }
    }

    // Finds the LC-1 header words and passes the four lambda bytes after them on
    private void poluchenie(byte[] buff) {
        // Start offsets run from 0 to 6, so every six-byte window fits in the 12 bytes. A header
        // at offset 4, with its second byte at 5, takes data from 6 to 9, which are the datagram's
        // bytes 0 to 3. Only the first match is decoded.
        for(int i = 0; i < buff.length - 5; i++) {
            byte data = buff[i];
            if((data & 0B10110010) == 0B10110010) {
                if((buff[i + 1] & 0B10000010)==0B10000010) {
                    byte[] _buff = new byte[4];
                    _buff[0] = buff[i + 2];
                    _buff[1] = buff[i + 3];
                    _buff[2] = buff[i + 4];
                    _buff[3] = buff[i + 5];
                    ParseLambdaBuffer(_buff);
                    break;
                }
            }
        }
    }

    private void ParseLambdaBuffer(byte[] lambdaBuffer)
    {
        float AF;
        float Lambda;
        float temp;
        byte State;
        // The state sits in bits 2 to 4 of the first data byte. Only states 0 and 1 change AFR;
        // the others change just the status text.
        State = (byte)((lambdaBuffer[0] >> 2) & 7);
        switch (State)
        {
            case 0:
            {
                lc1_state = "| AFR |";
                // Bit 0 of byte 0 and the low 7 bits of byte 1 form AF times 10: bit 0 set and
                // byte 1 = 19 give 147 / 10 = 14.7.
                AF = ((((lambdaBuffer[0] & 1) << 7) + (lambdaBuffer[1] & 127)) / 10f);
                // Lambda is a 14-bit value plus 500, divided by 1000: bytes 3 and 116 give (384 +
                // 116 + 500) / 1000 = 1.0, so AFR = 14.7.
                Lambda = ((((lambdaBuffer[2] & 127) << 7) + (lambdaBuffer[3] & 127) + 500) / 1000f);
                temp = AF * Lambda;
                BigDecimal bd = new BigDecimal(Float.toString(temp));
                // UP rounds away from zero from the float's shortest decimal form, so a value
                // already at one decimal stays and any excess past it raises the last digit.
                AFR = bd.setScale(1, RoundingMode.UP).floatValue();
                break;
            }
            case 1:
               // The O2 level is the 14-bit value from bytes 2 and 3 divided by 10: bytes 0 and
               // 209 give 20.9. It is stored in AFR so the same display path shows it.
               temp = (((lambdaBuffer[2] & 127) << 7) + (lambdaBuffer[3] & 127)) / 10f;
               BigDecimal bg1 = new BigDecimal(Float.toString(temp));
               AFR = bg1.setScale(1, RoundingMode.UP).floatValue();
               lc1_state = "| O2 Level % |";
               break;
            case 2:
                lc1_state = "| Калибровка 1 |";
                break;
            case 3:
                lc1_state = "| Нужна калиб. 1 |";
                break;
            case 4:
                lc1_state = "| Нагрев |";
                break;
            case 5:
                lc1_state = "| Калибровка 2 |";
                break;
            case 6:
                int ErrorCode = ((lambdaBuffer[2] & 127) << 7) + (lambdaBuffer[3] & 127);
                lc1_state = "| Ошибка " + ErrorCode + " |";
                break;
        }
    }

    public String GetAfrString(){
        // The range 0 to 24 is inclusive, so the 0 set by the timer after a silence shows as
        // "0.0". A value above 24 leaves the last accepted string in place.
        if(AFR >= 0 && AFR <= 24) {
            tempAfrString = Float.toString(AFR);
        }
        return tempAfrString;
    }

    public float GetAfrFloat(){
        if(AFR >= 0 && AFR <= 24) {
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

    public boolean GetTrueMac() {
        return true_mac_flag;
    }

    public boolean GetRunFlag(){
        return runable_flag;
    }

    /**
     * Each call starts its own timer that ticks every 500 ms, the first tick at once. The counters
     * are shared, so two running timers would drain them twice as fast.
     */
    public void TimerCounter() {
        Timer t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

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
