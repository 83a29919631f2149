/*
 * Asks the version service for the newest version code and offers a download when it is higher
 * than the installed one. The service object gets the endpoint, the context cast to Activity (so
 * the context must be one) and the model class name; its listener gets the parsed model, compares
 * Code with the installed versionCode and opens a dialog whose download button views the Msg
 * address.
 */
package com.pelnemex.guoqi.Manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelnemex.guoqi.Model.PublicResultModel;
import com.pelnemex.guoqi.Service.SMGetDataListener;
import com.pelnemex.guoqi.Service.SMGetDataService;

/**
 * 功能：检查更新
 * 描述：接口返回最新版本号(Code)和下载地址(Msg)，比当前版本新时提示下载
 */
public class UpdateManager {
	private Context _mContext;

	public UpdateManager(Context context) {
		_mContext = context;
	}

	public void checkUpdate() {
		SMGetDataService service = new SMGetDataService(
				"http://app.tradeapp.example/api/webappservice.asmx/GetAndroidVersion", (Activity) _mContext,
				PublicResultModel.class.getName());
		service.setOnSMTGetDataListener(new SMGetDataListener() {

			@Override
			public void onGetData(Object obj) {
				if (obj instanceof PublicResultModel) {
					PublicResultModel model = (PublicResultModel) obj;
					try {
						// Code "2" against versionCode 1 shows the dialog; an equal code, or a
						// non-number caught below, shows nothing.
						if (Integer.parseInt(model.getCode()) > getVersionCode()) {
							showUpdateDialog(model.getMsg());
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private int getVersionCode() {
		try {
			return _mContext.getPackageManager().getPackageInfo(_mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package reads as version 0, so any positive Code prompts.
			return 0;
		}
	}

	private void showUpdateDialog(final String downloadUrl) {
		new AlertDialog.Builder(_mContext)
				.setTitle("发现新版本")
				.setMessage("有新版本可以下载，是否现在更新？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
