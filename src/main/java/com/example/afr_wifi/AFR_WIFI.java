/*
 * Shows the AFR reading and status kept by DataProxy, redrawn every 100 ms. onCreate starts the
 * UDP receive thread and the 500 ms countdown timer, then posts the first handler message. Each
 * message calls display_AFR, which reads DataProxy and posts the next message. The loop runs until
 * onDestroy clears the queue. Tapping the reading sends the con text to the device.
 */
package com.example.afr_wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class AFR_WIFI extends AppCompatActivity {

    Handler handler;
    private TextView afr_show;
    ProgressBar mprogressBar;
    private View oval1;
    private TextView text;
    private String con = "AFR";
    private int progress_angel = 96;
    int cnt = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_afr__wifi);

        afr_show = findViewById(R.id.textAFR);
        text = findViewById(R.id.text);
        mprogressBar = findViewById(R.id.circular_progress_bar);
        afr_show.setText("жми");
        oval1 = findViewById(R.id.oval);


        handler = new MyHandler(this);

        handler.sendEmptyMessageDelayed(0, 100);
        DataProxy.getInstance().recieveAsync();
        DataProxy.getInstance().TimerCounter();



        afr_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataProxy.getInstance().sendAsync(con);
            }
        });

    }


    void display_AFR() {
        if (DataProxy.getInstance().GetConnectionState()) {
            oval1.setBackgroundResource(R.drawable.oval_1);
            afr_show.setText(DataProxy.getInstance().GetAfrString());
            text.setText(DataProxy.getInstance().GetState());
            // The dial turns 15 degrees per AFR unit from a 96-degree base: AFR 14.7 gives 96 +
            // 220.5 = 316.5 degrees. A reset reading of 0 leaves the dial at 96.
            mprogressBar.setRotation(progress_angel + DataProxy.getInstance().GetAfrFloat() * 15);
        }
        else {
            oval1.setBackgroundResource(R.drawable.oval_2);
            afr_show.setText("TAP");
            text.setText("| Не подключен |");
        }
        // Both branches reach this repost, and it is what keeps the refresh loop going; without it
        // the screen stops after the first update.
        handler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Closing the socket ends the receive thread and frees the port for the next onCreate.
        DataProxy.getInstance().end();
        super.onDestroy();
    }

    /**
     * The activity is held only weakly, so a queued message does not keep a destroyed activity
     * alive; handleMessage then skips the call.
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
