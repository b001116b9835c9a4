package com.oblalin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import com.oblalin.home.HomeActivity;
import com.oblalin.user.UpdatePassWord;
import com.oblalin.user.UserLogin;
import com.oblalin.user.UserLogon;
import com.oblalin.user.UserLogonFirst;
import com.oblalin.user.UserModel;
import com.smartown.oblalin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account and session: start, log in, visitor, register, forgotten and changed password, log out (J1-J7). */
public class AccountTest extends AppTestCase {

    /** J1: a logged-in start on the last login's device refreshes the profile from the server and opens home. */
    @Test
    public void startLoggedInReachesHome() throws Exception {
        JSONObject me = newUser("123456");
        me.put("mac", WifiUtils.getIMEI(context()));
        login(me.getString("account"));
        me.put("username", "改过的名");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started(start())).setup().get();
        settle();
        ((TabHost) home.findViewById(R.id.home_tab)).setCurrentTab(3);
        settle();
        assertFalse(Values.isConsumerType);
        assertTrue(texts(home.findViewById(R.id.home_content)).contains("改过的名"));
    }

    /** J1: a start on a device that is not the last login's opens the login screen; offline, home opens unchecked. */
    @Test
    public void startOnOtherDeviceAsksLogin() throws Exception {
        JSONObject me = newUser("123456");
        me.put("mac", "another-phone");
        login(me.getString("account"));
        Activity welcome = start();
        assertScreen(started(welcome), UserLogin.class, "登录");
        assertTrue(welcome.isFinishing());
        ConnectivityManager net = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        assertEquals(HomeActivity.class.getName(), shadowOf(start()).getNextStartedActivity().getComponent().getClassName());
    }

    /** J2: 登录 with account and password logs in, records the device and opens home. */
    @Test
    public void logIn() throws Exception {
        JSONObject me = newUser("123456");
        ContainerActivity screen = open(UserLogin.class, "登录");
        enter(screen, me.getString("account"), "123456");
        await(screen::isFinishing);
        assertEquals("登录成功", toast());
        assertEquals(HomeActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(context().getSharedPreferences("preferences_login", 0).getBoolean("login", false));
        assertEquals(WifiUtils.getIMEI(context()), me.getString("mac"));
    }

    /** J2: a login needs an 11-digit account and a password; the server's refusal of a wrong one clears it. */
    @Test
    public void loginChecks() throws Exception {
        JSONObject me = newUser("123456");
        ContainerActivity screen = open(UserLogin.class, "登录");
        enter(screen, me.getString("account").substring(1), "123456");
        assertEquals("账号格式不正确，请输入11位手机号", toast());
        enter(screen, me.getString("account"), "");
        assertEquals("请输入密码", toast());
        enter(screen, me.getString("account"), "654321");
        await(() -> "账号或密码错误".equals(toast()));
        assertEquals("", text(screen, R.id.login_password));
        assertFalse(screen.isFinishing());
        assertNull(me.getString("mac"));
    }

    /** J3: 随便看看 on the login screen opens home as a visitor. */
    @Test
    public void browseAsVisitor() throws Exception {
        ContainerActivity screen = open(UserLogin.class, "登录");
        tap(screen, R.id.login_visit);
        assertEquals(HomeActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(Values.isConsumerType);
        assertTrue(context().getSharedPreferences("preferences_values", 0).getBoolean("isConsumerType", false));
    }

    /** J3: a visitor's 消息 and 我 tabs go back to TA and ask for a login, which then returns to home. */
    @Test
    public void visitorGates() throws Exception {
        JSONObject me = newUser("123456");
        context().getSharedPreferences("preferences_values", 0).edit().putBoolean("isConsumerType", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        TabHost tabs = (TabHost) home.findViewById(R.id.home_tab);
        Intent gate = null;
        for (int tab = 2; tab <= 3; tab++) {
            tabs.getTabWidget().getChildTabViewAt(tab).performClick();
            assertEquals(0, tabs.getCurrentTab());
            assertEquals("请登录", toast());
            gate = shadowOf(home).getNextStartedActivity();
            assertScreen(gate, UserLogin.class, "登录");
        }
        ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class, gate).setup().get();
        settle();
        assertEquals(View.GONE, screen.findViewById(R.id.login_visit).getVisibility());
        enter(screen, me.getString("account"), "123456");
        await(screen::isFinishing);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(Values.isConsumerType);
    }

    /** J4: 注册 → phone → SMS code → nickname and password registers the account and opens a login screen for it. */
    @Test
    public void register() throws Exception {
        String phone = freeAccount();
        ContainerActivity login = open(UserLogin.class, "登录");
        tap(login, R.id.login_logonbt);
        ContainerActivity first = screen(login);
        assertEquals("注册", first.getTitle());
        type(first, R.id.logon_first_account, phone);
        tap(first, R.id.logon_first_nextbt);
        await(first::isFinishing);
        ContainerActivity second = screen(first);
        assertTrue(text(second, R.id.logon_second_text).contains(phone));
        type(second, R.id.logon_second_code, code(phone));
        tap(second, R.id.logon_second_nextbt);
        await(second::isFinishing);
        assertEquals("验证成功", toast());
        ContainerActivity third = screen(second);
        type(third, R.id.logon_nc, "新同学");
        type(third, R.id.logon_password, "654321");
        type(third, R.id.logon_surepassword, "654321");
        tap(third, R.id.logon_woman);
        tap(third, R.id.logon_logonbt);
        await(third::isFinishing);
        assertEquals("注册成功", toast());
        ContainerActivity again = screen(third);
        assertEquals("登陆", again.getTitle());
        assertEquals(phone, text(again, R.id.login_account));
        JSONObject row = backend.first("mobileuser", "account", phone);
        assertEquals("新同学 654321 女", row.getString("username") + " " + row.getString("password") + " " + row.getString("sex"));
    }

    /** J4: a phone shorter than 11 digits or already registered, and a wrong SMS code, are refused on their step. */
    @Test
    public void registrationRefusals() throws Exception {
        ContainerActivity first = open(UserLogonFirst.class, "注册");
        type(first, R.id.logon_first_account, "1380000000");
        tap(first, R.id.logon_first_nextbt);
        assertEquals("请输入11位手机号码！", toast());
        type(first, R.id.logon_first_account, "13800000001");
        tap(first, R.id.logon_first_nextbt);
        await(() -> "该账号已注册".equals(toast()));
        assertEquals("", text(first, R.id.logon_first_account));
        type(first, R.id.logon_first_account, freeAccount());
        tap(first, R.id.logon_first_nextbt);
        await(first::isFinishing);
        ContainerActivity second = screen(first);
        type(second, R.id.logon_second_code, "abc");
        tap(second, R.id.logon_second_nextbt);
        await(() -> "验证码错误".equals(toast()));
        assertEquals("", text(second, R.id.logon_second_code));
        assertFalse(second.isFinishing());
    }

    /** J4: 注册 is enabled only for a password of 6 or more typed twice alike, and needs a nickname. */
    @Test
    public void registrationChecks() throws Exception {
        Values.registerAccount = freeAccount();
        ContainerActivity third = open(UserLogon.class, "注册");
        View button = third.findViewById(R.id.logon_logonbt);
        type(third, R.id.logon_password, "12345");
        type(third, R.id.logon_surepassword, "12345");
        assertFalse(button.isEnabled());
        type(third, R.id.logon_surepassword, "");
        type(third, R.id.logon_password, "123456");
        type(third, R.id.logon_surepassword, "123457");
        assertFalse(button.isEnabled());
        type(third, R.id.logon_surepassword, "123456");
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals("昵称不能为空", toast());
    }

    /** J4, J6: a first password edited after both matched disables 注册 and 修改; typed to match again, it enables them. */
    @Test
    public void editedPasswordMustMatchAgain() throws Exception {
        Values.registerAccount = freeAccount();
        ContainerActivity third = open(UserLogon.class, "注册");
        View logon = third.findViewById(R.id.logon_logonbt);
        type(third, R.id.logon_surepassword, "123456");
        type(third, R.id.logon_password, "123456");
        assertTrue(logon.isEnabled());
        type(third, R.id.logon_password, "1234567");
        assertFalse(logon.isEnabled());
        ContainerActivity screen = passwordScreen(newUser("123456"));
        View update = screen.findViewById(R.id.updatepw_updatebt);
        type(screen, R.id.updatepw_new_pw, "6543210");
        assertFalse(update.isEnabled());
        type(screen, R.id.updatepw_sure, "7654321");
        type(screen, R.id.updatepw_new_pw, "7654321");
        assertTrue(update.isEnabled());
    }

    /** J5: 忘记密码 → phone, SMS code and a new password twice sets the new password. */
    @Test
    public void resetForgottenPassword() throws Exception {
        JSONObject me = newUser("123456");
        ContainerActivity login = open(UserLogin.class, "登录");
        tap(login, R.id.login_forgetpw);
        ContainerActivity screen = screen(login);
        assertEquals("忘记密码", screen.getTitle());
        type(screen, R.id.forgetpw_phone, me.getString("account"));
        tap(screen, R.id.forgetpw_getcodebt);
        await(() -> "已发送，请注意查收！".equals(toast()));
        type(screen, R.id.forgetpw_code, code(me.getString("account")));
        type(screen, R.id.forgetpw_pw, "654321");
        type(screen, R.id.forgetpw_surepw, "654321");
        tap(screen, R.id.forgetpw_updatebt);
        assertPasswordChanged(screen, me);
    }

    /** J6: 修改密码 with the old password and a new one twice changes it. */
    @Test
    public void changePassword() throws Exception {
        JSONObject me = newUser("123456");
        ContainerActivity screen = passwordScreen(me);
        type(screen, R.id.updatepw_old_pw, "123456");
        tap(screen, R.id.updatepw_updatebt);
        assertPasswordChanged(screen, me);
    }

    /** J6: an empty old password is refused on the screen, a wrong one by the server. */
    @Test
    public void changePasswordRefusals() throws Exception {
        JSONObject me = newUser("123456");
        ContainerActivity screen = passwordScreen(me);
        tap(screen, R.id.updatepw_updatebt);
        assertEquals("原密码不能为空！", toast());
        type(screen, R.id.updatepw_old_pw, "1234567");
        tap(screen, R.id.updatepw_updatebt);
        await(() -> "原密码错误".equals(toast()));
        assertFalse(screen.isFinishing());
        assertEquals("123456", me.getString("password"));
    }

    /** J4/J6: leaving 注册 or 修改密码 while its request is out does not crash the app when the answer comes. */
    @Test
    public void leaveWhileRequestIsOut() throws Exception {
        ActivityController<ContainerActivity> first = controller(UserLogonFirst.class, "注册");
        type(first.get(), R.id.logon_first_account, freeAccount());
        tap(first.get(), R.id.logon_first_nextbt);
        first.pause().stop().destroy();
        JSONObject me = newUser("123456");
        login(me.getString("account"));
        UserModel.getInstance().init(context());
        ActivityController<ContainerActivity> change = controller(UpdatePassWord.class, "修改密码");
        type(change.get(), R.id.updatepw_old_pw, "123456");
        type(change.get(), R.id.updatepw_new_pw, "654321");
        type(change.get(), R.id.updatepw_sure, "654321");
        tap(change.get(), R.id.updatepw_updatebt);
        change.pause().stop().destroy();
        await(() -> "654321".equals(me.getString("password")));
        settle();
    }

    /** J7: 我 → 退出 clears the login and closes the app; the next start is a visitor's. */
    @Test
    public void logOut() throws Exception {
        login(newUser("123456").getString("account"));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        ((TabHost) home.get().findViewById(R.id.home_tab)).setCurrentTab(3);
        settle();
        home.get().findViewById(R.id.me_exit).performClick();
        assertTrue(home.get().isFinishing());
        home.pause().stop().destroy();
        assertFalse(context().getSharedPreferences("preferences_login", 0).getBoolean("login", false));
        assertEquals("", context().getSharedPreferences("preferences_user", 0).getString("user_info", ""));
        assertEquals(HomeActivity.class.getName(), started(start()).getComponent().getClassName());
        assertTrue(Values.isConsumerType);
    }

    /** A new user of the backend, a copy of a seed user with an unused account and this password. */
    static JSONObject newUser(String password) {
        JSONObject user = (JSONObject) backend.first("mobileuser", "account", "13800000002").clone();
        user.remove("id");
        user.put("account", freeAccount());
        user.put("password", password);
        user.put("token", "token-" + user.getString("account"));
        return backend.insert("mobileuser", user);
    }

    private static String freeAccount() {
        String account;
        do {
            account = "137" + ThreadLocalRandom.current().nextInt(10000000, 100000000);
        } while (backend.first("mobileuser", "account", account) != null);
        return account;
    }

    /** The last SMS code the backend made for this account. */
    private static String code(String account) {
        List<JSONObject> codes = backend.table("code");
        synchronized (codes) {
            for (int i = codes.size() - 1; ; i--) {
                if (account.equals(codes.get(i).getString("account"))) {
                    return codes.get(i).getString("code");
                }
            }
        }
    }

    /** 修改密码 of this user logged in (loaded as the screens on the way load it), with 654321 typed as new twice. */
    private ContainerActivity passwordScreen(JSONObject user) throws Exception {
        login(user.getString("account"));
        UserModel.getInstance().init(context());
        ContainerActivity screen = open(UpdatePassWord.class, "修改密码");
        type(screen, R.id.updatepw_new_pw, "654321");
        type(screen, R.id.updatepw_sure, "654321");
        return screen;
    }

    /** The screen closed saying so, and the backend holds the new password. */
    private void assertPasswordChanged(Activity screen, JSONObject user) throws Exception {
        await(screen::isFinishing);
        assertEquals("密码修改成功", toast());
        assertEquals("654321", user.getString("password"));
    }

    /** Launches the app and lets the welcome screen's 2 s pass. */
    private WelcomActivity start() {
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return welcome;
    }

    /** The activity this one started, once it has. */
    private Intent started(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The container screen this one opened, started. */
    private ContainerActivity screen(Activity from) throws Exception {
        Intent intent = started(from);
        ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        settle();
        return screen;
    }

    private static void assertScreen(Intent intent, Class<?> fragment, String title) {
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(fragment.getName() + " " + title, intent.getStringExtra("fragment") + " " + intent.getStringExtra("title"));
    }

    /** Types an account and a password on the login screen and taps 登录. */
    private static void enter(Activity screen, String account, String password) {
        type(screen, R.id.login_account, account);
        type(screen, R.id.login_password, password);
        tap(screen, R.id.login_loginbt);
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
