/*
 * Shows the web page named by the WebConfig passed in the intent, in a bridged WebView with
 * pull-to-refresh, a title bar and a top-right drop-down menu. onCreate parses the URL's query
 * string into _mParamMap. The "rid" value from it feeds progressGetState, which fetches the user's
 * room state and builds the menu, and also feeds the two toggle requests and the menu links. The
 * page calls native code through the named bridge handlers registered in setWebViewEvent.
 * _mIsRefresh is shared between the page-load callbacks and onRefresh, so a pull starts a reload
 * only when no load is running.
 */
package com.pelnemex.guoqi.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.hjhrq1991.library.tbs.BridgeHandler;
import com.hjhrq1991.library.tbs.BridgeWebViewClient;
import com.hjhrq1991.library.tbs.CallBackFunction;
import com.hjhrq1991.library.tbs.DefaultHandler;
import com.hjhrq1991.library.tbs.TbsBridgeWebView;
import com.jaeger.library.StatusBarUtil;
import com.pelnemex.guoqi.GQApplication;
import com.pelnemex.guoqi.Helper.UnitHelper;
import com.pelnemex.guoqi.Manager.CookieManager;
import com.pelnemex.guoqi.Manager.DataManager;
import com.pelnemex.guoqi.Model.PublicResultModel;
import com.pelnemex.guoqi.Model.WebConfig;
import com.pelnemex.guoqi.R;
import com.pelnemex.guoqi.Service.SMGetDataListener;
import com.pelnemex.guoqi.Service.SMGetDataService;
import com.pelnemex.toprightmenu.MenuItem;
import com.pelnemex.toprightmenu.TopRightMenu;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebMenuActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Read from the "webconfig" extra and dereferenced at once in onCreate, so the extra must be
	 * present.
	 */
	private WebConfig _mWC;
	private AQuery _mAQ;
	private TopRightMenu _mTopRightMenu;
	private SwipeRefreshLayout _mSwipeLayout;
	private TbsBridgeWebView _mBridge;
	private ProgressDialog _mPD;
	/**
	 * 1 when the room is bound for this user, 0 otherwise. It is set from the state response and
	 * flipped after a successful toggle, and it picks the type sent in the next BindRoom request.
	 */
	private int isBindRoom;
	/**
	 * Same rule as isBindRoom, for the SMS subscription and the BindRoomSMS request.
	 */
	private int isBindMsg;
	/**
	 * True from page start until page finish; onRefresh uses it to skip a second load, and
	 * onPageFinished uses it to stop the spinner.
	 */
	private boolean _mIsRefresh = false;
	/**
	 * Query parameters of the page URL, filled once in onCreate before progressGetState reads
	 * "rid".
	 */
	private HashMap<String, String> _mParamMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menuweb);
		GQApplication.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, getResources().getColor(R.color.appmain_bg_color));

		_mTopRightMenu = new TopRightMenu(this);
		_mAQ = new AQuery(this);
		_mWC = (WebConfig) getIntent().getSerializableExtra("webconfig");
		_mPD = UnitHelper.GetLoadingProgressDialog(this);
		_mAQ.id(R.id.txt_title).text(_mWC.getMWebTitle());
		// Returns RESULT_CANCELED, so a caller waiting for a result can tell a plain back from
		// LoginProcess, which returns RESULT_OK.
		_mAQ.id(R.id.btn_left).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		// "?" is escaped because split takes a regex. For "page.aspx?rid=12&flag" the map gets rid
		// to "12" and flag to "".
		String[] webUrlSplit = _mWC.getMWebURL().split("\\?");

		// 地址可能不带查询参数
		if (webUrlSplit.length > 1) {
			String[] webParamSplit = webUrlSplit[1].split("&");

			for (String s : webParamSplit) {
				// Only the first two pieces are kept: "a=b=c" stores a to "b".
				String[] key_value = s.split("=");

				if (key_value.length > 1) {
					_mParamMap.put(key_value[0], key_value[1]);
				} else {
					// A key with no "=" or with an empty value is stored as "".
					_mParamMap.put(key_value[0], "");
				}
			}
		}

		// Must run after the map is filled, since its request URL includes rid.
		progressGetState();

		findViewById(R.id.txt_more).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_mTopRightMenu.showAsDropDown(findViewById(R.id.txt_more), -225, 0);
			}
		});

		// 初始化webView
		initWebView();
	}

	@Override
	protected void onDestroy() {
		// Releases the WebView before the activity goes away.
		_mBridge.destroy();
		super.onDestroy();
	}

	/**
	 * Caching is off, so every load and refresh fetches the page again. Cookies are synced before
	 * the first loadUrl so that request carries the user's cookies.
	 */
	void initWebView() {
		_mBridge = findViewById(R.id.webView);
		_mBridge.setHorizontalScrollBarEnabled(false); // 水平不显示
		_mBridge.setVerticalScrollBarEnabled(false); // 垂直不显示
		_mBridge.setDefaultHandler(new DefaultHandler());
		_mBridge.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		_mSwipeLayout = findViewById(R.id.swipe_container);
		_mSwipeLayout.setOnRefreshListener(this);

		// 同步Cookie
		CookieManager.getInstance().syncCookie(_mWC.getMWebURL(), this,
				CookieManager.getInstance().getUserCookieMap(this));
		_mBridge.loadUrl(_mWC.getMWebURL());
		// Calls super in both overrides so the bridge client keeps its own page handling.
		_mBridge.setWebViewClient(new BridgeWebViewClient(_mBridge) {

			@Override
			public void onPageFinished(WebView webView, String s) {

				// Stops the spinner only if a load had started, then clears the flag so onRefresh
				// may reload again.
				if (_mIsRefresh) {
					_mSwipeLayout.setRefreshing(false);
					_mIsRefresh = false;
				}

				super.onPageFinished(webView, s);
			}

			@Override
			public void onPageStarted(WebView webView, String s, Bitmap bitmap) {

				// Any page start, including navigation inside the page, counts as a load in
				// progress.
				_mIsRefresh = true;

				super.onPageStarted(webView, s, bitmap);
			}
		});

		setWebViewEvent();
	}

	// 注册与网页端交互的事件
	public void setWebViewEvent() {

		// The page sends JSON with url, title and isneedlogin. A new WebMenuActivity opens either
		// the login page or the given url, with no result expected back.
		_mBridge.registerHandler("GotoUrl", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				Log.i("JSBridge", "handler = submitFromWeb, data from web = " + data);

				try {
					JSONObject jsonObj = new JSONObject(data);

					// optBoolean gives false for a missing key, so a page that omits isneedlogin
					// always opens its url directly.
					if (jsonObj.optBoolean("isneedlogin")&&!DataManager.getInstance().getIsLogin(WebMenuActivity.this)) {
						Intent itt = new Intent(WebMenuActivity.this, WebMenuActivity.class);
						WebConfig wc = new WebConfig();
						wc.setMWebURL("http://app.tradeapp.example/login.aspx");
						wc.setMWebTitle("\u767b\u5f55");
						wc.setMShowRightBtn(false);
						itt.putExtra("webconfig", wc);
						startActivity(itt);
					} else {
						Intent itt;
						if (jsonObj.optString("url").contains("http://app.tradeapp.example/room.aspx")) {
							itt = new Intent(WebMenuActivity.this, WebMenuActivity.class);
						} else {
							itt = new Intent(WebMenuActivity.this, WebMenuActivity.class);
						}
						WebConfig wc = new WebConfig();
						wc.setMWebURL(jsonObj.optString("url"));
						wc.setMWebTitle(jsonObj.optString("title"));
						wc.setMShowRightBtn(false);
						itt.putExtra("webconfig", wc);
						startActivity(itt);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// getString throws if "name" or "value" is missing; the exception is caught and logged,
		// and no cookie is stored.
		_mBridge.registerHandler("SetCookie", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				Log.i("JSBridge", "handler = submitFromWeb");

				try {
					JSONObject jsonObj = new JSONObject(data);
					CookieManager.getInstance().setUserCookie(WebMenuActivity.this, jsonObj.getString("name"),
							jsonObj.getString("value"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// finish with RESULT_OK sits outside the try, so the screen closes even when parsing
		// fails. If "IsPush" is missing, the login flags are already set when the exception is
		// thrown.
		_mBridge.registerHandler("LoginProcess", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				Log.i("JSBridge", "handler = submitFromWeb, data from web = " + data);

				try {
					JSONObject jsonObj = new JSONObject(data);
					DataManager.getInstance().setIsLogin(WebMenuActivity.this, true);
					DataManager.getInstance().setLoginStateisChange(true);
					DataManager.getInstance().setIsPush(WebMenuActivity.this, jsonObj.getBoolean("IsPush"));
					if (!jsonObj.getBoolean("IsPush")) {
						JPushInterface.stopPush(WebMenuActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// {"enable":false} turns off the pull gesture until the page sends true again.
		_mBridge.registerHandler("EnableSwiperefresh", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				try {
					JSONObject jsonObj = new JSONObject(data);
					_mSwipeLayout.setEnabled(jsonObj.getBoolean("enable"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Types 1 to 4 each name an external app: it is opened if installed, otherwise its
		// download address opens through ACTION_VIEW. Other types do nothing.
		_mBridge.registerHandler("GotoExchange", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				try {
					JSONObject jsonObj = new JSONObject(data);

					switch (jsonObj.getInt("type")) {
					case 1:
						if (UnitHelper.isAvailable(WebMenuActivity.this, "cn.holysky.android.app.xhsp")) {
							UnitHelper.openApp(WebMenuActivity.this, "cn.holysky.android.app.xhsp");
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://update.cnme.net.cn/download/real/trade/androidclient_XHSP.apk")));
						}
						break;
					case 2:
						if (UnitHelper.isAvailable(WebMenuActivity.this, "com.zscfappview.cjlh")) {
							UnitHelper.openApp(WebMenuActivity.this, "com.zscfappview.cjlh");
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.cjmex.cn/resource/file/20161103/ChangJiangJiaoYiBao.apk")));
						}
						break;
					case 3:
						if (UnitHelper.isAvailable(WebMenuActivity.this, "com.zscfappview.dayingtong")) {
							UnitHelper.openApp(WebMenuActivity.this, "com.zscfappview.dayingtong");
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=gnnt.MEBS.FrameWork120")));
						}
						break;
					case 4:
						if (UnitHelper.isAvailable(WebMenuActivity.this, "com.muchinfo.xbdz")) {
							UnitHelper.openApp(WebMenuActivity.this, "com.muchinfo.xbdz");
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.tradeapp.example/download/xbdz/XBDZ_az.apk")));
						}
						break;

					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// ACTION_DIAL only fills in the number in the dialer; the user still has to place the
		// call.
		_mBridge.registerHandler("Call", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				try {
					JSONObject jsonObj = new JSONObject(data);
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.fromParts("tel", jsonObj.getString("phone"), null));
					startActivity(intent);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onRefresh() {

		// Skipped while a load is running; the spinner is then stopped by that load's
		// onPageFinished. Cookies are re-synced before each reload.
		if (!_mIsRefresh) {
			// 同步Cookie
			CookieManager.getInstance().syncCookie(_mWC.getMWebURL(), this,
					CookieManager.getInstance().getUserCookieMap(this));
			_mBridge.loadUrl(_mWC.getMWebURL());
		}

	}

	/**
	 * Shows the loading dialog and asks the service for this user's state in room rid. The msg is
	 * a list of comma-separated flags, for example "1,0" means room bound and SMS not subscribed.
	 * The four menu items are then added in the order the click listener's positions expect. The
	 * dialog is dismissed on error or after the menu is built.
	 */
	private void progressGetState() {

		_mPD.show();

		SMGetDataService service = new SMGetDataService(
				"http://app.tradeapp.example/api/webappservice.asmx/GetUserRoomInfo?uid=" + DataManager.getInstance().getUserId(this) + "&rid=" + _mParamMap.get("rid"), this,
				PublicResultModel.class.getName());
		service.setOnSMTGetDataListener(new SMGetDataListener() {

			@Override
			public void onGetData(Object obj) {

				// On an error result only the dialog is dismissed, and the menu gets no items.
				if (obj == "Error") {
					_mPD.cancel();
				} else {
					PublicResultModel model = (PublicResultModel) obj;
					String[] res = model.getMsg().split(",");
					List<MenuItem> menuItems = new ArrayList<MenuItem>();
					try {

						// The boolean passed to MenuItem mirrors the flag stored in isBindRoom.
						if (res[0].equals("1")) {
							menuItems.add(new MenuItem(R.mipmap.setask, "\u8bbe\u4e3a\u987e\u95ee\u95f4", "\u53d6\u6d88\u987e\u95ee\u95f4", 1, R.mipmap.setask, true));
							isBindRoom = 1;
						} else {
							menuItems.add(new MenuItem(R.mipmap.setask, "\u8bbe\u4e3a\u987e\u95ee\u95f4", "\u53d6\u6d88\u987e\u95ee\u95f4", 1, R.mipmap.setask, false));
							isBindRoom = 0;
						}

						// The length check lets a msg of just "1" count as SMS not subscribed.
						if (res.length > 1 && res[1].equals("1")) {
							menuItems.add(new MenuItem(R.mipmap.bookinfor, "\u8ba2\u9605\u77ed\u4fe1", "\u53d6\u6d88\u8ba2\u9605", 1, R.mipmap.bookinfor,
									true));
							isBindMsg = 1;
						} else {
							menuItems.add(
									new MenuItem(R.mipmap.bookinfor, "\u8ba2\u9605\u77ed\u4fe1", "\u53d6\u6d88\u8ba2\u9605", 1, R.mipmap.bookinfor, false));
							isBindMsg = 0;
						}

					} catch (Exception e) {
						
					}

					menuItems.add(new MenuItem(R.mipmap.myquestion, "\u6211\u7684\u63d0\u95ee", "", 0, 0, false));
					menuItems.add(new MenuItem(R.mipmap.analystinfo, "\u5206\u6790\u5e08\u4ecb\u7ecd", "", 0, 0, false));

					// Height 560 and width 400.
					_mTopRightMenu.setHeight(560).setWidth(400)
							.showIcon(true) // 显示菜单图标
							.dimBackground(true) // 背景变暗
							.needAnimationStyle(true) // 显示动画
							.setAnimationStyle(R.style.TRM_ANIM_STYLE) // 动画效果
							.addMenuList(menuItems).setOnMenuItemClickListener(new TopRightMenu.OnMenuItemClickListener() {

								@Override
								public void onMenuItemClick(int position) {
									// Positions follow the add order: 0 and 1 toggle room binding
									// and SMS, 2 opens the questions page for the current rid, and
									// 3 opens the analyst page, both in WebActivity.
									if (position == 0) {
										progressSetRoomState(position);
									} else if (position == 1) {
										progressSetSmsState(position);
									} else if (position == 2) {
										Intent itt = new Intent(WebMenuActivity.this, WebActivity.class);
										WebConfig wc = new WebConfig();
										wc.setMWebURL("http://app.tradeapp.example/my_question.aspx?rid=" + _mParamMap.get("rid"));
										wc.setMWebTitle("\u6211\u7684\u63d0\u95ee");
										wc.setMShowRightBtn(false);
										itt.putExtra("webconfig", wc);
										startActivity(itt);
									} else if (position == 3) {
										_mBridge.reload();
										Intent itt = new Intent(WebMenuActivity.this, WebActivity.class);
										WebConfig wc = new WebConfig();
										wc.setMWebURL("http://app.tradeapp.example/fxsjs.aspx");
										wc.setMWebTitle("\u5206\u6790\u5e08\u4ecb\u7ecd");
										wc.setMShowRightBtn(false);
										itt.putExtra("webconfig", wc);
										startActivity(itt);
									}

								}
							});

					_mPD.cancel();
				}
			}
		});
	}

	/**
	 * Sends the opposite of the current state: isBindRoom 1 sends type=0, and 0 sends type=1. On
	 * result "true" the local state flips and the menu item at position switches its display. The
	 * server's msg is shown as a toast whether or not the call succeeded.
	 */
	private void progressSetRoomState(final int position) {

		_mPD.show();

		SMGetDataService service = new SMGetDataService(
				"http://app.tradeapp.example/api/webappservice.asmx/BindRoom?uid=" + DataManager.getInstance().getUserId(this)
						+ "&pwdkey=" + DataManager.getInstance().getUserToken(this) + "&type=" + (isBindRoom == 1?0:1)
						+ "&rid=" + _mParamMap.get("rid"),
				this, PublicResultModel.class.getName());
		service.setOnSMTGetDataListener(new SMGetDataListener() {

			@Override
			public void onGetData(Object obj) {

				if (obj == "Error") {
					_mPD.cancel();
				} else {
					PublicResultModel model = (PublicResultModel) obj;

					// State changes only on success, so after a failure the next tap sends the
					// same type again.
					if (model.getResult().equals("true")) {
						isBindRoom = (isBindRoom == 1)?0:1;
						_mTopRightMenu.MenuBtnClickSuccess(position);
					}

					_mPD.cancel();
					Toast.makeText(WebMenuActivity.this, model.getMsg(), Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Same flow as progressSetRoomState, driven by isBindMsg and the SMS endpoint.
	 */
	private void progressSetSmsState(final int position) {

		_mPD.show();

		SMGetDataService service = new SMGetDataService(
				"http://app.tradeapp.example/api/webappservice.asmx/BindRoomSMS?uid=" + DataManager.getInstance().getUserId(this)
						+ "&pwdkey=" + DataManager.getInstance().getUserToken(this) + "&type=" + (isBindMsg == 1?0:1)
						+ "&rid=" + _mParamMap.get("rid"),
				this, PublicResultModel.class.getName());
		service.setOnSMTGetDataListener(new SMGetDataListener() {

			@Override
			public void onGetData(Object obj) {

				if (obj == "Error") {
					_mPD.cancel();
				} else {
					PublicResultModel model = (PublicResultModel) obj;

					if (model.getResult().equals("true")) {
						isBindMsg = (isBindMsg == 1)?0:1;
						_mTopRightMenu.MenuBtnClickSuccess(position);
					}

					_mPD.cancel();
					Toast.makeText(WebMenuActivity.this, model.getMsg(), Toast.LENGTH_SHORT).show();
				}

			}
		});
	}
}
