/*
 * Robolectric tests for the settings screen, the update check, the about screen and JPush
 * notifications, each run against the static backend. Settings flows start from
 * open(Setting.class, …) or from the home screen built by home(). Update tests change the version
 * the backend announces through serveVersion and restore the previous file in a finally block, so
 * later tests see the original version. Push tests send JPush broadcasts built by push and read
 * the home badge through badge.
 */
package com.oblalin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.oblalin.center.Setting;
import com.oblalin.center.UpdateActivity;
import com.oblalin.home.HomeActivity;
import com.smartown.oblalin.R;

import io.rong.imkit.RongIM;
import io.rong.imkit.RongIM.ConnectionStatusListener.ConnectionStatus;

import oblalin.server.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, update, about and pushes (J42-J46). */
public class SettingsTest extends AppTestCase {

    /** J42: 我 → 设置 → 消息通知 off is kept, and closing home then disconnects the chat. */
    @Test
    public void turnOffNotifications() throws Exception {
        login("13800000001");
        ActivityController<HomeActivity> home = home();
        List<ConnectionStatus> states = new ArrayList<>();
        // The listener collects every connection state RongIM reports, so the test can check
        // exactly which changes happened.
        RongIM.getInstance().setConnectionStatusListener(states::add);
        home.get().findViewById(R.id.me_setting).performClick();
        ContainerActivity setting = next(home.get(), ContainerActivity.class);
        assertEquals("设置", setting.getTitle());
        assertTrue(((CheckBox) setting.findViewById(R.id.setting_message_state)).isChecked());
        // Tapping the row toggles the checkbox from on to off.
        setting.findViewById(R.id.setting_message).performClick();
        // A freshly opened 设置 screen shows the box unchecked, so the choice was stored and not
        // only drawn.
        assertFalse(((CheckBox) open(Setting.class, "设置").findViewById(R.id.setting_message_state)).isChecked());
        home.pause().stop().destroy();
        settle();
        // Destroying home must report exactly one state, DISCONNECTED.
        assertEquals(Arrays.asList(ConnectionStatus.DISCONNECTED), states);
    }

