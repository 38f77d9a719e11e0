/*
 * Robolectric tests call AppStoreLauncher.launchAppStore with different channels, installed store
 * packages and SDK flag values, then read the intent it started back from the shadow activity.
 * setUp binds both SDK singletons to a fresh activity before each test. The helpers control which
 * packages the shadow package manager reports as installed and which activities can take market
 * links.
 */
package com.zeus.core.impl.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ZeusSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppStoreLauncherTest {

    private Activity activity;
    private ShadowActivity shadowActivity;
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before any test uses it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
        packageManager = shadowOf(activity.getPackageManager());
        // Stores the activity in ZeusPlatform and, through it, as the ZeusSDK context.
        ZeusPlatform.getInstance().init(activity);
        // Both singletons outlive a single test, so the flag one test sets is reset here before
        // the next test runs.
        ZeusSDK.getInstance().setNeedPackage(false);
    }

    /**
     * A PackageInfo that holds only a package name is enough for the shadow package manager to
     * list that package as installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
    }

    /** A market app outside the store list that handles market:// links, with activities checked. */
    private void onlyOtherMarketHandlesLinks() {
        ComponentName market = new ComponentName("org.example.market", "org.example.market.Main");
        packageManager.addActivityIfNotPresent(market);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        packageManager.addIntentFilterForActivity(market, filter);
        // With activity checks on, starting an intent that no registered activity matches throws
        // instead of being recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @Test
    public void channelStoreOpensDetailsPage() {
        install("com.bbk.appstore");

        // With the vivo store installed and the last argument true, the details link gains
        // th_name=need_comment.
        AppStoreLauncher.launchAppStore("Star Farm", "com.starfarm.game.vivo", "vivo", true);

        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals("com.bbk.appstore", intent.getPackage());
        assertEquals("market://details?id=com.starfarm.game.vivo&th_name=need_comment", intent.getDataString());
    }

    @Test
    public void installedStoreIsProbedWhenPackageIsNeeded() {
        // With the flag on, the launcher opens the installed huawei store even though the channel
        // is vivo.
        ZeusSDK.getInstance().setNeedPackage(true);
        install("com.huawei.appmarket");

        AppStoreLauncher.launchAppStore("Demo", "com.game.demo.vivo", "vivo", true);

        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals("com.huawei.appmarket", intent.getPackage());
        // The .vivo suffix is swapped for .huawei, so com.game.demo.vivo becomes
        // com.game.demo.huawei, and no th_name is added despite the true argument.
        assertEquals("market://details?id=com.game.demo.huawei", intent.getDataString());
    }

    @Test
    public void storeSearchWhenNoStorePageOpens() {
        onlyOtherMarketHandlesLinks();

        AppStoreLauncher.launchAppStore("", "com.game.demo", "googleplay", false);
        // With an empty app name, no intent is started at all, not even a search.
        assertNull(shadowActivity.getNextStartedActivity());

        AppStoreLauncher.launchAppStore("Demo", "com.game.demo", "googleplay", false);
        Intent intent = shadowActivity.getNextStartedActivity();
        // The search intent names no package, so the market app registered above can take it.
        assertNull(intent.getPackage());
        assertEquals("market://search?q=Demo", intent.getDataString());
    }

    @Test
    public void failedSearchLogsItsOwnException() {
        install("com.huawei.appmarket");
        // No activity is registered, so every start throws, even though the huawei store counts as
        // installed.
        shadowOf(activity.getApplication()).checkActivities(true);

        AppStoreLauncher.launchAppStore("Demo", "nodots", "googleplay", false);

        assertNull(shadowActivity.getNextStartedActivity());
        String details = null;
        String search = null;
        // Each failure is logged at error level under this tag with its own prefix, and the text
        // after the prefix is kept.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.zeus.core.impl.a.i.a")) {
            if (item.type == Log.ERROR && item.msg.startsWith("[launch app store details exception] ")) {
                details = item.msg.substring("[launch app store details exception] ".length());
            } else if (item.type == Log.ERROR && item.msg.startsWith("[launch app store search exception] ")) {
                search = item.msg.substring("[launch app store search exception] ".length());
            }
        }
        // the details start failed on the package name, the search start for want of an activity
        assertNotNull(details);
        assertNotNull(search);
        // Different texts show that each attempt logged its own exception.
        assertNotEquals(details, search);
    }

    @Test
    public void channelBranches() {
        // oppo goes through the game's activity, preferring the installed heytap store
        install("com.heytap.market");
        AppStoreLauncher.launchAppStore("Demo", "com.game.demo.nearme.gamecenter", "oppo", false);
        ShadowActivity.IntentForResult oppo = shadowActivity.getNextStartedActivityForResult();
        // The oppo branch starts the activity for a result with this request code instead of
        // making a plain start.
        assertEquals(898989, oppo.requestCode);
        assertEquals("com.heytap.market", oppo.intent.getPackage());
        // The package name appears twice, as id and as caller, followed by atd=true.
        assertEquals("market://details?id=com.game.demo.nearme.gamecenter&caller=com.game.demo.nearme.gamecenter&atd=true",
                oppo.intent.getDataString());

        // samsung opens the store's main component with its web detail URL
        install("com.sec.android.app.samsungapps");
        AppStoreLauncher.launchAppStore("Demo", "com.game.demo.samsung", "samsung", false);
        Intent samsung = shadowActivity.getNextStartedActivity();
        // The intent names an explicit component in the samsung store package rather than only a
        // package.
        assertEquals(new ComponentName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main"),
                samsung.getComponent());
        assertEquals("http://www.samsungapps.com/appquery/appDetail.as?appId=com.game.demo.samsung",
                samsung.getDataString());

        // dushulang always uses its own scheme and store
        AppStoreLauncher.launchAppStore("Demo", "com.game.demo.chaos", "dushulang", false);
        Intent dushulang = shadowActivity.getNextStartedActivity();
        // This store was never installed in the test, yet the intent still targets it.
        assertEquals("cn.dream.android.appstore", dushulang.getPackage());
        assertEquals("readboy-market://details?id=com.game.demo.chaos", dushulang.getDataString());
    }
}
