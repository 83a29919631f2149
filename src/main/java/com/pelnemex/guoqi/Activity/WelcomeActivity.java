/*
 * Full-screen splash that opens MainTabActivity after two seconds, passing along any "jpush"
 * bundle from the launching intent. The timer runs its task once.
 */
package com.pelnemex.guoqi.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.pelnemex.guoqi.GQApplication;
import com.pelnemex.guoqi.R;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity {

	/**
	 * One-shot timer; its own task cancels it.
	 */
	private Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		GQApplication.getInstance().addActivity(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_welcome);

		// 创建定时器结束任务
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// The task runs on the timer's thread, and cancelling here lets that thread end
				// after this single run.
				timer.cancel();
				Bundle bundle = getIntent().getBundleExtra("jpush");
				Intent itd = new Intent(WelcomeActivity.this, MainTabActivity.class);
				if (bundle != null) {
					itd.putExtra("jpush", bundle);
				}
				startActivity(itd);
			}
		};

		timer = new Timer();// 开始启动定时器
		// Delay in milliseconds.
		timer.schedule(tt, 2000);
		
	}
}