    /** J43: 设置 → 分享 offers the app's download link through the chooser. */
    @Test
    public void shareApp() throws Exception {
        ContainerActivity setting = open(Setting.class, "设置");
        setting.findViewById(R.id.setting_share).performClick();
        Intent chooser = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享逗芽给好友", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The link is the host from the oblalin.host system property followed by file/Oblalin.apk.
        assertEquals(System.getProperty("oblalin.host") + "file/Oblalin.apk", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J44: 设置 → 检查更新 finds a newer version and downloads it; the stand-in's file then fails the package check. */
    @Test
    public void updateApp() throws Exception {
        // The previous code.json is kept and put back in finally, so a failing assertion cannot
        // leave version 2 announced for later tests.
        byte[] current = serveVersion(2);
        try {
            ContainerActivity setting = open(Setting.class, "设置");
            setting.findViewById(R.id.setting_update).performClick();
            UpdateActivity update = next(setting, UpdateActivity.class);
            TextView button = (TextView) update.findViewById(R.id.update_button);
            await(() -> "立即更新".equals(button.getText().toString()));
            assertTrue(texts(update.getWindow().getDecorView()).containsAll(Arrays.asList("1.0", "2.0", "发现新版本!增加新功能，建议更新！")));
            button.performClick();
            // The downloaded bytes do not pass the app's package check, so the test waits for that
            // toast after the download-complete one.
            await(() -> "安装包校验失败，请重新下载".equals(toast()));
            assertTrue(ShadowToast.showedToast("下载完成！正在跳转到安装程序！"));
            // No installer is started after the check fails.
            assertNull(shadowOf(update).getNextStartedActivity());
        } finally {
            backend.files.put("file/code.json", current);
        }
    }

    /** J44: the check at start opens the update screen only for a newer version; otherwise it says there is none. */
    @Test
    public void updateOnlyWhenNewer() throws Exception {
        login("13800000001");
        // With the current version announced, starting home starts nothing.
        assertNull(shadowOf(home().get()).getNextStartedActivity());
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        TextView button = (TextView) update.findViewById(R.id.update_button);
        await(() -> "已是最新版本，不用更新".equals(button.getText().toString()));
        // With no newer version the button cannot be tapped.
        assertFalse(button.isClickable());
        byte[] current = serveVersion(2);
        try {
            HomeActivity home = home().get();
            // The check runs after home starts, so the test waits until an activity has been
            // started and only then takes it.
            await(() -> shadowOf(home).peekNextStartedActivity() != null);
            assertEquals(UpdateActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        } finally {
            backend.files.put("file/code.json", current);
        }
    }

    /** J45: 设置 → 关于 shows the app's name and version. */
    @Test
    public void about() throws Exception {
        ContainerActivity setting = open(Setting.class, "设置");
        setting.findViewById(R.id.setting_about).performClick();
        ContainerActivity about = next(setting, ContainerActivity.class);
        settle();
        assertEquals("关于", about.getTitle());
        assertEquals(Arrays.asList("逗芽", "版本 1.0"), texts(about.findViewById(R.id.container_content)));
    }

    /** J46: a push about a comment marks 我 and 个人中心; opening it lists the comment in 我的评论 and clears the marks. */
    @Test
    public void pushOpensMyComments() throws Exception {
        JSONObject me = AccountTest.newUser("123456");
        JSONObject comment = new JSONObject(true);
        // The comment is on the bubble with id 0, written by the seed user 13800000002 in reply to
        // the new user.
        comment.put("maopao", "0");
        comment.put("account", backend.first("mobileuser", "account", "13800000002").getString("id"));
        comment.put("text", "说得好");
        comment.put("replytoaccount", me.getString("id"));
        comment.put("launchtime", Backend.now());
        backend.insert("leavemessage", comment);
        login(me.getString("account"));
        ActivityController<HomeActivity> home = home();
        // A type 0 push counts once on the home badge and marks the centre.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 0);
        settle();
        assertEquals("1", badge(home.get()));
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.me_center_notification).getVisibility());
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, 0);
        // The opened push starts its screen from the application context, not from home.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ContainerActivity comments = Robolectric.buildActivity(ContainerActivity.class, opened).setup().get();
        assertEquals("我的评论", comments.getTitle());
        ListView list = ((PullToRefreshListView) comments.findViewById(R.id.user_comment_list)).getRefreshableView();
        // Header and footer views are subtracted so the count is the data rows only; exactly one
        // comment must be listed.
        await(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        // Position 1 is read because the adapter places a header view ahead of the first data row;
        // the first three texts are the writer, the source and the text.
        assertEquals(Arrays.asList("小红", "冒泡", "说得好"), texts(list.getAdapter().getView(1, null, list)).subList(0, 3));
        home.pause().resume();
        // After resume, home hides the badge because the comments were seen.
        assertEquals(View.GONE, home.get().findViewById(R.id.home_notification_count).getVisibility());
    }

    /** J46: pushes of type 0 and 1 count on the home badge, 1 to 9 and then "N"; a push of another type counts nothing. */
    @Test
    public void pushCounts() throws Exception {
        login(AccountTest.newUser("123456").getString("account"));
        HomeActivity home = home().get();
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 0);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 1);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 2);
        settle();
        // Types 0 and 1 count and type 2 does not, so three pushes give 2.
        assertEquals("2", badge(home));
        for (int i = 0; i < 7; i++) {
            // i % 2 sends types 0, 1, 0, 1, 0, 1, 0, so seven more pushes take the count from 2 to
            // 9.
            push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, i % 2);
        }
        settle();
        assertEquals("9", badge(home));
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 1);
        settle();
        // The tenth counted push no longer fits one digit and shows as N.
        assertEquals("N", badge(home));
        SharedPreferences counters = context().getSharedPreferences("preferences_notification", 0);
        // Type 0 pushes total 1 + 4 = 5 and type 1 pushes 1 + 3 + 1 = 5, so the two stored
        // counters read 5 and 5.
        assertEquals("5 5", counters.getInt("maopao", 0) + " " + counters.getInt("dou", 0));
    }

    /** Home, logged in, on its 我 tab. */
    private ActivityController<HomeActivity> home() throws Exception {
        // settle after setup lets the home screen's start-up work finish before the tab is
        // switched.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        ((TabHost) home.get().findViewById(R.id.home_tab)).setCurrentTab(3);
        settle();
        return home;
    }

    /** Makes the backend announce this version code, and answers what it announced before. */
    private static byte[] serveVersion(int code) throws Exception {
        // files.put answers the bytes it replaced, which the callers restore afterwards; the
        // version name is the code followed by .0, for example 2 gives 2.0.
        return backend.files.put("file/code.json", ("{\"verCode\": " + code + ", \"verName\": \"" + code
                + ".0\", \"message\": \"新功能\", \"grade\": 1}").getBytes("UTF-8"));
    }

    /** A JPush broadcast as the push SDK sends it, with extras of this type. */
    private void push(String action, int type) {
        Intent intent = new Intent(action);
        // The extras are a JSON string with one field, type.
        intent.putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":" + type + "}");
        context().sendBroadcast(intent);
    }

    private static String badge(HomeActivity home) {
        TextView badge = (TextView) home.findViewById(R.id.home_notification_count);
        // A hidden badge reads as "", so a count is only returned while it is shown.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }
}
