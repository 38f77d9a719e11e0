/*
 * Opens an Android app store page for a game, choosing the store app and URI from a distribution
 * channel name. Two static tables drive it: one maps a channel name to a store app package, and
 * the other maps a channel or store name to the suffix the game's package name carries on that
 * channel. launchAppStore first tries the channel's own store, but only when the SDK's
 * isNeedPackage flag is false. It then looks for any installed store and rewrites the package name
 * to that store's channel variant, and last falls back to a store search by app name. Samsung and
 * dushulang channels override the choice at the end, and any exception leads to one more plain
 * search. isAppInstalled backs every store check by asking PackageManager.
 */
package com.zeus.core.impl.appstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.log.api.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用商店跳转
 */
public class AppStoreLauncher {

    /**
     * Tag passed to every LogUtils call in this class.
     */
    private static final String logTag = "com.zeus.core.impl.a.i.a";

    /**
     * Keys are the channel names passed as appStore; several channels of one vendor share a store
     * package, so "oppo", "oppofree" and "oppoapp" all open the same store.
     */
    private static Map<String, String> storePackages = new HashMap<>();//默认渠道的包名
    /**
     * Used two ways: get() on a store name gives the suffix to append, and containsValue() decides
     * whether a package name already ends in some channel's suffix. Several channels share
     * ".chaos", so values are not unique.
     */
    private static Map<String, String> channelPackageSuffixes = new HashMap<>();

