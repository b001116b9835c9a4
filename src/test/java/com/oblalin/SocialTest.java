/*
 * Robolectric tests for how a logged-in user deals with others: another user's centre, account
 * search on the 消息 tab, following, fans, blacklisting and private chat. Each test first creates
 * users and logs in, then builds activities and reads their views. It checks results both on
 * screen and in the shared backend tables, and edits those tables directly to set up follows or
 * unknown accounts. Network replies arrive asynchronously, so after each tap the tests call settle
 * or await until a label, toast or started activity shows the result. The helpers near the end
 * chain together: me or home logs in, messages and page reach a tab's page, and centre and loaded
 * open a centre and wait for its data.
 */
package com.oblalin;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import com.oblalin.home.HomeActivity;
import com.oblalin.user.UserCenterActivity;
import com.smartown.oblalin.R;

import io.rong.imkit.ConversationActivity;

import oblalin.server.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.oblalin.ProfileTest.newUser;
import static com.oblalin.ProfileTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other users: their centre, search, follows, fans, chat and blacklist (J13-J18). */
public class SocialTest extends AppTestCase {

    /** J13: another user's centre shows the TA rows and the contact bar; TA的资料 their profile, without 修改. */
    @Test
    public void viewAnotherUser() throws Exception {
        // Sign and school are set on the returned object and then expected on the centre and
        // profile, so they must be set before the centre opens.
        JSONObject other = newUser("他");
        other.put("sign", "他的签名");
        other.put("school", "浙江大学");
        // Logging in as a fresh user makes the viewer someone other than the user being viewed.
        me();
        UserCenterActivity centre = centre(other.getString("account"));
        assertEquals("他", title(centre));
        List<String> shown = texts(centre.getWindow().getDecorView());
        // Passing the whole list as the message shows every text on screen if a row is missing.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("TA冒的泡", "TA的淘宝", "TA的资料", "TA的相册", "他的签名", "关注TA", "发消息", "拉黑")));
        // 我的评论 belongs to one's own centre, so its absence shows the other-user layout was chosen.
        assertFalse(shown.contains("我的评论"));
        centre.findViewById(R.id.user_center_info).performClick();
        ContainerActivity detail = next(centre, ContainerActivity.class);
        // Lets the profile page load before its title and content are read.
        settle();
        assertEquals("TA的资料", detail.getTitle());
        assertTrue(texts(detail.findViewById(R.id.container_content)).containsAll(Arrays.asList("他", other.getString("account"), "浙江大学")));
        // No modify item in the options menu means the profile is read-only for a visitor.
        assertNull(shadowOf(detail).getOptionsMenu().findItem(R.id.user_modify));
    }

    /** J13 error: the centre of an account the server does not know says 数据获取失败 and offers no contact. */
    @Test
    public void unknownUsersCentreFails() throws Exception {
        JSONObject gone = newUser("已删");
        me();
        // The row is removed after the account exists but before the centre asks for it, so the
        // server treats it as unknown.
        backend.table("mobileuser").remove(gone);
        Intent intent = new Intent(context(), UserCenterActivity.class).putExtra("account", gone.getString("account"));
        // Built directly rather than through centre(), because loaded() waits for a non-empty
        // title that this case never gets.
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
        await(() -> "数据获取失败".equals(toast()));
        assertEquals("", title(centre));
        assertEquals(View.GONE, centre.findViewById(R.id.user_center_contact).getVisibility());
    }

    /** J13: back from a centre opened in another centre, the first's 发消息 and TA冒的泡 are for its own user again. */
    @Test
    public void backToFirstCentre() throws Exception {
        JSONObject first = newUser("甲");
        JSONObject second = newUser("乙");
        me();
        List<String> asked = new ArrayList<>();
        // Keeps the real handler so the wrapper can record each request's account parameter and
        // still return real posts.
        Backend.Handler posts = backend.routes.get("maoPaoController/select.do");
        answer("maoPaoController/select.do", request -> {
            asked.add(request.params.get("account"));
            return posts.handle(request);
        });
        ActivityController<UserCenterActivity> one = centreOf(first);
        // The steps follow Android's order for opening a second activity and going back: first
        // pauses and stops, second shows, then second pauses, first restarts and resumes, and
        // second is destroyed last.
        one.pause().stop();
        ActivityController<UserCenterActivity> two = centreOf(second);
        two.pause();
        one.restart().resume();
        two.stop().destroy();
        one.get().findViewById(R.id.user_center_contact_message).performClick();
        // The chat must target the first user even though the second centre was opened and shown
        // in between.
        assertEquals(first.getString("account"), next(one.get(), ConversationActivity.class).getIntent().getStringExtra("targetId"));
        one.get().findViewById(R.id.user_center_maopao).performClick();
        next(one.get(), ContainerActivity.class);
        await(() -> !asked.isEmpty());
        // Exactly one request, carrying the first user's id rather than the account, shows that
        // neither centre loaded posts on opening and the tap asked only for the first user.
        assertEquals(Arrays.asList(first.getString("id")), asked);
    }

