/*
 * Singleton that holds in-memory flags and ids (refresh flags, a login-change flag, a refresh id
 * and a cash user id) and reads and writes persistent settings. Those settings are login state,
 * login name and password, user id and token, a collection string, the push switch and the cookie
 * string, all in the private "DefaultData" SharedPreferences file. The in-memory fields start at 0
 * or false and are lost when the process ends, while the preference values survive restarts. Each
 * getter reopens the file by name and supplies its own default, and each setter commits at once.
 * CookieManager goes through this class to store and read its cookie string and to update the user
 * id and token.
 */
package com.pelnemex.guoqi.Manager;

import android.content.Context;
import android.content.SharedPreferences;

public class DataManager {

	private static volatile DataManager _UserDataManager = null;
	/**
	 * Kept only in memory, 0 until set.
	 */
	private int CashUserId;
	private int RefreshId;// 改变了刷新id
	private boolean needHomeRefresh;
	private boolean needHangQingRefresh;
	/**
	 * Set by callers to mark that the login state changed and read elsewhere. It is not saved.
	 */
	private boolean loginStateisChange = false;

	public boolean isNeedHangQingRefresh() {
		return needHangQingRefresh;
	}

	public void setNeedHangQingRefresh(boolean needHangQingRefresh) {
		this.needHangQingRefresh = needHangQingRefresh;
	}

	public boolean isNeedHomeRefresh() {
		return needHomeRefresh;
	}

	public void setNeedHomeRefresh(boolean needHomeRefresh) {
		this.needHomeRefresh = needHomeRefresh;
	}

	private DataManager() {

	}

	public boolean isLoginStateisChange() {
		return loginStateisChange;
	}

	public void setLoginStateisChange(boolean loginStateisChange) {
		this.loginStateisChange = loginStateisChange;
	}

	public int getRefreshId() {
		return RefreshId;
	}

	public void setRefreshId(int refreshId) {
		RefreshId = refreshId;
	}

	public int getCashUserId() {
		return CashUserId;
	}

	public void setCashUserId(int cashUserId) {
		CashUserId = cashUserId;
	}

	/**
	 * Same double-checked locking as CookieManager. The volatile field keeps a half-built instance
	 * from being seen.
	 */
	public static DataManager getInstance() {
		if (_UserDataManager == null) {
			synchronized (DataManager.class) {
				if (_UserDataManager == null) {
					_UserDataManager = new DataManager();
				}
			}
		}
		return _UserDataManager;
	}

	public boolean getIsLogin(Context context) {
		// "DefaultData" in private mode is the one file used by every method here. If islogin was
		// never written, this returns false.
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		return sp.getBoolean("islogin", false);
	}

	public void setIsLogin(Context context, boolean value) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("islogin", value);
		// commit() writes synchronously before returning. Its success result is not checked.
		editor.commit();
	}

	public String getLoginName(Context context) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		return sp.getString("LoginName", "");
	}

	public void setLoginName(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("LoginName", value);
		editor.commit();
	}

	public String getLoginPwd(Context context) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		return sp.getString("LoginPwd", "");
	}

	public void setLoginPwd(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("LoginPwd", value);
		editor.commit();
	}

	public String getUserId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		// Returns "" when unset. CookieManager.setUserCookie writes it whenever the cookie key
		// "uid" is set.
		return sp.getString("UserId", "");
	}

	public String getUserToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		// Filled from the cookie key "ukey" through CookieManager.setUserCookie, "" when unset.
		return sp.getString("UserToken", "");
	}

	public void setUserToken(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("UserToken", value);
		editor.commit();
	}

	public void setUserId(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("UserId", value);
		editor.commit();
	}

	public void setCollectionObject(Context context, String strObject) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("collectionlist", strObject);
		edit.commit();
	}

	public String getCollectionObject(Context context) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		// Unlike the other string getters, this defaults to null, so callers must handle null when
		// nothing was saved.
		return sp.getString("collectionlist", null);
	}

	public boolean getIsPush(Context context) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		// Defaults to true, so push counts as on until it is turned off.
		return sp.getBoolean("ispush", true);
	}

	public void setIsPush(Context context, boolean value) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("ispush", value);
		editor.commit();
	}

	public String getUserCookie(Context context) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		// Holds the "name=value;" string that CookieManager parses and rebuilds, "" when unset.
		return sp.getString("cookie", "");
	}

	public void setUserCookie(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences("DefaultData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("cookie", value);
		editor.commit();
	}
}
