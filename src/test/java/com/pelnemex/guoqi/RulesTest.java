/*
 * Pins down how stored cookie strings are parsed, rewritten, synced and cleared, and how the
 * result XML model fills missing fields.
 */
package com.pelnemex.guoqi;

import android.content.Context;

import com.pelnemex.guoqi.Manager.CookieManager;
import com.pelnemex.guoqi.Manager.DataManager;
import com.pelnemex.guoqi.Model.PublicResultModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The rules the jobs rest on: the stored cookie string, and the web service's XML. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cookieStringParsing() {
        // With nothing stored the map is empty.
        assertEquals("{}", CookieManager.getInstance().getUserCookieMap(context).toString());
        DataManager.getInstance().setUserCookie(context, "a=1; b ;=;c=3;");
        // Pieces split on ';' and trimmed: "b " gives b with an empty value, "=" with no name and
        // the empty tail are dropped, and order is kept.
        assertEquals("{a=1, b=, c=3}", CookieManager.getInstance().getUserCookieMap(context).toString());
        CookieManager.getInstance().setUserCookie(context, "b", "2");
        // Setting an existing name replaces its value in place.
        assertEquals("{a=1, b=2, c=3}", CookieManager.getInstance().getUserCookieMap(context).toString());
        // a value may hold "=", as base64 padding does
        CookieManager.getInstance().setUserCookie(context, "t", "YWI=");
        // Only the first '=' splits name from value.
        assertEquals("YWI=", CookieManager.getInstance().getUserCookieMap(context).get("t"));
        // Syncing writes the map into the web view's cookie store for that URL, and reading it
        // back keeps the padded value.
        CookieManager.getInstance().syncCookie("http://app.vendor.example/a.aspx", context, CookieManager.getInstance().getUserCookieMap(context));
        assertEquals("YWI=", CookieManager.getInstance().getCookieMap(context, "http://app.vendor.example/a.aspx").get("t"));
    }

    @Test
    public void clearCookieKeepsOnlyRealJishiAndHangqing() {
        DataManager.getInstance().setUserCookie(context, "uid=5;jishi=null;hangqing=9;");
        CookieManager.getInstance().clearCookie("http://app.carshop.example/my.aspx", context);
        // uid is dropped and so is jishi, whose value is the text null; only hangqing survives,
        // both in the saved string and in the web view's store.
        assertEquals("hangqing=9;", DataManager.getInstance().getUserCookie(context));
        assertEquals("hangqing=9", com.tencent.smtt.sdk.CookieManager.getInstance().getCookie("http://app.carshop.example/my.aspx"));
    }

    @Test
    public void missingTagsGiveEmptyText() {
        PublicResultModel model = new PublicResultModel().ParseXMLModel("<R><Code>3</Code><Msg>0,1</Msg></R>");
        assertEquals("3", model.getCode());
        assertEquals("0,1", model.getMsg());
        // Tags absent from the XML read as empty strings.
        assertEquals("", model.getResult());
        assertEquals("", model.getUserId());
    }
}
