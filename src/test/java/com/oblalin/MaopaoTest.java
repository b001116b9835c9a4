package com.oblalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.oblalin.home.HomeActivity;
import com.oblalin.maopao.MaoPaoAdd;
import com.oblalin.user.UserLogin;
import com.smartown.oblalin.R;

import oblalin.server.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 冒泡: the feed, posting, a post with its comments, praise and deleting one's own. */
public class MaopaoTest extends AppTestCase {

    /** A new user copied from a seed user, with this nick and school. */
    static JSONObject user(String nick, String school) {
        var user = (JSONObject) backend.first("mobileuser", "account", "13800000002").clone();
        user.remove("id");
        user.put("account", String.format("139%08d", new Random().nextInt(100000000)));
        user.put("username", nick);
        user.put("school", school);
        return backend.insert("mobileuser", user);
    }

    /** A post of this user's, launched this many seconds ago. */
    static JSONObject post(JSONObject user, String text, int age) {
        var post = JSON.parseObject("{picture:'',school:'北京大学',launchplace:'图书馆',praise:0}");
        post.put("account", user.getString("id"));
        post.put("text", text);
        post.put("launchtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() - age * 1000L));
        return backend.insert("maopao", post);
    }

    /** A comment of a user's on a post or joke (field), replying to a user or to none. */
    static JSONObject comment(String table, String field, JSONObject on, JSONObject by, JSONObject to, String text) {
        var comment = JSON.parseObject("{praise:0}");
        comment.put(field, on.getString("id"));
        comment.put("account", by.getString("id"));
        comment.put("text", text);
        comment.put("replytoaccount", to == null ? "" : to.getString("id"));
        comment.put("launchtime", Backend.now());
        return backend.insert(table, comment);
    }

    /** The rows of a list showing this text, as its adapter makes them. */
    static List<View> rows(ListView list, String text) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                rows.add(row);
            }
        }
        return rows;
    }

    static ListView list(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** Starts the activity this one started last, keeping its controller. */
    static ActivityController<ContainerActivity> follow(Activity from) {
        return Robolectric.buildActivity(ContainerActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** The screen a button of the home screen's TA tab opens. */
    static ActivityController<ContainerActivity> fromHome(int button) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(button).performClick();
        return follow(home);
    }

    /** Taps a view and opens the screen that starts, leaving this one below it. */
    static ActivityController<ContainerActivity> enter(ActivityController<ContainerActivity> from, View view) {
        view.performClick();
        from.pause().stop();
        return follow(from.get());
    }

    /** Leaves a screen and returns to the one below it. */
    static void back(ActivityController<?> from, ActivityController<?> to) {
        from.pause().stop().destroy();
        to.restart().resume();
    }

    /** The row of a screen's list showing this text, once it is shown. */
    private View shown(ActivityController<ContainerActivity> screen, int listId, String text) throws Exception {
        ListView list = list(screen.get(), listId);
        await(() -> !rows(list, text).isEmpty());
        return rows(list, text).get(0);
    }

    private ActivityController<ContainerActivity> detail(String text) throws Exception {
        var feed = fromHome(R.id.ta_pop);
        return enter(feed, shown(feed, R.id.maopao_list, text));
    }

    /** Types into the detail's comment box, which has the focus as after a tap, and sends. */
    private void send(Activity detail, String text) {
        EditText box = (EditText) detail.findViewById(R.id.maopao_detail_commenttext);
        box.requestFocus();
        shadowOf(detail).setCurrentFocus(box);
        box.setText(text);
        detail.findViewById(R.id.maopao_detail_comment).performClick();
    }

    /** Taps a pick button and answers the gallery with a picture the content resolver can open. */
    static void pick(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://media/external/images/media/" + new Random().nextInt(1000000));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(600, 450, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes.toByteArray()));
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Pulls a page up past its end with a finger, as a user asks for the next page. */
    static void pullUp(View view) {
        long time = SystemClock.uptimeMillis();
        for (int[] move : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 1200}, {MotionEvent.ACTION_UP, 1200}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, move[0], 10, view.getHeight() - 10 - move[1], 0));
        }
    }

    private void await(Activity activity, String text) throws Exception {
        await(() -> texts(activity.getWindow().getDecorView()).contains(text));
    }

    /** J19: TA → 冒泡 lists a post with its author, school, text and counts; its picture opens full size. */
    @Test
    public void feedListsPostsAndOpensPictures() throws Exception {
        var author = user("泡友19", "清华大学");
        var post = post(author, "J19 今天食堂有新菜", 0);
        post.put("picture", "j19_" + post.getString("id"));
        String picture = "image/maopao/j19_" + post.getString("id") + "/1.png";
        backend.files.put(picture, backend.files.get("image/mobileuser/13800000001_head/13800000001.png"));
        comment("leavemessage", "maopao", post, author, author, "沙发");
        login(author.getString("account"));
        var feed = fromHome(R.id.ta_pop);
        View row = shown(feed, R.id.maopao_list, "J19 今天食堂有新菜");
        assertTrue(texts(row).containsAll(asList("泡友19", "北京大学", "图书馆", "0", "1评")));
        GridView grid = (GridView) row.findViewById(R.id.list_maopao_images);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent preview = shadowOf(feed.get()).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringArrayListExtra("imageUrls").get(0).endsWith(picture));
    }

    /** J20: + → text → publish shows the server's message, stores the post and lists it once in the feed. */
    @Test
    public void postingShowsTheNewPostOnce() throws Exception {
        var me = user("泡友20", "北京大学");
        post(me, "J20 上一个泡", 1);
        login(me.getString("account"));
        var feed = fromHome(R.id.ta_pop);
        shown(feed, R.id.maopao_list, "J20 上一个泡");
        var add = enter(feed, feed.get().findViewById(R.id.maopao_add));
        assertEquals("冒个泡", add.get().getTitle());
        ((EditText) add.get().findViewById(R.id.maopao_add_edit)).setText("J20 第一次冒泡");
        add.get().findViewById(R.id.maopao_add).performClick();
        await(() -> add.get().isFinishing());
        assertEquals("发布成功", toast());
        var row = backend.first("maopao", "text", "J20 第一次冒泡");
        assertEquals(me.getString("id") + " 北京大学", row.getString("account") + " " + row.getString("school"));
        back(add, feed);
        shown(feed, R.id.maopao_list, "J20 第一次冒泡");
        settle();
        assertEquals(1, rows(list(feed.get(), R.id.maopao_list), "J20 第一次冒泡").size());
    }

    /** J20: a post whose picture cannot be uploaded is not made: "发布失败", the screen stays. */
    @Test
    public void failedUploadMakesNoPost() throws Exception {
        login(user("泡友图", "北京大学").getString("account"));
        failing("fileUtilController/uploadimage.do");
        Activity add = open(MaoPaoAdd.class, "冒个泡");
        pick(add, R.id.maopao_add_image_add);
        ((EditText) add.findViewById(R.id.maopao_add_edit)).setText("J20 带图的泡");
        add.findViewById(R.id.maopao_add).performClick();
        await(() -> "发布失败".equals(toast()));
        settle();
        assertEquals(null, backend.first("maopao", "text", "J20 带图的泡"));
        assertFalse(add.isFinishing());
    }

    /** J20, J22, J24: leaving a screen while its comment, deletion or post is being sent does not stop the app. */
    @Test
    public void leavingWhileSendingKeepsTheAppRunning() throws Exception {
        var me = user("泡友离", "北京大学");
        post(me, "J24 说完就走", 0);
        login(me.getString("account"));
        List<String> sent = new CopyOnWriteArrayList<>();
        Semaphore left = new Semaphore(0);
        for (String path : asList("leaveMessageController/creat.do", "maoPaoController/delet.do", "maoPaoController/creat.do")) {
            Backend.Handler handler = backend.routes.get(path);
            answer(path, request -> {
                sent.add(path);
                left.tryAcquire(10, TimeUnit.SECONDS);
                return handler.handle(request);
            });
        }
        var feed = fromHome(R.id.ta_pop);
        var detail = enter(feed, shown(feed, R.id.maopao_list, "J24 说完就走"));
        send(detail.get(), "J22 走了");
        leave(detail, feed, left, () -> sent.size() == 1);
        await(() -> backend.first("leavemessage", "text", "J22 走了") != null);
        detail = enter(feed, shown(feed, R.id.maopao_list, "J24 说完就走"));
        shadowOf(detail.get()).clickMenuItem(R.id.user_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        leave(detail, feed, left, () -> sent.size() == 2);
        await(() -> backend.first("maopao", "text", "J24 说完就走") == null);
        var add = enter(feed, feed.get().findViewById(R.id.maopao_add));
        ((EditText) add.get().findViewById(R.id.maopao_add_edit)).setText("J20 发完就走");
        add.get().findViewById(R.id.maopao_add).performClick();
        leave(add, feed, left, () -> sent.size() == 3);
        await(() -> backend.first("maopao", "text", "J20 发完就走") != null);
        settle();
    }

    /** Once the screen's request has reached the backend, leaves the screen, then lets the backend answer. */
    private void leave(ActivityController<ContainerActivity> screen, ActivityController<ContainerActivity> below, Semaphore left,
            Callable<Boolean> sent) throws Exception {
        await(sent);
        back(screen, below);
        left.release();
    }

    /** J20 and J22 checks: no text "请输入内容...", no school "请选择学校...", no comment "请输入评论内容"; nothing is sent. */
    @Test
    public void emptyFieldsAreRefused() throws Exception {
        var me = user("泡友无校", "");
        var post = post(me, "J22 空评论", 0);
        login(me.getString("account"));
        var feed = fromHome(R.id.ta_pop);
        shown(feed, R.id.maopao_list, "J22 空评论");
        var add = enter(feed, feed.get().findViewById(R.id.maopao_add));
        add.get().findViewById(R.id.maopao_add).performClick();
        assertEquals("请输入内容...", toast());
        ((EditText) add.get().findViewById(R.id.maopao_add_edit)).setText("J20 没有学校");
        add.get().findViewById(R.id.maopao_add).performClick();
        assertEquals("请选择学校...", toast());
        back(add, feed);
        var detail = enter(feed, shown(feed, R.id.maopao_list, "J22 空评论"));
        detail.get().findViewById(R.id.maopao_detail_comment).performClick();
        assertEquals("请输入评论内容", toast());
        settle();
        assertEquals(null, backend.first("maopao", "text", "J20 没有学校"));
        assertEquals(null, backend.first("leavemessage", "maopao", post.getString("id")));
    }

    /** J3 gates on the feed: a visitor's tap on a post, its comment icon, its author or + asks to log in. */
    @Test
    public void visitorIsSentToLogin() throws Exception {
        post(user("泡友游", "北京大学"), "J3 游客看泡", 0);
        context().getSharedPreferences("preferences_values", 0).edit().putBoolean("isConsumerType", true).commit();
        var feed = fromHome(R.id.ta_pop);
        View row = shown(feed, R.id.maopao_list, "J3 游客看泡");
        for (View view : new View[] {row, row.findViewById(R.id.list_maopao_comment), row.findViewById(R.id.list_maopao_userpart),
                feed.get().findViewById(R.id.maopao_add)}) {
            ShadowToast.reset();
            view.performClick();
            assertEquals("请登录", toast());
            assertEquals(UserLogin.class.getName(), shadowOf(feed.get()).getNextStartedActivity().getStringExtra("fragment"));
        }
    }

    /** J21: a tapped post opens 冒泡详情 with its text, praise and comments, 10 a page: pulling up loads the short last page and stops; no delete on another's post. */
    @Test
    public void detailShowsPostAndCommentsByPage() throws Exception {
        var author = user("泡主21", "北京大学");
        var fan = user("泡友21", "北京大学");
        var post = post(author, "J21 有人一起自习吗", 0);
        comment("leavemessage", "maopao", post, author, fan, "好的");
        for (int i = 0; i < 11; i++) {
            comment("leavemessage", "maopao", post, fan, author, "我来" + i);
        }
        login(fan.getString("account"));
        var detail = detail("J21 有人一起自习吗");
        assertEquals("冒泡详情", detail.get().getTitle());
        ListView comments = (ListView) detail.get().findViewById(R.id.maopao_detail_commentlist);
        PullToRefreshScrollView page = (PullToRefreshScrollView) detail.get().findViewById(R.id.maopao_detail_scroll);
        await(() -> comments.getAdapter().getCount() == 10);
        assertEquals(Mode.PULL_FROM_END, page.getMode());
        page.getRefreshableView().scrollTo(0, 100000);
        pullUp(page);
        await(() -> comments.getAdapter().getCount() == 12);
        assertEquals(Mode.DISABLED, page.getMode());
        await(detail.get(), "泡主21回复泡友21：好的");
        assertTrue(texts(detail.get().getWindow().getDecorView()).containsAll(asList("J21 有人一起自习吗", "泡主21", "0 赞", "泡友21：我来10")));
        assertFalse(texts(detail.get().getWindow().getDecorView()).contains("删除"));
    }

    /** J22: a comment goes to the author and shows at once; after tapping a comment the next one replies to its writer. */
    @Test
    public void commentAndReplyShowInTheDetail() throws Exception {
        var author = user("泡主22", "北京大学");
        var other = user("路人22", "北京大学");
        var me = user("泡友22", "北京大学");
        comment("leavemessage", "maopao", post(author, "J22 周末去爬山", 0), other, author, "算我一个");
        login(me.getString("account"));
        var detail = detail("J22 周末去爬山");
        send(detail.get(), "J22 顶一下");
        await(detail.get(), "泡友22：J22 顶一下");
        EditText box = (EditText) detail.get().findViewById(R.id.maopao_detail_commenttext);
        assertEquals("", box.getText().toString());
        assertEquals(author.getString("id"), backend.first("leavemessage", "text", "J22 顶一下").getString("replytoaccount"));
        rows((ListView) detail.get().findViewById(R.id.maopao_detail_commentlist), "路人22：算我一个").get(0).performClick();
        assertEquals("回复 路人22:", box.getHint().toString());
        send(detail.get(), "J22 几点出发");
        await(detail.get(), "泡友22回复路人22：J22 几点出发");
        assertEquals(other.getString("id"), backend.first("leavemessage", "text", "J22 几点出发").getString("replytoaccount"));
    }

    /** J23: praise counts +1 then −1 in the feed and in the detail's "N 赞", each time storing the new total. */
    @Test
    public void praiseTogglesAndStoresTheTotal() throws Exception {
        var me = user("泡友23", "北京大学");
        var post = post(me, "J23 求赞", 0);
        login(me.getString("account"));
        var feed = fromHome(R.id.ta_pop);
        for (int praise : new int[] {1, 0}) {
            shown(feed, R.id.maopao_list, "J23 求赞").findViewById(R.id.list_maopao_praise).performClick();
            await(() -> post.getIntValue("praise") == praise);
            assertTrue(texts(shown(feed, R.id.maopao_list, "J23 求赞")).contains(praise + ""));
        }
        var detail = enter(feed, shown(feed, R.id.maopao_list, "J23 求赞"));
        TextView button = (TextView) detail.get().findViewById(R.id.maopao_detail_praise);
        assertEquals("0 赞", button.getText().toString());
        button.performClick();
        assertEquals("1 赞", button.getText().toString());
        await(() -> post.getIntValue("praise") == 1);
    }

    /** J24: deleting one's own post from its detail, entered by the comment icon, removes it and that row of the feed. */
    @Test
    public void deletingOwnPostRemovesItsRow() throws Exception {
        var me = user("泡友24", "北京大学");
        post(me, "J24 旧泡", 1);
        post(me, "J24 新泡", 0);
        login(me.getString("account"));
        var feed = fromHome(R.id.ta_pop);
        var detail = enter(feed, shown(feed, R.id.maopao_list, "J24 旧泡").findViewById(R.id.list_maopao_comment));
        assertEquals("评论", detail.get().getTitle());
        detail.get().findViewById(R.id.user_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要删除这条冒泡？", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> detail.get().isFinishing());
        assertEquals(null, backend.first("maopao", "text", "J24 旧泡"));
        back(detail, feed);
        ListView list = list(feed.get(), R.id.maopao_list);
        assertEquals(0, rows(list, "J24 旧泡").size());
        assertEquals(1, rows(list, "J24 新泡").size());
    }
}