    static {
        // Filled once when the class loads; both maps are only read afterwards.
        storePackages.put("oppo", "com.oppo.market");
        storePackages.put("opposerving", "com.oppo.market");
        storePackages.put("oppofree", "com.oppo.market");
        storePackages.put("oppoapp", "com.oppo.market");
        storePackages.put("huawei", "com.huawei.appmarket");
        storePackages.put("huaweiapp", "com.huawei.appmarket");
        storePackages.put("vivo", "com.bbk.appstore");
        storePackages.put("vivoserving", "com.bbk.appstore");
        storePackages.put("vivoapp", "com.bbk.appstore");
        storePackages.put("vivoonline", "com.bbk.appstore");
        storePackages.put("vivofree", "com.bbk.appstore");
        storePackages.put("xiaomi", "com.xiaomi.market");
        storePackages.put("mifree", "com.xiaomi.market");
        storePackages.put("miofficial", "com.xiaomi.market");
        storePackages.put("jinli", "com.gionee.aora.market");
        storePackages.put("jinlionline", "com.gionee.aora.market");
        storePackages.put("meizu", "com.meizu.mstore");
        storePackages.put("meizusingle", "com.meizu.mstore");
        storePackages.put("uc", "cn.ninegame.gamemanager");
        storePackages.put("ucsingle", "cn.ninegame.gamemanager");
        storePackages.put("ysdk", "com.tencent.android.qqdownloader");
        storePackages.put("lenovosingle", "com.lenovo.leos.appstore");
        storePackages.put("baidu", "com.baidu.appsearch");
        storePackages.put("baidusingle", "com.baidu.appsearch");
        storePackages.put("qihoo", "com.qihoo.appstore");
        storePackages.put("qihoosingle", "com.qihoo.appstore");
        storePackages.put("samsung", "com.sec.android.app.samsungapps");
        storePackages.put("samsungonline", "com.sec.android.app.samsungapps");
        storePackages.put("nubia", "cn.nubia.neostore");
        storePackages.put("nubiasingle", "cn.nubia.neostore");
        storePackages.put("meitu", "com.android.meitu.appstore");
        storePackages.put("letv", "com.letv.games");
        storePackages.put("dushulang", "cn.dream.android.appstore");
        storePackages.put("bubugao", "com.eebbk.bbkmiddlemarket");
        storePackages.put("taptap", "com.taptap");
        storePackages.put("chuizi", "com.smartisan.appstore");

        // Only the four brand names "oppo", "vivo", "huawei" and "xiaomi" are produced by the
        // normalizing step in the store scan, and all four have entries here, so a store found by
        // that path always gets a suffix.
        channelPackageSuffixes.put("oppo", ".nearme.gamecenter");
        channelPackageSuffixes.put("oppoapp", ".nearme.gamecenter");
		channelPackageSuffixes.put("opposerving", ".astore.nearme.gamecenter");
        channelPackageSuffixes.put("huawei", ".huawei");
        channelPackageSuffixes.put("huaweiapp", ".app.huawei");
        channelPackageSuffixes.put("vivo", ".vivo");
        channelPackageSuffixes.put("vivoonline", ".vivo");
        channelPackageSuffixes.put("vivoapp", ".app.vivo");
        channelPackageSuffixes.put("vivoserving", ".vivoad.vivo");
        channelPackageSuffixes.put("xiaomi", ".mi");
        channelPackageSuffixes.put("miofficial", ".mi");
        channelPackageSuffixes.put("jinli", ".jinli");
        channelPackageSuffixes.put("jinlionline", ".am");
        channelPackageSuffixes.put("uc", ".aligames");
        channelPackageSuffixes.put("ucsingle", ".uc");
        channelPackageSuffixes.put("baidu", ".baidu");
        channelPackageSuffixes.put("baidusingle", ".baidu");
        channelPackageSuffixes.put("m4399", ".m4399");
        channelPackageSuffixes.put("m4399single", ".m4399");
        channelPackageSuffixes.put("meizu", ".mz");
        channelPackageSuffixes.put("meizusingle", ".mz");
        channelPackageSuffixes.put("samsung", ".samsung");
        channelPackageSuffixes.put("samsungonline", ".samsung");
        channelPackageSuffixes.put("qihoosingle", ".qihoo");
        channelPackageSuffixes.put("qihoo", ".qihoo");
        channelPackageSuffixes.put("lenovosingle", ".lenovo");
        channelPackageSuffixes.put("nubiasingle", ".nubia");
        channelPackageSuffixes.put("nubia", ".nubia");
        channelPackageSuffixes.put("meitu", ".meitu");
        channelPackageSuffixes.put("yybfree", ".yybfree");
        channelPackageSuffixes.put("iqiyi", ".iqiyi");
        channelPackageSuffixes.put("m233", ".meta");

        channelPackageSuffixes.put("alipay", ".alipay");
        channelPackageSuffixes.put("chaos", ".chaos");
        channelPackageSuffixes.put("bubugao", ".chaos");
        channelPackageSuffixes.put("dushulang", ".chaos");
        channelPackageSuffixes.put("taptap", ".chaos");
        channelPackageSuffixes.put("oppofree", ".chaos");
        channelPackageSuffixes.put("vivofree", ".chaos");
        channelPackageSuffixes.put("mifree", ".chaos");
        channelPackageSuffixes.put("chuizi", ".chaos");

        channelPackageSuffixes.put("bilibili", ".bilibili");

        channelPackageSuffixes.put("ysdk", ".tencent");
    }

