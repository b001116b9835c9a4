/*
 * Robolectric tests that drive the joke screens against the test backend, from the home screen's
 * TA tab through the jokes' list, a joke's page, its video and its comment screens. Each test
 * first inserts its own users, jokes and comments into backend tables, using the shared MaopaoTest
 * helpers. It then opens screens by clicking and building the started activities, and waits for
 * asynchronous loads with await or settle. Finally it checks views, started intents and the rows
 * the backend stored. Some tests wrap a backend route with answer to hold a request open while the
 * screen is left.
 */
package com.oblalin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblalin.dou.CommentActivity;
import com.oblalin.dou.DouVideoActivity;
import com.oblalin.maopao.MaoPao;
import com.oblalin.user.UserCenterActivity;
import com.oblalin.user.UserLogin;
import com.smartown.oblalin.R;

import oblalin.server.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.oblalin.MaopaoTest.back;
import static com.oblalin.MaopaoTest.comment;
import static com.oblalin.MaopaoTest.enter;
import static com.oblalin.MaopaoTest.fromHome;
import static com.oblalin.MaopaoTest.list;
import static com.oblalin.MaopaoTest.post;
import static com.oblalin.MaopaoTest.pullUp;
import static com.oblalin.MaopaoTest.rows;
import static com.oblalin.MaopaoTest.user;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 每天一逗: the jokes, a joke's page and video, and its comments with replies and praise. */
public class DouTest extends AppTestCase {

    /**
     * Expected URLs are built by prefixing this value, so it must equal the host the app requests;
     * if the property is unset, string concatenation makes them start with "null".
     */
    private static final String HOST = System.getProperty("oblalin.host");

    /** A new joke dated now, with these pictures and video ("" for none). */
    private static JSONObject joke(String title, String pictures, String video) {
        // Fixed fields come from this template; the caller's title, body, date, pictures and video
        // are added after it. Callers read the returned object's id.
        var joke = JSON.parseObject("{state:1,videotext:'',videoimadd:'',videoim_url:''}");
        joke.put("title", title);
        joke.put("text", title + "的正文");
        joke.put("uploaddate", Backend.now());
        // Passed through as one string; the J25 test packs two picture paths into it.
        joke.put("pictureurl", pictures);
        joke.put("videoadd", video);
        return backend.insert("joke", joke);
    }

    /** Opens the page of the joke with this title from the jokes' list. */
    private ActivityController<ContainerActivity> read(ActivityController<ContainerActivity> jokes, String title) throws Exception {
        // shown waits until the list's adapter makes the row; enter then clicks it, stops the list
        // and builds the activity it started. settle lets the page's own loads finish.
        var detail = enter(jokes, shown(jokes, R.id.mtyd_list, title));
        settle();
        return detail;
    }

    private View shown(ActivityController<ContainerActivity> screen, int listId, String text) throws Exception {
        // rows builds fresh views from the adapter with no recycled view, so the row returned
        // below is a new view and not one attached to the list. Its click listeners still run.
        await(() -> !rows(list(screen.get(), listId), text).isEmpty());
        return rows(list(screen.get(), listId), text).get(0);
    }

