/*
 * Starts fetching a page from the constructor and hands the handler to WebSiteHelper. When the
 * page text arrives as the message object, the handler parses it with a model built by name. It
 * then passes the listener the result or an "Error" or "Empty" string.
 */
package com.pelnemex.guoqi.Service;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelnemex.guoqi.Helper.WebSiteHelper;

/**
 * 功能：爬取数据
 */
public class SMGetDataService {
    private String _mClassName = "";
    private SMGetDataListener _mListener;

    public SMGetDataService(String url, Activity at, String className) {
        _mClassName = className;
        WebSiteHelper.GetXMLHtml(handler, url, at);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when passed to
     * WebSiteHelper.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String htmlString = (String) msg.obj;
            //没的话随便给个东西
            if ((htmlString == null || htmlString.length() < 1)) {
                _mListener.onGetData("Error");
            } else {
                //动态加载模型，然后解析
                Object obj = SMGetDataFactory.getInstance(_mClassName).ParseXMLModel(htmlString);
                //如果为空，还是给默认值
                if (obj == null) {
                    _mListener.onGetData("Error");
                } else if (obj.toString().equals("[]")) {
                    _mListener.onGetData("Empty");
                } else {
                    _mListener.onGetData(obj);
                }
            }
        }
    };
    //自定义接口方法
    public void setOnSMTGetDataListener(SMGetDataListener listener) {
        _mListener = listener;
    }

}
