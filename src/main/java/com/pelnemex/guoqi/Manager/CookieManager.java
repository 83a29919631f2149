/*
 * Keeps the user's cookies in two places: a "name=value;" string saved through DataManager, and
 * the cookie store of the smtt web SDK. getUserCookieMap parses the saved string into a map, and
 * setUserCookie merges one entry into it and writes it back. syncCookie copies a map into the web
 * store for a URL. clearCookie empties both, keeps only the jishi and hangqing entries, and syncs
 * what is left. The single instance is created lazily with double-checked locking.
 */
package com.pelnemex.guoqi.Manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.smtt.sdk.CookieSyncManager;

import java.util.HashMap;
import java.util.Map;

public class CookieManager {

	/**
	 * volatile makes other threads see a fully built instance once the reference is set, which the
	 * double-checked lock below relies on.
	 */
	private static volatile CookieManager _CookieManager = null;

	private CookieManager() {

	}

	public static CookieManager getInstance() {
		// The outer check skips the lock once the instance exists. The inner check stops two
		// threads that both passed the outer check from each creating one.
		if (_CookieManager == null) {
			synchronized (CookieManager.class) {
				if (_CookieManager == null) {
					_CookieManager = new CookieManager();
				}
			}
		}
		return _CookieManager;
	}

	/**
	 * Cookie操作*
	 */
	public Map<String, String> getUserCookieMap(Context context) {
		Map<String, String> maps = new HashMap<String, String>();
		// An unset cookie comes back as "", and splitting that gives [""], which the empty-name
		// check skips. For "uid=5; ukey=a=b" the limit of 2 keeps later '=' in the value, giving
		// {uid:"5", ukey:"a=b"}.
		String[] cookieStrs = DataManager.getInstance().getUserCookie(context).split(";");
		for (String cookie : cookieStrs) {
			String[] cookiesplit = cookie.split("=", 2);
			// Pieces with a blank name, such as "=x", are dropped. A piece with no '=', such as
			// "flag", is kept with an empty value. If a name repeats, the later value wins.
			if (cookiesplit.length == 0 || cookiesplit[0].trim().isEmpty()) {
				continue;
			} else if (cookiesplit.length > 1) {
				maps.put(cookiesplit[0].trim(), cookiesplit[1].trim());
			} else {
				maps.put(cookiesplit[0].trim(), "");
			}
		}
		return maps;
	}

	public void setUserCookie(Context context, String key, String value) {
		Map<String, String> maps = getUserCookieMap(context);
		// value must not be null, because every value is trimmed when the string is rebuilt below.
		maps.put(key, value);

		String cookieStr = "";
		// HashMap order decides the order of the rebuilt string, for example "ukey=k;uid=5;", so
		// earlier ordering is not kept.
		for (String mapkey : maps.keySet()) {
			cookieStr += (mapkey.trim() + "=" + maps.get(mapkey).trim() + ";");
		}
		// uid and ukey are also copied into the separate UserId and UserToken preferences.
		if (key.equals("uid")) {
			DataManager.getInstance().setUserId(context,value);
		}
		if (key.equals("ukey"))
		{
			DataManager.getInstance().setUserToken(context, value);
		}
		DataManager.getInstance().setUserCookie(context, cookieStr);
	}

	public Map<String, String> getCookieMap(Context context, String url) {
		Map<String, String> cookieMap = new HashMap<String, String>();
		// Reads the web store's cookies for this URL, not the saved string. A null or empty result
		// gives an empty map, and, unlike getUserCookieMap, blank names are not skipped.
		String cookievalue = com.tencent.smtt.sdk.CookieManager.getInstance().getCookie(url);
		if (cookievalue != null && !cookievalue.isEmpty()) {
			String[] cookieArray = cookievalue.split(";");
			for (String cookiestr : cookieArray) {
				String[] key_value = cookiestr.split("=", 2);
				if (key_value.length > 1) {
					cookieMap.put(key_value[0].trim(), key_value[1].trim());
				} else {
					cookieMap.put(key_value[0].trim(), "");
				}
			}
		}
		return cookieMap;
	}

	public boolean syncCookie(String url, Context context, Map<String, String> maps) {
		// 同步cookie
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// On devices older than Lollipop the sync manager is created before the cookie store
			// is used.
			CookieSyncManager.createInstance(context);
		}
		com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
		for (String key : maps.keySet()) {
			// Each pair is set on its own as "name=value" for the URL.
			cookieManager.setCookie(url, key.trim() + "=" + maps.get(key).trim());
		}

		String newCookie = cookieManager.getCookie(url);
		// True when the store holds any cookie for the URL afterwards, not just the ones set here.
		return (!TextUtils.isEmpty(newCookie));

	}

	public void clearCookie(String url, Context context) {
		// This removes every cookie in the web store, not only those for url.
		com.tencent.smtt.sdk.CookieManager.getInstance().removeAllCookie();
		// The old map must be read before the saved string is reset below, or jishi and hangqing
		// would be lost.
		Map<String, String> oldmaps = getUserCookieMap(context);
		DataManager.getInstance().setUserCookie(context, "");

		String jishi = oldmaps.get("jishi");
		// The literal text "null" counts as absent, like null and "".
		if (jishi != null && !jishi.isEmpty() && !jishi.equals("null")) {
			setUserCookie(context, "jishi", jishi);
		}
		String hangqing = oldmaps.get("hangqing");
		if (hangqing != null && !hangqing.isEmpty() && !hangqing.equals("null")) {
			setUserCookie(context, "hangqing", hangqing);
		}

		syncCookie(url, context, getUserCookieMap(context));
	}
}