    /** Starts the CommentActivity a screen started, writes the text and sends it. */
    private ActivityController<CommentActivity> write(Activity from, String text) {
        // getNextStartedActivity consumes the intent the screen started last, so the caller must
        // already have clicked the button that starts CommentActivity.
        var comment = Robolectric.buildActivity(CommentActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        ((EditText) comment.get().findViewById(R.id.commet_text)).setText(text);
        // The controller is returned so the caller can check whether the screen finishes once the
        // server has answered.
        comment.get().findViewById(R.id.comment_bt).performClick();
        return comment;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** J25: TA → 每天一逗 lists the jokes on one short page; a joke's page shows it, its latest comment and count; a picture opens full size. */
    @Test
    public void jokesListAndPageShowTheJoke() throws Exception {
        // Two pictures and no video, so the page should hide its video area.
        var joke = joke("J25 图书馆", "/oblalin/image/joke/1/a.png!@#!!!/oblalin/image/joke/3/b.png", "");
        // The comment is 12 characters (笑死我了 plus eight 哈). The page is expected to show only the
        // first 10 followed by "...".
        comment("jokeleavemessage", "joke", joke, user("逗友25", "北京大学"), null, "笑死我了哈哈哈哈哈哈哈哈");
        var jokes = fromHome(R.id.ta_dou);
        View row = shown(jokes, R.id.mtyd_list, "J25 图书馆");
        assertTrue(texts(row).containsAll(asList("J25 图书馆的正文", "1评")));
        // PULL_FROM_START allows only pull-down refresh; no pull-up loads a further page.
        assertEquals(Mode.PULL_FROM_START, ((PullToRefreshListView) jokes.get().findViewById(R.id.mtyd_list)).getMode());
        Activity detail = read(jokes, "J25 图书馆").get();
        // The count is filled after an asynchronous load, hence the wait before reading the
        // content.
        await(() -> text(detail, R.id.mtyd_detail_jokeleavemessage_count).equals("1"));
        assertEquals("笑死我了哈哈哈哈哈哈...", text(detail, R.id.mtyd_detail_jokeleavemessage_content));
        assertFalse(detail.findViewById(R.id.mtyd_detail_video).isShown());
        WebView page = (WebView) detail.findViewById(R.id.mtyd_detail_webview);
        assertEquals(HOST + "jokeController/showHtml.do?id=" + joke.getString("id"), shadowOf(page).getLastLoadedUrl());
        // What the page's script calls when the second picture is tapped
        String second = HOST + "image/joke/3/b.png";
        // The page's script reaches Java through the object registered as "imagelistner". Its
        // class is not visible here, so openImage is called by reflection, as the script would
        // call it with the tapped URL.
        Object images = shadowOf(page).getJavascriptInterface("imagelistner");
        images.getClass().getMethod("openImage", String.class).invoke(images, second);
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The tapped URL is the second of the joke's two pictures, so the preview opens at index
        // 1, and entry 1 of the list is that same URL.
        assertEquals(1, preview.getIntExtra("position", 0));
        assertEquals(second, preview.getStringArrayListExtra("imageUrls").get(1));
    }

    /** J25: a row made for today's joke and shown again for an older one hides the new badge. */
    @Test
    public void newBadgeOnlyOnTodaysJokes() throws Exception {
        joke("J25 今天的段子", "", "");
        var jokes = fromHome(R.id.ta_dou);
        View row = shown(jokes, R.id.mtyd_list, "J25 今天的段子");
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_mtyd_new).getVisibility());
        ListView list = list(jokes.get(), R.id.mtyd_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter position is rendered without a recycled view to find the row of 考试周, a
            // joke this test does not create and treats as older than today.
            if (texts(list.getAdapter().getView(i, null, list)).contains("考试周")) {
                // Passing today's row as the recycled view makes the adapter rebind it for the
                // older joke. The badge must then be reset to GONE rather than left VISIBLE from
                // the earlier binding.
                list.getAdapter().getView(i, row, list);
            }
        }
        assertTrue(texts(row).contains("考试周"));
        assertEquals(View.GONE, row.findViewById(R.id.list_mtyd_new).getVisibility());
    }

    /** J25: leaving the jokes while their page loads, on return no loading view stays and a pull up asks for that page again. */
    @Test
    public void leavingWhileLoadingKeepsThePage() throws Exception {
        // The handler may run off the test thread, and await reads this list while requests add to
        // it.
        List<String> pages = new CopyOnWriteArrayList<>();
        CountDownLatch left = new CountDownLatch(1);
        // The original route is kept so the wrapper can delegate to it and the real answer is
        // still returned.
        Backend.Handler select = backend.routes.get("jokeController/select.do");
        answer("jokeController/select.do", request -> {
            pages.add(request.get("page"));
            // The first request blocks until the screen has been stopped; the timeout keeps a test
            // from hanging. The latch opens once, so later requests pass straight through.
            left.await(10, TimeUnit.SECONDS);
            return select.handle(request);
        });
        var jokes = fromHome(R.id.ta_dou);
        jokes.pause().stop();
        // The held answer now arrives while the screen is stopped.
        left.countDown();
        settle();
        jokes.restart().resume();
        settle();
        // No loading dialog may still be showing after returning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pullUp(jokes.get().findViewById(R.id.mtyd_list));
        await(() -> pages.size() == 2);
        // Both requests asked for page "1", so the answer that arrived while stopped did not count
        // as a loaded page.
        assertEquals(asList("1", "1"), pages);
        shown(jokes, R.id.mtyd_list, "考试周");
    }

