/*
 * Callback that receives the parsed result, or an "Error" or "Empty" string.
 */
package com.pelnemex.guoqi.Service;

/**
 * 功能：用于自定义接口
 * 描述：自定义返回接口
 */
public interface SMGetDataListener {
    void onGetData(Object obj);
}