    /** J14: 消息 → 关注: an 11-digit account → search opens that user's centre and clears the field. */
    @Test
    public void findUserByPhone() throws Exception {
        JSONObject other = newUser("被找");
        me();
        HomeActivity home = messages();
        View page = page(home, R.id.message_tab_idol);
        EditText account = (EditText) page.findViewById(R.id.message_account);
        account.setText(other.getString("account"));
        page.findViewById(R.id.message_search).performClick();
        // The search goes to the server, so the test waits until an activity has been started.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("被找", title(loaded(next(home, UserCenterActivity.class))));
        // On success the field is cleared; on failure it keeps the text.
        assertEquals("", account.getText().toString());
    }

    /** J14 rules: other than 11 characters says 请输入正确的账号, an unknown account 未查询到此用户; no centre opens. */
    @Test
    public void searchChecks() throws Exception {
        JSONObject gone = newUser("查无");
        me();
        backend.table("mobileuser").remove(gone);
        HomeActivity home = messages();
        View page = page(home, R.id.message_tab_idol);
        EditText account = (EditText) page.findViewById(R.id.message_account);
        // Dropping the first character leaves 10 characters, rejected locally, so the toast is
        // read without waiting.
        account.setText(gone.getString("account").substring(1));
        page.findViewById(R.id.message_search).performClick();
        assertEquals("请输入正确的账号", toast());
        account.setText(gone.getString("account"));
        page.findViewById(R.id.message_search).performClick();
        // The full 11 characters pass the local check, so this reply comes from the server and
        // must be awaited.
        await(() -> "未查询到此用户".equals(toast()));
        assertEquals(gone.getString("account"), account.getText().toString());
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    /** J15: 关注TA on another user's centre follows them, 取消关注 unfollows them. */
    @Test
    public void followAndUnfollow() throws Exception {
        JSONObject me = me();
        JSONObject other = newUser("偶像");
        TextView idol = (TextView) centre(other.getString("account")).findViewById(R.id.user_center_contact_idol);
        // The test waits for the listener to be attached before tapping.
        await(idol::hasOnClickListeners);
        idol.performClick();
        await(() -> "取消关注".equals(idol.getText().toString()));
        assertEquals("关注成功", toast());
        // Checking the backend row proves the follow reached the server, not only the label.
        assertNotNull(relation(me, other));
        idol.performClick();
        await(() -> "关注TA".equals(idol.getText().toString()) && "取消关注成功".equals(toast()));
        assertNull(relation(me, other));
    }

    /** J15/J18 rule: 拉黑 on a followed user also unfollows them, and 关注TA then lifts the block. */
    @Test
    public void blockingUnfollowsAndFollowingUnblocks() throws Exception {
        JSONObject me = me();
        JSONObject other = newUser("讨厌");
        // The follow is inserted straight into the backend, so the centre opens already showing
        // 取消关注.
        follow(me, other);
        UserCenterActivity centre = centre(other.getString("account"));
        TextView idol = (TextView) centre.findViewById(R.id.user_center_contact_idol);
        TextView black = (TextView) centre.findViewById(R.id.user_center_contact_black);
        await(() -> "取消关注".equals(idol.getText().toString()) && black.hasOnClickListeners());
        black.performClick();
        // A single block tap changes both labels and removes the follow row.
        await(() -> "取消拉黑".equals(black.getText().toString()) && "关注TA".equals(idol.getText().toString()));
        assertNull(relation(me, other));
        idol.performClick();
        await(() -> "拉黑".equals(black.getText().toString()) && "取消关注".equals(idol.getText().toString()));
        assertNotNull(relation(me, other));
    }

    /** J16: 消息 → 关注 lists whom I follow (a row opens the chat), 粉丝 who follows me (a head opens the centre). */
    @Test
    public void followingAndFansLists() throws Exception {
        JSONObject me = me();
        JSONObject idol = newUser("偶像甲");
        JSONObject fan = newUser("粉丝乙");
        follow(me, idol);
        // Makes me the idol of the fan, so the fan appears only on the 粉丝 page.
        follow(fan, me);
        HomeActivity home = messages();
        ListView idols = (ListView) page(home, R.id.message_tab_idol).findViewById(R.id.message_list);
        await(() -> texts(idols).contains("偶像甲"));
        assertFalse(texts(idols).contains("粉丝乙"));
        // Only one user is followed, so row 0 is that user.
        idols.performItemClick(idols.getChildAt(0), 0, 0);
        ConversationActivity chat = next(home, ConversationActivity.class);
        assertEquals(idol.getString("account"), chat.getIntent().getStringExtra("targetId"));
        assertEquals("偶像甲", chat.getTitle());
        ListView fans = (ListView) page(home, R.id.message_tab_fans).findViewById(R.id.message_list);
        await(() -> texts(fans).contains("粉丝乙"));
        assertFalse(texts(fans).contains("偶像甲"));
        // On the fans page the head view, not the row, opens the centre.
        fans.getChildAt(0).findViewById(R.id.list_user_head).performClick();
        assertEquals("粉丝乙", title(loaded(next(home, UserCenterActivity.class))));
    }

    /** J17: 发消息 opens the chat; two messages reach her (badge, list, chat, then read), a portrait opens a centre, none once she blacklists him. */
    @Test
    public void privateChat() throws Exception {
        JSONObject her = newUser("聊友");
        JSONObject him = newUser("小明");
        home(him);
        ConversationActivity chat = chat(her.getString("account"));
        assertEquals("聊友", chat.getTitle());
        // A user with no chat yet has no user info.
        assertNull(RongCloudEvent.getInstance().getUserInfo(newUser("路人").getString("account")));
        // The empty message is sent too, but the badge below counts 2, so it does not reach her.
        for (String text : new String[] {"", "你好", "在吗"}) {
            send(chat, text);
        }
        // Switches the whole app to her login, which connects the IM as her.
        ActivityController<HomeActivity> home = home(her);
        TextView badge = (TextView) home.get().findViewById(R.id.home_message_count);
        assertEquals("2", badge.getText().toString());
        ((TabHost) home.get().findViewById(R.id.home_tab)).setCurrentTab(2);
        settle();
        ListView list = (ListView) page(home.get(), R.id.message_tab_conversation);
        assertEquals(Arrays.asList("小明", "在吗"), texts(list));
        // Home is paused while the chat is in front, so its resume later refreshes the badge.
        home.pause();
        list.performItemClick(list.getChildAt(0), 0, 0);
        ConversationActivity hers = next(home.get(), ConversationActivity.class);
        // First three texts: the chat name, then each message prefixed with the sender's name and
        // a full-width colon.
        assertEquals(Arrays.asList("小明", "小明：你好", "小明：在吗"), texts(hers.findViewById(android.R.id.content)).subList(0, 3));
        home.resume();
        assertEquals(View.GONE, badge.getVisibility());
        // Part 0 is the name row; tapping it opens the other user's centre.
        part(hers, 0).performClick();
        UserCenterActivity centre = loaded(next(hers, UserCenterActivity.class));
        assertEquals("小明", title(centre));
        TextView black = (TextView) centre.findViewById(R.id.user_center_contact_black);
        await(black::hasOnClickListeners);
        black.performClick();
        await(() -> "取消拉黑".equals(black.getText().toString()));
        // Logs back in as him to try sending once he is blocked.
        home(him);
        send(chat(her.getString("account")), "还在吗");
        // The failure toast shows at once, with no await.
        assertEquals("消息未送达", toast());
        // After the blocked send she still has no unread badge.
        assertEquals(View.GONE, home(her).get().findViewById(R.id.home_message_count).getVisibility());
    }

    /** Logs in as this user and starts home, which connects the IM as that user. */
    private ActivityController<HomeActivity> home(JSONObject user) throws Exception {
        // Clears the previous login so the next user starts fresh.
        resetApp();
        login(user.getString("account"));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Lets home finish starting and connecting before the caller uses it.
        settle();
        return home;
    }

    /** 发消息 on this account's centre. */
    private ConversationActivity chat(String account) throws Exception {
        UserCenterActivity centre = centre(account);
        centre.findViewById(R.id.user_center_contact_message).performClick();
        ConversationActivity chat = next(centre, ConversationActivity.class);
        // The chat target is the account string passed to the centre.
        assertEquals(account, chat.getIntent().getStringExtra("targetId"));
        return chat;
    }

    /** The chat's name, messages and input row, in that order. */
    private static View part(ConversationActivity chat, int index) {
        // The content frame's first child holds the name, message and input rows as children 0, 1
        // and 2.
        return ((ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /**
     * Types the text into the input row's field and taps its send button.
     */
    private static void send(ConversationActivity chat, String text) {
        // In the input row, child 0 is the text field and child 1 the send button.
        ViewGroup input = (ViewGroup) part(chat, 2);
        ((EditText) input.getChildAt(0)).setText(text);
        input.getChildAt(1).performClick();
    }

    /** J18: 拉黑 puts a user on 消息 → 黑名单, whose info icon opens their centre and delete icon lifts the block. */
    @Test
    public void blacklist() throws Exception {
        JSONObject other = newUser("黑名");
        String account = other.getString("account");
        me();
        HomeActivity home = messages();
        TextView black = (TextView) centre(account).findViewById(R.id.user_center_contact_black);
        await(black::hasOnClickListeners);
        black.performClick();
        await(() -> "取消拉黑".equals(black.getText().toString()));
        ListView list = (ListView) page(home, R.id.message_tab_black).findViewById(R.id.message_list);
        // The blacklist row shows the account itself, and it must be the only row.
        await(() -> texts(list).equals(Arrays.asList(account)));
        list.getChildAt(0).findViewById(R.id.list_black_info).performClick();
        TextView again = (TextView) loaded(next(home, UserCenterActivity.class)).findViewById(R.id.user_center_contact_black);
        // A centre opened from the blacklist shows the blocked state.
        await(() -> "取消拉黑".equals(again.getText().toString()));
        // The same list is reused after returning; its first row is still the blocked user.
        list.getChildAt(0).findViewById(R.id.list_black_delete).performClick();
        await(() -> list.getCount() == 0);
        // A freshly opened centre confirms the block was lifted on the server, not only in the
        // list.
        TextView after = (TextView) centre(account).findViewById(R.id.user_center_contact_black);
        await(after::hasOnClickListeners);
        assertEquals("拉黑", after.getText().toString());
    }

    /** A new user, logged in. */
    private JSONObject me() {
        JSONObject me = newUser("我");
        login(me.getString("account"));
        return me;
    }

    /** The home screen of the logged-in user on its 消息 tab (which also connects the IM as that user). */
    private HomeActivity messages() throws Exception {
        // Does not log in; callers must have logged in first.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        ((TabHost) home.findViewById(R.id.home_tab)).setCurrentTab(2);
        settle();
        return home;
    }

    /** Taps one of 消息's page buttons and returns the page it shows. */
    private View page(HomeActivity home, int button) throws Exception {
        home.findViewById(button).performClick();
        settle();
        // Every page is a child of this container, and only the shown one is visible.
        ViewGroup content = (ViewGroup) home.findViewById(R.id.message_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                return content.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Opens the centre for the account and waits until its user data has loaded.
     */
    private UserCenterActivity centre(String account) throws Exception {
        Intent intent = new Intent(context(), UserCenterActivity.class).putExtra("account", account);
        return loaded(Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get());
    }

    /**
     * Returns the controller rather than the activity so the caller can drive its lifecycle.
     */
    private ActivityController<UserCenterActivity> centreOf(JSONObject user) throws Exception {
        Intent intent = new Intent(context(), UserCenterActivity.class).putExtra("account", user.getString("account"));
        ActivityController<UserCenterActivity> centre = Robolectric.buildActivity(UserCenterActivity.class, intent).setup();
        loaded(centre.get());
        return centre;
    }

    private UserCenterActivity loaded(UserCenterActivity centre) throws Exception {
        // A non-empty title is the sign that the user's data has arrived; for an unknown account
        // it never comes.
        await(() -> title(centre).length() > 0);
        return centre;
    }

    /**
     * Makes the fan follow the idol by adding a relationship row straight to the backend, skipping
     * the app.
     */
    private static void follow(JSONObject fan, JSONObject idol) {
        // An ordered fastjson object keeps its keys in insertion order.
        JSONObject row = new JSONObject(true);
        // Relationship rows link user ids, not accounts.
        row.put("accountId", fan.get("id"));
        row.put("idolId", idol.get("id"));
        backend.insert("relationship", row);
    }

    /** The backend's follow of the fan to the idol, or null. */
    private static JSONObject relation(JSONObject fan, JSONObject idol) {
        // The scan runs while holding the table's lock, so code that changes the table under the
        // same lock cannot do so mid-loop.
        synchronized (backend.table("relationship")) {
            for (JSONObject row : backend.table("relationship")) {
                // Both sides are read as strings, so a numeric id and its text form compare equal.
                if (fan.getString("id").equals(row.getString("accountId")) && idol.getString("id").equals(row.getString("idolId"))) {
                    return row;
                }
            }
        }
        return null;
    }
}