    /** J26: play opens a stored video full screen in landscape, an online one in 视频. */
    @Test
    public void playOpensStoredAndOnlineVideos() throws Exception {
        joke("J26 在线视频", "", HOST + "image/joke/2/video.mp4");
        var jokes = fromHome(R.id.ta_dou);
        var detail = read(jokes, "食堂的一天");
        // The page of 食堂的一天, a joke with a stored video, is read before the online one.
        detail.get().findViewById(R.id.mtyd_detail_video_play).performClick();
        Intent play = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(HOST + "image/joke/2/video.mp4", play.getStringExtra("videoUrl"));
        DouVideoActivity video = Robolectric.buildActivity(DouVideoActivity.class, play).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        // The video screen shows this loading dialog while the video is fetched.
        assertEquals("视频加载中...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        back(detail, jokes);
        var online = read(jokes, "J26 在线视频");
        // Playing the online video opens a screen rather than DouVideoActivity, so enter is used
        // to follow it.
        online = enter(online, online.get().findViewById(R.id.mtyd_detail_video_play));
        assertEquals("视频", online.get().getTitle());
        assertEquals(HOST + "image/joke/2/video.mp4", shadowOf((WebView) online.get().findViewById(R.id.dou_web_video)).getLastLoadedUrl());
    }

    /** J3 gates on a joke's page: a visitor's 评论, latest comment and all-comments icon ask to log in. */
    @Test
    public void visitorIsSentToLogin() throws Exception {
        // Setting isConsumerType in these preferences makes the app treat the user as a visitor.
        context().getSharedPreferences("preferences_values", 0).edit().putBoolean("isConsumerType", true).commit();
        Activity detail = read(fromHome(R.id.ta_dou), "考试周").get();
        for (int id : new int[] {R.id.mtyd_detail_jokeleavemessage_comment, R.id.mtyd_detail_jokeleavemessage_one, R.id.mtyd_detail_jokeleavemessage_allcomment}) {
            // Toasts are cleared for each view, so the assertion sees only the toast from this
            // click.
            ShadowToast.reset();
            detail.findViewById(id).performClick();
            assertEquals("请登录", toast());
            // Each gated click starts a screen whose "fragment" extra names UserLogin.
            assertEquals(UserLogin.class.getName(), shadowOf(detail).getNextStartedActivity().getStringExtra("fragment"));
        }
    }

    /** J27: 评论 refuses an empty comment, sends a written one, and the page shows it; the 冒泡 feed then lists each post once. */
    @Test
    public void commentOnJokeShowsOnItsPage() throws Exception {
        var me = user("逗友27", "北京大学");
        var joke = joke("J27 宿舍", "", "");
        // This post is made so the 冒泡 feed can be checked at the end for duplicate rows.
        post(me, "J27 刚评论了段子", 0);
        login(me.getString("account"));
        var detail = read(fromHome(R.id.ta_dou), "J27 宿舍");
        assertEquals("还没有人评论快点抢沙发哦！", text(detail.get(), R.id.mtyd_detail_jokeleavemessage_content));
        View head = detail.get().findViewById(R.id.mtyd_detail_jokeleavemessage_userhead);
        // The commenter's head stays hidden while the joke has no comments.
        assertEquals(View.GONE, head.getVisibility());
        detail.get().findViewById(R.id.mtyd_detail_jokeleavemessage_comment).performClick();
        // The detail is stopped because CommentActivity now covers it.
        detail.pause().stop();
        var comment = write(detail.get(), "");
        assertEquals("请输入评论内容", toast());
        // An empty comment is refused locally and the screen stays open for the retry below.
        assertFalse(comment.get().isFinishing());
        ((EditText) comment.get().findViewById(R.id.commet_text)).setText("J27 太真实了");
        comment.get().findViewById(R.id.comment_bt).performClick();
        await(() -> comment.get().isFinishing());
        var row = backend.first("jokeleavemessage", "text", "J27 太真实了");
        // The stored comment links the joke by its id and the writer by the user's id, not by the
        // account number.
        assertEquals(joke.getString("id") + " " + me.getString("id"), row.getString("joke") + " " + row.getString("account"));
        back(comment, detail);
        await(() -> text(detail.get(), R.id.mtyd_detail_jokeleavemessage_count).equals("1"));
        assertEquals("J27 太真实了", text(detail.get(), R.id.mtyd_detail_jokeleavemessage_content));
        // The same view object becomes visible, so the detail was resumed and reloaded, not
        // recreated.
        assertEquals(View.VISIBLE, head.getVisibility());
        var feed = list(open(MaoPao.class, "冒泡"), R.id.maopao_list);
        await(() -> !rows(feed, "J27 刚评论了段子").isEmpty());
        // settle lets any second load land before rows are counted, so a duplicated post would be
        // caught.
        settle();
        assertEquals(1, rows(feed, "J27 刚评论了段子").size());
    }

    /** J28: 全部评论 lists a joke's comments; praise adds one and stores it, a head opens its user, a tap replies and the list shows the reply. */
    @Test
    public void allCommentsReplyAndPraise() throws Exception {
        var other = user("逗友28", "清华大学");
        var me = user("逗我28", "北京大学");
        // first is the object backend.insert returned; the praise check below expects it to
        // reflect the stored total.
        var first = comment("jokeleavemessage", "joke", joke("J28 食堂", "", ""), other, null, "J28 好笑");
        login(me.getString("account"));
        var detail = read(fromHome(R.id.ta_dou), "J28 食堂");
        var all = enter(detail, detail.get().findViewById(R.id.mtyd_detail_jokeleavemessage_allcomment));
        assertEquals("全部评论", all.get().getTitle());
        View row = shown(all, R.id.jokeleavemessage_list, "J28 好笑");
        assertTrue(texts(row).containsAll(asList("逗友28", "清华大学", "0")));
        row.findViewById(R.id.list_jokeleavemessage_praise).performClick();
        // The count changes on the click itself, before the server is reached; the stored total is
        // awaited next.
        assertEquals("1", ((TextView) row.findViewById(R.id.list_jokeleavemessage_praise_text)).getText().toString());
        await(() -> first.getIntValue("praise") == 1);
        row.findViewById(R.id.list_jokeleavemessage_userhead).performClick();
        Intent centre = shadowOf(all.get()).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), centre.getComponent().getClassName());
        // The user centre is opened with the commenter's account, not with the logged-in user's.
        assertEquals(other.getString("account"), centre.getStringExtra("account"));
        // Tapping the row starts CommentActivity as a reply to that row's writer.
        row.performClick();
        all.pause().stop();
        var reply = write(all.get(), "J28 同感");
        // The hint names the user being replied to.
        assertEquals("回复逗友28:", ((EditText) reply.get().findViewById(R.id.commet_text)).getHint().toString());
        await(() -> reply.get().isFinishing());
        // The reply stores the replied-to user's id in replytoaccount.
        assertEquals(other.getString("id"), backend.first("jokeleavemessage", "text", "J28 同感").getString("replytoaccount"));
        back(reply, all);
        // The list shows the reply as "回复" plus the nick and the text, in a row that also carries
        // the replier's nick.
        assertTrue(texts(shown(all, R.id.jokeleavemessage_list, "回复逗友28:J28 同感")).contains("逗我28"));
    }
}