    /**
     * 跳转应用商店详情页，失败时跳转商店搜索
     * @param appName      搜索游戏
     * @param packageName  包名
     * @param appStore     商店标识
     * @param needDownload vivo 商店中为 true 时带 need_comment，否则带 self_update
     */
    public static void launchAppStore(String appName, String packageName, String appStore, boolean needDownload) {
        LogUtils.d(logTag, "[start launch app store] channel=" + appStore + ", packageName=" + packageName);

        // May be null; isAppInstalled then reports every store as missing, and the final
        // startActivity is skipped.
        Context context = ZeusSDK.getInstance().getContext();

        try {
            // Nothing is launched when either name is empty; only the start line above is logged.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(appName)) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = null;
            // When isNeedPackage is true this whole block is skipped, and the installed-store scan
            // below alone picks the store.
            if (!ZeusSDK.getInstance().isNeedPackage()) {
                String defaultPackageName = storePackages.get(appStore);
                if (!TextUtils.isEmpty(defaultPackageName)) {
                    // Store packages for the four big brands are targeted even when isAppInstalled
                    // misses them; for OPPO the store may be present under the "com.heytap.market"
                    // package instead.
                    if (isAppInstalled(context, defaultPackageName) || appStore.contains("oppo") || appStore.contains("vivo")
                            || appStore.contains("huawei") || appStore.contains("xiaomi")) {
                        if (defaultPackageName.equals("com.xiaomi.gamecenter")) {
                            uri = Uri.parse("migamecenter://details?pkgname=" + packageName);
                        } else if (appStore.contains("vivo")) {
                            // Only the vivo branch reads needDownload; other stores ignore it.
                            if (needDownload) {
                                uri = Uri.parse("market://details?id=" + packageName + "&th_name=need_comment");
                            } else {
                                uri = Uri.parse("market://details?id=" + packageName + "&th_name=self_update");
                            }
                        } else if (appStore.contains("bubugao")) {
                            uri = Uri.parse("market://details?id=" + packageName + "&caller=" + context.getPackageName());
                        } else if (appStore.contains("oppo")) {
                            // Picks whichever OPPO store package is installed and keeps the table
                            // value if neither is found.
                            if (isAppInstalled(context, "com.oppo.market")) {
                                defaultPackageName = "com.oppo.market";
                            } else if (isAppInstalled(context, "com.heytap.market")) {
                                defaultPackageName = "com.heytap.market";
                            }
                            Activity activity = ZeusPlatform.getInstance().getActivity();
                            if (activity != null) {
                                try {
                                    String marketUrl = "market://details?id=" + packageName + "&caller=" + packageName + "&atd=true";
                                    intent.setPackage(defaultPackageName);
                                    intent.setData(Uri.parse(marketUrl));
                                    // Started from the platform Activity with request code 898989,
                                    // then returns at once, so the flag, overrides and logging
                                    // below never apply to this path. If this throws, the error is
                                    // swallowed and a plain details URI is built instead.
                                    activity.startActivityForResult(intent, 898989);
                                    return;
                                } catch (Exception e) {
                                }
                            }
                            uri = Uri.parse("market://details?id=" + packageName);
                        } else {
                            uri = Uri.parse("market://details?id=" + packageName);
                        }
                        // Binds the intent to the channel's store even when the branch above only
                        // built a URI; the OPPO branch may have replaced the package by now.
                        intent.setPackage(defaultPackageName);
                    } else {
                        LogUtils.w(logTag, "[app store is not installed] " + defaultPackageName);
                    }
                }
            }


            // Reached when there is no store mapping for appStore, the store is neither installed
            // nor one of the four big brands, or isNeedPackage is true.
            if (uri == null) {
                // 查找已安装的商店
                String storeName = null;
                String storePackageName = null;
                // The four big brands are checked in fixed order, so a device with both OPPO and
                // vivo stores always resolves to "oppo".
                if (isAppInstalled(context, storePackages.get("oppo"))) {
                    storeName = "oppo";
                    storePackageName = storePackages.get("oppo");
                } else if (isAppInstalled(context, storePackages.get("vivo"))) {
                    storeName = "vivo";
                    storePackageName = storePackages.get("vivo");
                } else if (isAppInstalled(context, storePackages.get("huawei"))) {
                    storeName = "huawei";
                    storePackageName = storePackages.get("huawei");
                } else if (isAppInstalled(context, storePackages.get("xiaomi"))) {
                    storeName = "xiaomi";
                    storePackageName = storePackages.get("xiaomi");
                } else {
                    // HashMap iteration order is unspecified, so when several stores are installed
                    // the one picked here is not fixed.
                    for (Map.Entry<String, String> entry : storePackages.entrySet()) {
                        storeName = entry.getKey();
                        storePackageName = entry.getValue();
                        if (isAppInstalled(context, storePackageName)) {
                            // Collapses variants such as "vivoserving" to "vivo" so the suffix
                            // lookup uses the brand entry; other names are kept as they are, so
                            // "jinlionline" looks up ".am".
                            if (storeName.contains("oppo")) {
                                storeName = "oppo";
                            } else if (storeName.contains("vivo")) {
                                storeName = "vivo";
                            } else if (storeName.contains("huawei")) {
                                storeName = "huawei";
                            } else if (storeName.contains("xiaomi")) {
                                storeName = "xiaomi";
                            }
                            // An installed store whose name has no suffix entry, such as "letv",
                            // is passed over and the scan continues.
                            if (!TextUtils.isEmpty(channelPackageSuffixes.get(storeName))) {
                                break;
                            }
                        }
                        // Nothing is selected unless the loop stopped at such a store.
                        storeName = null;
                        storePackageName = null;
                    }
                }

                // Both stay null when no installed store qualified, leaving uri null for the
                // search fallback.
                if (!TextUtils.isEmpty(storeName) && !TextUtils.isEmpty(storePackageName)) {
                    String channelSuffix = channelPackageSuffixes.get(storeName);
                    if (!TextUtils.isEmpty(channelSuffix)) {
                        // A package name with no dot makes the suffix cut below throw, which lands
                        // in the search fallback in the catch block.
                        intent.setPackage(storePackageName);

                        // 如果当前传的包名是主包名(主包名 + 当前渠道的后缀)，则换成渠道包名
                        String suffix = packageName.substring(packageName.lastIndexOf("."));
                        String newPackageName = packageName;
                        // Only the last segment is checked and swapped. With store "oppo",
                        // "com.example.game.vivo" ends in ".vivo", a known suffix, so it becomes
                        // "com.example.game" + ".nearme.gamecenter". "com.example.game" ends in
                        // ".game", which is not a suffix, so it is kept.
                        // "com.example.game.app.vivo" becomes
                        // "com.example.game.app.nearme.gamecenter", keeping ".app".
                        if (channelPackageSuffixes.containsValue(suffix)) {
                            String mainPackageName = packageName.substring(0, packageName.lastIndexOf("."));
                            newPackageName = mainPackageName + channelSuffix;
                        }

                        LogUtils.d(logTag, "[newPackageName] " + newPackageName);

                        uri = Uri.parse("market://details?id=" + newPackageName);
                    }
                }
            }

            if (uri == null) {
                // Last resort: a store search by the encoded app name, still bound to any store
                // package set above.
                uri = Uri.parse("market://search?q=" + Uri.encode(appName));
            }

            // The SDK context need not be an Activity, and Android requires this flag to start an
            // activity from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Compared with equals, so only these two exact channel names get Samsung handling,
            // whatever was chosen above.
            if ("samsung".equals(appStore) || "samsungonline".equals(appStore)) {
                if (isAppInstalled(context, "com.sec.android.app.samsungapps")) {
                    // The fresh intent drops the action, the flag and the package set earlier;
                    // only the explicit component and the HTTP detail URL below remain.
                    intent = new Intent();
                    uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName);
                    intent.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
                } else {
                    intent.setData(uri);
                    LogUtils.w(logTag, "[app store is not installed] com.sec.android.app.samsungapps");
                }
            } else if ("dushulang".equals(appStore)) {
                // Replaces any URI chosen above with the reader store's own scheme and binds the
                // intent to that store.
                uri = Uri.parse("readboy-market://details?id=" + packageName);
                intent.setPackage("cn.dream.android.appstore");
            }
            // Every path that reaches here sets the data once, including the Samsung component
            // intent.
            intent.setData(uri);

            // After the Samsung override the package is null and the component is set; otherwise
            // the reverse is usually true.
            LogUtils.d(logTag, "[app store package name] " + intent.getPackage());
            LogUtils.d(logTag, "[getComponent] " + intent.getComponent());
            if (null != context) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Fallback search intent has no store package, so the system chooses any app handling
            // market URIs; if none exists the second failure is only logged.
            LogUtils.e(logTag, "[launch app store details exception] " + e.getMessage());
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://search?q=" + Uri.encode(appName)));
                if (null != context) {
                    context.startActivity(intent);
                }
            } catch (Exception e2) {
                LogUtils.e(logTag, "[launch app store search exception] " + e2.getMessage());
            }
        }
    }

    /**
     * 判断某个应用程序是否安装
     *
     * @param context     上下文
     * @param packageName 包名
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        // A null context or empty name counts as not installed, so callers need no checks of their
        // own.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }

        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Flags 0 asks for no extra package details; a missing package makes this throw
                // rather than return null.
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            }
        } catch (Exception e) {
        }

        // Any exception above leaves packageInfo null, so a lookup error reads as not installed.
        return packageInfo != null;
    }
}
