/*
 * Holds a static handle to the application, set in onCreate, and a list of registered screens that
 * exit finishes together.
 */
package com.pelnemex.guoqi;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class GQApplication extends Application {

	private static GQApplication _mInstance;
	private List<Activity> _mActivityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		_mInstance = this;
	}

	public static GQApplication getInstance() {
		return _mInstance;
	}

	// 每个界面打开时登记，退出时统一关闭
	public void addActivity(Activity activity) {
		_mActivityList.add(activity);
	}

	// 退出程序：关闭所有登记过的界面
	public void exit() {
		for (Activity activity : _mActivityList) {
			activity.finish();
		}
		// Clearing afterwards keeps finished screens from being finished again on a later exit.
		_mActivityList.clear();
	}
}
