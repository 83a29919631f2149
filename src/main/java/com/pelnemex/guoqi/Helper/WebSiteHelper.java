/*
 * Fetches a URL over HTTP GET on a new thread and hands the body to a Handler, so the caller gets
 * the text on the Handler's thread without blocking it.
 */
package com.pelnemex.guoqi.Helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebSiteHelper {

    /**
     * 后台线程GET请求地址，返回内容放到Message.obj发给handler；失败时obj为null
     */
    public static void GetXMLHtml(final Handler handler, final String url, Activity at) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String html = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Ten seconds each for connecting and for reading; running past either throws
                    // and leaves the result null.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        in.close();
                        // The body is buffered in full and decoded as UTF-8 whatever charset the
                        // server declares; a non-200 answer leaves it null.
                        html = out.toString("UTF-8");
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A message is sent on every path, so the handler must treat a null obj as
                // failure.
                Message msg = handler.obtainMessage();
                msg.obj = html;
                handler.sendMessage(msg);
            }
        }).start();
    }
}
