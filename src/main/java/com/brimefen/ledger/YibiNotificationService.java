/*
 * Listens to every posted system notification and turns the ones that look like payments into
 * ledger events for the front end. onNotificationPosted reads the title and body from the
 * notification extras and filters them through isPayment. It takes the first amount matched by
 * AMOUNT and fills a JSObject using sourceName, guessMerchant and guessCategory before handing it
 * to NotificationBridgePlugin.pushEvent. The helpers are stateless static methods that share only
 * constant tables, so each notification is handled on its own.
 */
package com.brimefen.ledger;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.getcapacitor.JSObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 抓取「微信支付 / 支付宝支付 / 银行 App 推送」的系统通知，尽量解析出金额、商户。
 * 解析结果通过 NotificationBridgePlugin.pushEvent 交给前端。
 */
public class YibiNotificationService extends NotificationListenerService {

    // 支付通知里的金额：¥12.50 / 人民币12.50 / 12.50元
    private static final Pattern AMOUNT = Pattern.compile(
        "(?:¥|￥|人民币)\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)|([0-9][0-9,]*\\.[0-9]{2})\\s*元"
    );

    // 触发条件关键词（避免把普通通知全吃）
    private static final String[] PAY_KEYWORDS = {
        "支付成功", "付款成功", "消费", "扣款", "已支付", "转账", "收款", "支出"
    };

    // 常见支付包名
    private static final String[] KNOWN_PACKAGES = {
        "com.tencent.mm",          // 微信
        "com.eg.android.AlipayGphone", // 支付宝
        "com.icbc",                // 工商银行
        "cmb.pb",                  // 招商银行
        "com.chinamworld.main",    // 建设银行
        "com.android.bankabc"      // 农行
    };

    /**
     * Returns early wherever no event can result: no extras, empty text, not a payment, no amount,
     * or an amount out of range; any exception drops the notification silently.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            if (sbn == null || sbn.getNotification() == null) return;
            Notification n = sbn.getNotification();
            Bundle extras = n.extras;
            if (extras == null) return;

            String title = text(extras.getCharSequence(Notification.EXTRA_TITLE));
            String bigText = text(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            String text = text(extras.getCharSequence(Notification.EXTRA_TEXT));
            // Expanded text is preferred over the short line, so longer bank messages are parsed
            // in full.
            String content = !TextUtils.isEmpty(bigText) ? bigText : text;
            String full = (title + " " + content).trim();
            if (TextUtils.isEmpty(full)) return;

            String pkg = sbn.getPackageName();
            // Passes on a known package prefix or on a payment keyword in the combined text, so
            // unlisted apps still count when their text says e.g. 支付成功.
            if (!isPayment(pkg, full)) return;

            Matcher m = AMOUNT.matcher(full);
            if (!m.find()) return;
            // Group 1 is the currency-prefixed form and group 2 the 元-suffixed form. Example:
            // "¥1,234.50" gives group 1 "1,234.50", which becomes 1234.5 once the commas are
            // removed.
            String raw = m.group(1) != null ? m.group(1) : m.group(2);
            if (raw == null) return;
            double value = Double.parseDouble(raw.replace(",", ""));
            // Zero, negative and above-one-million amounts are treated as misparses and dropped.
            if (value <= 0 || value > 1_000_000) return;

            JSObject item = new JSObject();
            // Joins the hash of the notification key with its post time, so an update posted at a
            // new time gets a new id.
            item.put("id", "n-" + sbn.getKey().hashCode() + "-" + sbn.getPostTime());
            item.put("package", pkg);
            item.put("source", sourceName(pkg, full));
            item.put("title", title);
            item.put("text", content);
            item.put("value", value);
            item.put("merchant", guessMerchant(title, content));
            item.put("category", guessCategory(full));
            item.put("time", sbn.getPostTime());

            NotificationBridgePlugin.pushEvent(item);
        } catch (Exception ignored) {
            // 静默，原始通知本身已经由系统展示
        }
    }

    private static String text(CharSequence cs) {
        return cs == null ? "" : cs.toString();
    }

    private static boolean isPayment(String pkg, String content) {
        for (String p : KNOWN_PACKAGES) {
            // Uses startsWith, so any package beginning with a listed prefix matches.
            if (pkg.startsWith(p)) return true;
        }
        for (String k : PAY_KEYWORDS) {
            if (content.contains(k)) return true;
        }
        return false;
    }

    /**
     * Package is checked before text; if neither 微信 nor 支付宝 is found anywhere, the source defaults
     * to 银行卡.
     */
    private static String sourceName(String pkg, String content) {
        if (pkg.contains("tencent.mm")) return "微信";
        if (pkg.toLowerCase().contains("alipay")) return "支付宝";
        if (content.contains("微信")) return "微信";
        if (content.contains("支付宝")) return "支付宝";
        return "银行卡";
    }

    private static String guessMerchant(String title, String text) {
        String[] junk = { "微信支付", "支付宝", "支付成功", "付款成功", "交易提醒", "消费提醒", "通知" };
        String t = title.trim();
        // Only an exact match with a generic label discards the title; a title that merely
        // contains one is kept.
        for (String j : junk) if (t.equals(j)) { t = ""; break; }
        if (t.isEmpty()) {
            // 试着从中文句子里抓 "商户X" 模式：消费一般紧跟商户名
            Matcher m = Pattern.compile("[\\u4e00-\\u9fa5A-Za-z0-9]{2,20}(?=\\s*(?:消费|支付|付款|扣款|收款))").matcher(text);
            if (m.find()) t = m.group();
        }
        if (t.isEmpty()) t = "支付通知";
        return t.length() > 20 ? t.substring(0, 20) : t;
    }

    /**
     * Rules are checked in order and the first hit wins, so text with both 餐 and 超市 becomes 餐饮.
     */
    private static String guessCategory(String content) {
        if (content.contains("外卖") || content.contains("餐") || content.contains("咖啡") || content.contains("奶茶") || content.contains("食")) return "餐饮";
        if (content.contains("地铁") || content.contains("公交") || content.contains("打车") || content.contains("滴滴") || content.contains("加油") || content.contains("铁路")) return "交通";
        if (content.contains("超市") || content.contains("商店") || content.contains("购物") || content.contains("商城")) return "购物";
        if (content.contains("电影") || content.contains("游戏") || content.contains("会员") || content.contains("音乐")) return "娱乐";
        if (content.contains("房租") || content.contains("电费") || content.contains("水费") || content.contains("物业")) return "居住";
        return "其他";
    }
}
