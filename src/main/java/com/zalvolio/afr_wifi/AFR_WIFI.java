/*
 * Shows DataProxy's AFR reading and device status, redrawn every 50 ms through a handler message
 * that reposts itself. onCreate starts the receive thread. It starts the countdown timer only when
 * the receive loop is not marked running. onDestroy stops the reposting and closes the socket. The
 * screen has three looks: connected with the MAC accepted, connected with the MAC rejected (dial
 * parked, second oval), and not connected.
 */
package com.zalvolio.afr_wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class AFR_WIFI extends AppCompatActivity {

    private Handler handler;
    private TextView afr_show;
    private ProgressBar mprogressBar;
    private View oval1;
    private TextView text;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_afr__wifi);

        afr_show = findViewById(R.id.textAFR);
        text = findViewById(R.id.text);
        mprogressBar = findViewById(R.id.circular_progress_bar);
        oval1 = findViewById(R.id.oval);

        handler = new MyHandler(this);
        handler.sendEmptyMessageDelayed(0, 50);
        if(!DataProxy.getInstance().GetRunFlag()){
            DataProxy.getInstance().TimerCounter();
        }
        DataProxy.getInstance().recieveAsync();

        afr_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request goes out only while no heartbeat is being seen, so taps during a
                // live connection send nothing.
                if(!DataProxy.getInstance().GetConnectionState()) {
                    DataProxy.getInstance().sendAsync("AFR");
                }

            }
        });

    }


    void display_AFR() {
        boolean connection_state = DataProxy.getInstance().GetConnectionState();
        boolean mac_state = DataProxy.getInstance().GetTrueMac();
        if (connection_state) {
            if(mac_state) {
                oval1.setBackgroundResource(R.drawable.oval_1);
                afr_show.setText(DataProxy.getInstance().GetAfrString());
                text.setText(DataProxy.getInstance().GetState());
                int progress_angel = 96;
                // The dial turns 15 degrees per AFR unit from 96: AFR 12.0 gives 96 + 180 = 276
                // degrees.
                mprogressBar.setRotation(progress_angel + DataProxy.getInstance().GetAfrFloat() * 15);
            }else{
                oval1.setBackgroundResource(R.drawable.oval_2);
                // The reading and status still update here, so the status shows whatever DataProxy
                // last stored, such as its MAC error text.
                afr_show.setText(DataProxy.getInstance().GetAfrString());
                text.setText(DataProxy.getInstance().GetState());
                mprogressBar.setRotation(96);
            }
        }
        else {
            oval1.setBackgroundResource(R.drawable.oval_2);
            afr_show.setText(R.string.tap);
            text.setText(R.string.no_connect);
            mprogressBar.setRotation(96);
        }
        // Posting the next message keeps the 50 ms refresh loop alive; onDestroy removes it.
        handler.sendEmptyMessageDelayed(0, 50);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        DataProxy.getInstance().end();
        super.onDestroy();
    }

    /**
     * The WeakReference lets a destroyed activity be collected while a message is still queued;
     * that message is then dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<AFR_WIFI> wrActivity;
        public MyHandler(AFR_WIFI activity) {
            wrActivity = new WeakReference<AFR_WIFI>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AFR_WIFI activity = wrActivity.get();
            if (activity != null) {
               activity.display_AFR();
            }
        }
    }
}
