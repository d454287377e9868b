/*
 * Robolectric tests start MainActivity, feed built notifications to YibiNotificationService, and
 * read back the JSON item that the bridge plugin dispatched into the page's WebView. Each post
 * first seeds a marker script, so an unchanged last script means that no item was pushed. The
 * tests pin the parsing rules: amount formats and bounds, payment detection by package or keyword,
 * big text over text, merchant, category precedence and source.
 */
package com.brimefen.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedgerAppTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void startApp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The WebView is the only child of the content view, because BridgeActivity sets it as the
        // content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Posts a notification to the service; gives the item that reached the page, or null. */
    private JSONObject post(String pkg, String title, String text, String bigText) throws Exception {
        // Seeds the last evaluated script with a marker; if the service pushes nothing, the marker
        // is still there afterwards and post returns null.
        webView.evaluateJavascript("none", null);
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        n.extras.putCharSequence(Notification.EXTRA_BIG_TEXT, bigText);
        // The last constructor argument, 7, is the post time, which the tests expect back as
        // "time" and as the id's suffix.
        Robolectric.setupService(YibiNotificationService.class).onNotificationPosted(
            new StatusBarNotification(pkg, pkg, 1, null, 1000, 1, 0, n, Process.myUserHandle(), 7L));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The script has the form window.dispatchEvent(new CustomEvent("…", {detail: {"…":…}}));
        // the cut starts at the first {" (the item, since {detail has no quote) and drops the
        // trailing "}))".
        return js.equals("none") ? null : new JSONObject(js.substring(js.indexOf("{\""), js.length() - 3));
    }

    private JSONObject pay(String text) throws Exception {
        // The payment phrase in front makes a package that is not a payment app still count as a
        // payment, so each test can focus on one field.
        return post("com.example.shop", "", "付款成功 " + text, null);
    }

    @Test
    public void startsThePageWithThePluginLoaded() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Ledger", activity.getTitle().toString());
        assertEquals("Ledger", activity.getString(R.string.app_name));
        // An empty item still reaches the page only if load ran, since pushEvent drops events
        // while no instance is set.
        NotificationBridgePlugin.pushEvent(new JSObject());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"paymentNotification\""));
    }

    @Test
    public void paymentNotificationReachesThePage() throws Exception {
        // A chat message from a package that is not a payment app yields no item at all.
        assertNull(post("com.example.chat", "Alice", "See you at 7", null));
        JSONObject item = post("com.tencent.mm", "微信支付", "星巴克咖啡消费35.00元", null);
        assertEquals("com.tencent.mm", item.getString("package"));
        assertEquals("微信", item.getString("source"));
        assertEquals(35.0, item.getDouble("value"), 0);
        assertEquals("星巴克咖啡", item.getString("merchant"));
        assertEquals("餐饮", item.getString("category"));
        assertEquals("微信支付", item.getString("title"));
        assertEquals("星巴克咖啡消费35.00元", item.getString("text"));
        assertEquals(7L, item.getLong("time"));
        // The id is "n-", a possibly negative number, then "-" and the post time 7.
        assertTrue(item.getString("id").matches("n--?\\d+-7"));
    }

    @Test
    public void amountFormsAndRange() throws Exception {
        assertEquals(1234.5, pay("¥1,234.50").getDouble("value"), 0);
        assertEquals(8.0, pay("￥8").getDouble("value"), 0);
        assertEquals(66.6, pay("人民币 66.6").getDouble("value"), 0);
        assertEquals(12.5, pay("12.50元").getDouble("value"), 0);
        // A whole amount followed by 元 is rejected, while ￥8 is accepted, so the 元 form needs
        // decimals.
        assertNull(pay("12元"));
        assertNull(pay("¥0.00"));
        // 1,000,000 is the inclusive upper bound; one cent more and zero are both rejected.
        assertEquals(1_000_000, pay("¥1,000,000").getDouble("value"), 0);
        assertNull(pay("¥1,000,000.01"));
    }

    @Test
    public void paymentByPackagePrefixOrKeyword() throws Exception {
        // The same balance text counts for a bank-prefixed package, but another package needs a
        // payment keyword such as 扣款.
        assertEquals(10.0, post("com.icbc.mobile", "", "余额 ¥10.00", null).getDouble("value"), 0);
        assertNull(post("com.example.shop", "", "余额 ¥10.00", null));
        assertEquals(10.0, post("com.example.shop", "", "扣款 ¥10.00", null).getDouble("value"), 0);
    }

    @Test
    public void bigTextOverText() throws Exception {
        // The big text wins over the text for both the amount and the reported text.
        JSONObject item = post("com.tencent.mm", "", "¥1.00", "已支付 ¥2.00");
        assertEquals(2.0, item.getDouble("value"), 0);
        assertEquals("已支付 ¥2.00", item.getString("text"));
    }

    @Test
    public void merchant() throws Exception {
        // The title is trimmed; the generic title 交易提醒 falls back to the word before 付款, the title
        // 通知 gives the default 支付通知, and a 26-letter title is cut to 20 characters.
        assertEquals("瑞幸", post("com.tencent.mm", " 瑞幸 ", "¥9.90", null).getString("merchant"));
        assertEquals("全家", post("com.tencent.mm", "交易提醒", "全家 付款 ¥9.90", null).getString("merchant"));
        assertEquals("支付通知", post("com.tencent.mm", "通知", "¥9.90", null).getString("merchant"));
        assertEquals("ABCDEFGHIJKLMNOPQRST",
            post("com.tencent.mm", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "¥9.90", null).getString("merchant"));
    }

    @Test
    public void categoryPrecedence() throws Exception {
        // Each text holds two keywords, and the category earlier in the order 餐饮, 交通, 购物, 娱乐, 居住
        // wins regardless of position; for example, 超市 地铁 gives 交通, and no keyword gives 其他.
        String[][] cases = {{"地铁 咖啡", "餐饮"}, {"超市 地铁", "交通"}, {"电影 超市", "购物"},
            {"房租 电影", "娱乐"}, {"物业", "居住"}, {"", "其他"}};
        for (String[] c : cases) assertEquals(c[1], pay("¥5.00 " + c[0]).getString("category"));
    }

    @Test
    public void source() throws Exception {
        // The source comes from the package or a keyword in the text, and defaults to 银行卡.
        assertEquals("支付宝", post("com.eg.android.AlipayGphone", "", "¥5.00", null).getString("source"));
        assertEquals("微信", pay("微信 ¥5.00").getString("source"));
        assertEquals("支付宝", pay("支付宝 ¥5.00").getString("source"));
        assertEquals("银行卡", pay("¥5.00").getString("source"));
    }
}
