package com.oblalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblalin.card.VipDetail;
import com.oblalin.card.VipStore;
import com.oblalin.home.HomeActivity;
import com.oblalin.home.HomeDiscover;
import com.oblalin.job.Job;
import com.oblalin.taobao.Taobao;
import com.oblalin.taobao.TaobaoAdd;
import com.oblalin.taobao.TaobaoDetail;
import com.oblalin.user.UserLogin;
import com.smartown.oblalin.R;
import com.smartown.oblalin.wxapi.WXPayEntryActivity;

import oblalin.server.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CampusTest extends AppTestCase {

    private static int users = 0;

    /** J35: 发现 → 校园淘宝 lists an approved listing; a tap shows its seller's phone, the header its intro. */
    @Test
    public void browseTaobaoFromDiscover() throws Exception {
        JSONObject seller = user();
        JSONObject row = listing(seller, "九成新电脑");
        visitor();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabHost) home.findViewById(R.id.home_tab)).setCurrentTab(1);
        settle();
        home.findViewById(R.id.discover_shopping).performClick();
        ContainerActivity list = next(home, ContainerActivity.class);
        assertEquals("校园淘宝", list.getTitle());
        await(() -> rows(list, R.id.taobao_list).contains(Arrays.asList(seller.getString("username"), "北京大学", "九成新电脑", "说明", row.getString("updatetime"))));
        tapRow(list, R.id.taobao_list, "九成新电脑");
        ContainerActivity detail = next(list, ContainerActivity.class);
        assertTrue(texts(detail.findViewById(R.id.container_content)).containsAll(Arrays.asList("九成新电脑", "说明", "电话:" + seller.getString("account"))));
        list.findViewById(R.id.taobao_header_detail).performClick();
        assertEquals("校园淘宝功能介绍", next(list, ContainerActivity.class).getTitle());
    }

    /** J36: 校园淘宝 → + → the form filled → 完成 publishes an unreviewed listing: "发布成功". */
    @Test
    public void publishListing() throws Exception {
        JSONObject me = newUser();
        ContainerActivity list = open(Taobao.class, "校园淘宝");
        shadowOf(list).clickMenuItem(R.id.taobao_add);
        ContainerActivity add = next(list, ContainerActivity.class);
        assertEquals("发布校园淘宝信息", add.getTitle());
        type(add, R.id.add_taobao_title, "二手台灯");
        type(add, R.id.add_taobao_detail, "护眼台灯，用了半年");
        shadowOf(add).clickMenuItem(R.id.taobao_finish);
        await(() -> "发布成功".equals(toast()) && add.isFinishing());
        JSONObject row = backend.first("schooltaobao", "title", "二手台灯");
        assertEquals(me.getString("id"), row.getString("account"));
        assertEquals(me.getString("school"), row.getString("school"));
        assertEquals(me.getString("account"), row.getString("phone"));
        assertEquals(0, row.getIntValue("state"));
    }

    /** J37: the owner opens a listing, 删除 → 是: it is gone from the server and, back on the list, from the rows. */
    @Test
    public void deleteOwnListing() throws Exception {
        JSONObject row = listing(newUser(), "旧书一箱");
        ActivityController<ContainerActivity> controller = controller(Taobao.class, "校园淘宝");
        ContainerActivity list = controller.get();
        await(() -> titles(list).contains("旧书一箱"));
        tapRow(list, R.id.taobao_list, "旧书一箱");
        controller.pause();
        ContainerActivity detail = next(list, ContainerActivity.class);
        shadowOf(detail).clickMenuItem(R.id.user_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(detail::isFinishing);
        assertNull(backend.find("schooltaobao", row.getString("id")));
        controller.resume();
        assertFalse(titles(list).contains("旧书一箱"));
    }

    /** J35: a row made for one listing and shown again for another takes that one's name colour and state label. */
    @Test
    public void recycledTaobaoRowsShowTheirOwnListing() throws Exception {
        JSONObject member = user();
        member.put("vipNumber", "20001");
        listing(member, "会员的书");
        listing(user(), "普通的书");
        ContainerActivity list = open(Taobao.class, "校园淘宝");
        await(() -> titles(list).containsAll(Arrays.asList("会员的书", "普通的书")));
        int plain = ((TextView) rebound(list, "普通的书", "普通的书").findViewById(R.id.list_taobao_usernick)).getCurrentTextColor();
        assertTrue(plain != Color.parseColor("#FF0000"));
        assertEquals(plain, ((TextView) rebound(list, "会员的书", "普通的书").findViewById(R.id.list_taobao_usernick)).getCurrentTextColor());
        JSONObject me = newUser();
        listing(me, "待审核的书").put("state", 0);
        listing(me, "已上架的书");
        context().getSharedPreferences("preferences_values", Context.MODE_PRIVATE).edit().putBoolean("isUserCenter", true)
                .putString("centerUserModel", me.toJSONString()).commit();
        ContainerActivity mine = open(Taobao.class, "校园淘宝");
        await(() -> rows(mine, R.id.taobao_list).size() == 2);
        assertTrue(texts(rebound(mine, "待审核的书", "待审核的书")).contains("未审核"));
        assertFalse(texts(rebound(mine, "待审核的书", "已上架的书")).contains("未审核"));
    }

    /** J36: a listing whose picture cannot be uploaded is not published: "发布失败", the form stays. */
    @Test
    public void failedUploadPublishesNothing() throws Exception {
        newUser();
        failing("fileUtilController/uploadimage.do");
        ContainerActivity add = open(TaobaoAdd.class, "发布校园淘宝信息");
        MaopaoTest.pick(add, R.id.add_taobao_image_add);
        type(add, R.id.add_taobao_title, "断网的台灯");
        type(add, R.id.add_taobao_detail, "护眼台灯");
        shadowOf(add).clickMenuItem(R.id.taobao_finish);
        await(() -> "发布失败".equals(toast()));
        settle();
        assertNull(backend.first("schooltaobao", "title", "断网的台灯"));
        assertFalse(add.isFinishing());
    }

    /** J37: leaving a listing while its deletion is sent does not stop the app; the listing is deleted. */
    @Test
    public void leavingWhileDeletingKeepsTheAppRunning() throws Exception {
        JSONObject row = listing(newUser(), "旧椅子");
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch left = new CountDownLatch(1);
        Backend.Handler delete = backend.routes.get("schoolTaobaoController/delet.do");
        answer("schoolTaobaoController/delet.do", request -> {
            asked.countDown();
            left.await(10, TimeUnit.SECONDS);
            return delete.handle(request);
        });
        ContainerActivity list = open(Taobao.class, "校园淘宝");
        await(() -> titles(list).contains("旧椅子"));
        tapRow(list, R.id.taobao_list, "旧椅子");
        ActivityController<ContainerActivity> detail = Robolectric.buildActivity(ContainerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        shadowOf(detail.get()).clickMenuItem(R.id.user_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> asked.getCount() == 0);
        detail.pause().stop().destroy();
        left.countDown();
        await(() -> backend.find("schooltaobao", row.getString("id")) == null);
        settle();
    }

    /** J38: 兼职 lists the jobs; the drawer's 筛选 keeps a job type, then also a pay type, 清除 brings all back; a tap shows the job. */
    @Test
    public void filterJobsInDrawer() throws Exception {
        ContainerActivity jobs = open(Job.class, "兼职");
        await(() -> rows(jobs, R.id.job_list).size() == 6);
        assertEquals(Arrays.asList("初中数学家教", "家教,周结", "每周两次，每次两小时，60元/小时"), rows(jobs, R.id.job_list).get(0));
        drawer(jobs, R.id.job_drawer);
        pick(jobs, R.id.job_selector_type, 1);
        jobs.findViewById(R.id.job_selector_select).performClick();
        await(() -> titles(jobs, R.id.job_list).equals(Arrays.asList("初中数学家教", "高中英语家教")));
        drawer(jobs, R.id.job_drawer);
        pick(jobs, R.id.job_selector_paytype, 3);
        jobs.findViewById(R.id.job_selector_select).performClick();
        await(() -> titles(jobs, R.id.job_list).equals(Arrays.asList("高中英语家教")));
        drawer(jobs, R.id.job_drawer);
        jobs.findViewById(R.id.job_selector_clear).performClick();
        await(() -> rows(jobs, R.id.job_list).size() == 6);
        tapRow(jobs, R.id.job_list, "餐厅服务员");
        ContainerActivity detail = next(jobs, ContainerActivity.class);
        assertEquals("兼职详情", detail.getTitle());
        assertTrue(texts(detail.findViewById(R.id.container_content)).containsAll(Arrays.asList("餐厅服务员", "晚班，每月2000元")));
    }

    /**
     * J38: the jobs screen, recreated while it loads, comes back; leaving it, or home with its 发现
     * tab, ends their ad banner threads and stops their request queues.
     */
    @Test
    public void jobsScreenRecreatedAndLeft() throws Exception {
        Backend.Handler list = backend.routes.get("parttimeController/select.do");
        CountDownLatch recreated = new CountDownLatch(1);
        answer("parttimeController/select.do", request -> {
            recreated.await(10, TimeUnit.SECONDS);
            return list.handle(request);
        });
        long banners = threads(Job.class) + threads(HomeDiscover.class);
        ActivityController<ContainerActivity> jobs = controller(Job.class, "兼职");
        assertTrue(jobs.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoadingDialog));
        jobs.recreate();
        recreated.countDown();
        await(() -> rows(jobs.get(), R.id.job_list).size() == 6);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((TabHost) home.get().findViewById(R.id.home_tab)).setCurrentTab(1);
        settle();
        assertEquals(banners + 2, threads(Job.class) + threads(HomeDiscover.class));
        List<Object> queues = new ArrayList<>();
        for (ParentFragment page : Arrays.asList(page(jobs.get(), Job.class), page(home.get(), HomeDiscover.class))) {
            queues.add(page.requestQueue);
            queues.add(((ParentActivity) page.getActivity()).requestQueue);
        }
        jobs.pause().stop().destroy();
        home.pause().stop().destroy();
        await(() -> {
            for (Object queue : queues) {
                if (dispatching(queue)) {
                    return false;
                }
            }
            return threads(Job.class) + threads(HomeDiscover.class) == banners;
        });
    }

    /** The live threads running code of this class's inner classes. */
    private static long threads(Class<?> type) {
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().isAlive()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(type.getName() + "$"))).count();
    }

    private static ParentFragment page(Activity activity, Class<?> type) {
        return (ParentFragment) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get();
    }

    /** J39: 吃喝玩乐一卡通 lists the stores; a type in the drawer keeps that type's and is highlighted, 全部 brings all back; a tap shows the store. */
    @Test
    public void filterStoresByType() throws Exception {
        ContainerActivity stores = open(VipStore.class, "吃喝玩乐一卡通");
        await(() -> rows(stores, R.id.store_list).size() == 5);
        drawer(stores, R.id.store_drawer);
        pick(stores, R.id.store_selector_type, 2);
        await(() -> rows(stores, R.id.store_list).equals(Arrays.asList(Arrays.asList("星光KTV", "娱乐", "凭会员卡包厢八折"))));
        assertEquals("娱乐", highlighted(stores));
        drawer(stores, R.id.store_drawer);
        pick(stores, R.id.store_selector_type, 0);
        await(() -> rows(stores, R.id.store_list).size() == 5);
        assertEquals("全部", highlighted(stores));
        tapRow(stores, R.id.store_list, "星光KTV");
        ContainerActivity detail = next(stores, ContainerActivity.class);
        assertEquals("商家详情", detail.getTitle());
        assertTrue(texts(detail.findViewById(R.id.container_content)).contains("星光KTV"));
        stores.findViewById(R.id.business_header_detail).performClick();
        assertEquals("逗芽VIP功能说明", next(stores, ContainerActivity.class).getTitle());
    }

    /** J39: stores whose data names no pictures (no "pictureurl") are listed and open. */
    @Test
    public void storesWithoutPictures() throws Exception {
        answer("vipBusinessController/select.do", ShopTest.pictures(backend.routes.get("vipBusinessController/select.do"), "pictureurl", null));
        ContainerActivity stores = open(VipStore.class, "吃喝玩乐一卡通");
        await(() -> rows(stores, R.id.store_list).size() == 5);
        tapRow(stores, R.id.store_list, "星光KTV");
        ContainerActivity detail = next(stores, ContainerActivity.class);
        assertTrue(texts(detail.findViewById(R.id.container_content)).containsAll(Arrays.asList("星光KTV", "娱乐")));
    }

    /** J40: a member's 我 shows a red nickname; 会员卡 shows the card number and the time left. */
    @Test
    public void memberSeesVipCard() throws Exception {
        JSONObject me = newUser();
        JSONObject vip = member(me, 10);
        HomeActivity home = me();
        assertEquals(Color.parseColor("#FF0000"), ((TextView) home.findViewById(R.id.me_nick)).getCurrentTextColor());
        ContainerActivity card = card(home);
        assertEquals("我的会员卡", card.getTitle());
        assertEquals("NO." + vip.getString("number"), text(card, R.id.vipcard_number));
        await(() -> text(card, R.id.vip_card_text).matches("尊贵的会员你好，你的会员还有(9|10)天\\d+小时\\d+分\\d+秒到期："));
    }

    /** J41: 我要成为VIP → 3个月 → 支付 → 支付宝, the payment answered paid by the test: "创建VIP成功", a member now. */
    @Test
    public void buyVipPaidByTest() throws Exception {
        JSONObject me = newUser();
        ContainerActivity pay = payScreen(open(VipDetail.class, "逗芽VIP功能说明"), "我要成为VIP", 1);
        assertEquals(Arrays.asList("您申请了3个月会员，总共应付：", "¥30.0", "选择支付方式", "支付宝"), texts(pay.findViewById(R.id.container_content)));
        Intent charge = charge(pay);
        shadowOf(pay).receiveResult(charge, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        await(() -> "创建VIP成功".equals(toast()) && pay.isFinishing());
        JSONObject vip = backend.first("vipuser", "vipuser", me.getString("id"));
        assertEquals(vip.getString("number"), backend.find("mobileuser", me.getString("id")).getString("vipNumber"));
        JSONObject order = backend.first("orders", "mobileuser", me.getString("id"));
        assertEquals(4, order.getIntValue("state"));
        assertEquals("30.0", order.getString("money"));
    }

    /** J41: a member's 续费 paid by the test: "续费VIP成功", the card's end moves a month on. */
    @Test
    public void renewVipPaidByTest() throws Exception {
        JSONObject vip = member(newUser(), 5);
        String before = vip.getString("expiretime");
        ContainerActivity pay = payScreen(card(me()), "我要续费VIP", 0);
        shadowOf(pay).receiveResult(charge(pay), Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        await(() -> "续费VIP成功".equals(toast()) && pay.isFinishing());
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long days = (format.parse(vip.getString("expiretime")).getTime() - format.parse(before).getTime()) / 86400000L;
        assertTrue(days + " days", days >= 27 && days <= 31);
    }

    /** J40: a non-member's 会员卡 opens the VIP page "我要成为VIP"; an ended membership's card says so. */
    @Test
    public void vipStatusWithoutMembership() throws Exception {
        newUser();
        ContainerActivity detail = card(me());
        assertEquals("逗芽VIP功能说明", detail.getTitle());
        assertEquals("我要成为VIP", text(detail, R.id.card_vip));
        member(newUser(), -1);
        ContainerActivity card = card(me());
        await(() -> text(card, R.id.vip_card_text).equals("尊贵的会员你好，你的会员已经到期，请续费:"));
    }

    /** J41: 支付 without a duration says "请选择充值时长"; the billing stand-in's unpaid answer says "付款失败" and makes no member. */
    @Test
    public void vipPaymentRefused() throws Exception {
        JSONObject me = newUser();
        ContainerActivity detail = open(VipDetail.class, "逗芽VIP功能说明");
        detail.findViewById(R.id.card_vip).performClick();
        ContainerActivity vip = next(detail, ContainerActivity.class);
        await(() -> text(listRow(vip, 0), R.id.vip_price_price).equals("¥10.0"));
        vip.findViewById(R.id.vip_pay).performClick();
        assertEquals("请选择充值时长", toast());
        assertNull(shadowOf(vip).getNextStartedActivity());
        type(vip, R.id.vip_input_month, "2");
        assertEquals("¥20.0", text(vip, R.id.vip_final_price));
        vip.findViewById(R.id.vip_pay).performClick();
        ContainerActivity pay = next(vip, ContainerActivity.class);
        Intent charge = charge(pay);
        Activity billing = Robolectric.buildActivity(WXPayEntryActivity.class, charge).setup().get();
        shadowOf(pay).receiveResult(charge, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        await(() -> "付款失败".equals(toast()));
        assertFalse(pay.isFinishing());
        assertNull(backend.first("vipuser", "vipuser", me.getString("id")));
    }

    /** J41: leaving 付款 before its charge answers, or the durations before their prices, closes the screen quietly. */
    @Test
    public void leaveVipScreensBeforeAnswer() throws Exception {
        newUser();
        ContainerActivity detail = open(VipDetail.class, "逗芽VIP功能说明");
        ActivityController<ContainerActivity> pay = Robolectric.buildActivity(ContainerActivity.class,
                payScreen(detail, "我要成为VIP", 0).getIntent()).setup();
        CountDownLatch left = new CountDownLatch(1);
        boolean[] charged = held(left, "pingController/getcharge.do");
        ListView payments = (ListView) pay.get().findViewById(R.id.pay_type);
        payments.performItemClick(payments.getAdapter().getView(0, null, payments), 0, 0);
        pay.pause().stop().destroy();
        left.countDown();
        await(() -> charged[0]);
        settle();

        CountDownLatch leftVip = new CountDownLatch(1);
        boolean[] priced = held(leftVip, "featuredController/select.do");
        detail.findViewById(R.id.card_vip).performClick();
        Robolectric.buildActivity(ContainerActivity.class, shadowOf(detail).getNextStartedActivity()).setup().pause().stop().destroy();
        leftVip.countDown();
        await(() -> priced[0]);
        settle();
    }

    /** J41: a charge request the connection drops, or an unpaid answer, says "付款失败" and 支付宝 can be tapped again. */
    @Test
    public void vipPaymentCanBeTriedAgain() throws Exception {
        newUser();
        ContainerActivity pay = payScreen(open(VipDetail.class, "逗芽VIP功能说明"), "我要成为VIP", 0);
        Backend.Handler server = backend.routes.get("pingController/getcharge.do");
        // A reply with no body to send drops the connection.
        answer("pingController/getcharge.do", request -> new Backend.Reply(200, "application/json", null));
        ListView payments = (ListView) pay.findViewById(R.id.pay_type);
        payments.performItemClick(payments.getAdapter().getView(0, null, payments), 0, 0);
        await(() -> "付款失败".equals(toast()));
        assertNull(shadowOf(pay).getNextStartedActivity());
        answer("pingController/getcharge.do", server);
        Intent charge = charge(pay);
        ShadowToast.reset();
        Activity billing = Robolectric.buildActivity(WXPayEntryActivity.class, charge).setup().get();
        shadowOf(pay).receiveResult(charge, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        await(() -> "付款失败".equals(toast()));
        charge(pay);
    }

    /** J36: 完成 names the first missing field: title, description, school, then an 11-digit phone; nothing is sent. */
    @Test
    public void listingFormChecks() throws Exception {
        newUser();
        ContainerActivity add = open(TaobaoAdd.class, "发布校园淘宝信息");
        int before = backend.table("schooltaobao").size();
        ((TextView) add.findViewById(R.id.add_taobao_school)).setText("");
        type(add, R.id.add_taobao_phone, "1380000000");
        assertEquals("请输入标题", finish(add));
        type(add, R.id.add_taobao_title, "自行车");
        assertEquals("请输入详细描述", finish(add));
        type(add, R.id.add_taobao_detail, "九成新");
        assertEquals("请选择所在学校", finish(add));
        ((TextView) add.findViewById(R.id.add_taobao_school)).setText("北京大学");
        assertEquals("请输入真实的电话号码", finish(add));
        assertEquals(before, backend.table("schooltaobao").size());
        assertFalse(add.isFinishing());
    }

    /** J36, J35, J41: visitors who tap 发布, a seller or 我要成为VIP are told "请登录" and sent to login. */
    @Test
    public void visitorGates() throws Exception {
        listing(user(), "旧吉他");
        visitor();
        ContainerActivity list = open(Taobao.class, "校园淘宝");
        shadowOf(list).clickMenuItem(R.id.taobao_add);
        assertLogin(list);
        await(() -> titles(list).contains("旧吉他"));
        tapRow(list, R.id.taobao_list, "旧吉他");
        ContainerActivity detail = next(list, ContainerActivity.class);
        detail.findViewById(R.id.taobao_userpart).performClick();
        assertLogin(detail);
        ContainerActivity intro = open(TaobaoDetail.class, "校园淘宝功能介绍");
        intro.findViewById(R.id.taobao_description_add).performClick();
        assertLogin(intro);
        ContainerActivity vip = open(VipDetail.class, "逗芽VIP功能说明");
        vip.findViewById(R.id.card_vip).performClick();
        assertLogin(vip);
    }

    /** J35: a full page keeps pull-up; pulling up loads the next, short page and pull-up stops. */
    @Test
    public void taobaoPagingStopsOnShortPage() throws Exception {
        JSONObject me = newUser();
        for (int i = 0; i < 10; i++) {
            listing(me, "分页" + i);
        }
        ContainerActivity list = open(Taobao.class, "校园淘宝");
        PullToRefreshListView view = (PullToRefreshListView) list.findViewById(R.id.taobao_list);
        await(() -> titles(list).size() == 10);
        assertEquals(PullToRefreshBase.Mode.BOTH, view.getMode());
        java.lang.reflect.Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(view)).onPullUpToRefresh(view);
        int total = backend.table("schooltaobao").size();
        long shown = backend.table("schooltaobao").stream().filter(row -> row.getIntValue("state") == 1).count();
        assertTrue(total < 20);
        await(() -> titles(list).size() == shown);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, view.getMode());
    }

    /** Holds this path's answer, a server error, until the latch is counted down; the flag says it was sent. */
    private boolean[] held(CountDownLatch latch, String path) {
        boolean[] answered = {false};
        answer(path, request -> {
            latch.await(5, TimeUnit.SECONDS);
            answered[0] = true;
            return new Backend.Reply(500, "text/plain", new byte[0]);
        });
        return answered;
    }

    private void visitor() {
        context().getSharedPreferences("preferences_values", Context.MODE_PRIVATE).edit().putBoolean("isConsumerType", true).commit();
    }

    /** A new user of the backend, logged in. */
    private JSONObject newUser() {
        JSONObject user = user();
        login(user.getString("account"));
        return user;
    }

    /** A new user of the backend, copied from a seed user under an account of its own. */
    private JSONObject user() {
        JSONObject user = (JSONObject) backend.first("mobileuser", "account", "13800000001").clone();
        user.remove("id");
        user.put("account", String.format("1377%03d%04d", users++, (int) (System.nanoTime() / 1000 % 10000)));
        user.put("username", "校园" + users);
        user.put("head", "");
        return backend.insert("mobileuser", user);
    }

    /**
     * An approved listing of this user that heads the list: updated now, or a second after the
     * newest listing if that is not older (the server keeps rows of one time in the order they came).
     */
    private JSONObject listing(JSONObject user, String title) throws Exception {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = System.currentTimeMillis();
        for (JSONObject other : backend.table("schooltaobao")) {
            time = Math.max(time, format.parse(other.getString("updatetime")).getTime() + 1000);
        }
        JSONObject row = new JSONObject();
        row.put("title", title);
        row.put("account", user.getString("id"));
        row.put("school", user.getString("school"));
        row.put("mdescribe", "说明");
        row.put("phone", user.getString("account"));
        row.put("filladd", "");
        row.put("state", 1);
        row.put("updatetime", format.format(new java.util.Date(time)));
        return backend.insert("schooltaobao", row);
    }

    /** Makes the user a member whose card ends some days from now (in the past if negative). */
    private JSONObject member(JSONObject user, int days) {
        JSONObject row = new JSONObject();
        row.put("vipuser", user.getString("id"));
        row.put("expiretime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + days * 86400000L)));
        backend.insert("vipuser", row).put("number", String.valueOf(20000 + row.getIntValue("id")));
        user.put("vipNumber", row.getString("number"));
        login(user.getString("account"));
        return row;
    }

    /** The home screen on its 我 tab. */
    private HomeActivity me() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabHost) home.findViewById(R.id.home_tab)).setCurrentTab(3);
        settle();
        return home;
    }

    /** 我 → 会员卡: the screen the server's answer leads to. */
    private ContainerActivity card(HomeActivity home) throws Exception {
        home.findViewById(R.id.me_card).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        ContainerActivity screen = next(home, ContainerActivity.class);
        settle();
        return screen;
    }

    /** From a screen with a VIP button (VipDetail or VipCard): Vip → the duration at this row → 支付 → Pay. */
    private ContainerActivity payScreen(ContainerActivity from, String title, int row) throws Exception {
        settle();
        from.findViewById(from.findViewById(R.id.card_vip) != null ? R.id.card_vip : R.id.vip_card_bt).performClick();
        ContainerActivity vip = next(from, ContainerActivity.class);
        assertEquals(title, vip.getTitle());
        await(() -> text(listRow(vip, 0), R.id.vip_price_price).equals("¥10.0"));
        ListView prices = (ListView) vip.findViewById(R.id.vip_type);
        prices.performItemClick(listRow(vip, row), row, row);
        vip.findViewById(R.id.vip_pay).performClick();
        ContainerActivity pay = next(vip, ContainerActivity.class);
        assertEquals("付款", pay.getTitle());
        return pay;
    }

    /** Taps 支付宝 and returns the charge the pay screen hands to the payment screen. */
    private Intent charge(ContainerActivity pay) throws Exception {
        ListView payments = (ListView) pay.findViewById(R.id.pay_type);
        payments.performItemClick(payments.getAdapter().getView(0, null, payments), 0, 0);
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent charge = shadowOf(pay).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), charge.getComponent().getClassName());
        assertNotNull(charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
        return charge;
    }

    private void assertLogin(Activity from) {
        assertEquals("请登录", toast());
        ShadowToast.reset();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(UserLogin.class.getName(), intent.getStringExtra("fragment"));
    }

    /** Opens a filter drawer the way its menu item does; frames are drawn until its slide has ended. */
    private void drawer(Activity activity, int drawer) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.job_select);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
            return ((DrawerLayout) activity.findViewById(drawer)).isDrawerOpen(Gravity.LEFT);
        });
    }

    /** Taps the cell at this position of a drawer's grid, which a user can see. */
    private void pick(Activity activity, int grid, int position) {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(grid);
        View cell = view.getChildAt(position);
        assertTrue(cell.getWidth() > 0 && cell.getHeight() > 0);
        view.performItemClick(cell, position, position);
    }

    /** The text of the store-type cell drawn white on red, once the drawer's grid is drawn again. */
    private String highlighted(Activity activity) throws Exception {
        settle();
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.store_selector_type);
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        String red = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView cell = (TextView) grid.getChildAt(i).findViewById(R.id.attr_value);
            if (cell.getCurrentTextColor() == Color.WHITE) {
                assertNull(red);
                red = cell.getText().toString();
            }
        }
        return red;
    }

    private String finish(Activity add) throws Exception {
        shadowOf(add).clickMenuItem(R.id.taobao_finish);
        settle();
        return toast();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View listRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.vip_type);
        return list.getAdapter().getView(position, null, list);
    }

    private static ListView listView(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** The texts of each row of a pull-to-refresh list, as its adapter draws them. */
    private static List<List<String>> rows(Activity activity, int id) {
        List<List<String>> rows = new ArrayList<>();
        ListView list = listView(activity, id);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static List<String> titles(Activity activity) {
        return titles(activity, R.id.taobao_list);
    }

    /** Each row's title: a listing's third text (after nickname and school), a job's first. */
    private static List<String> titles(Activity activity, int id) {
        List<String> titles = new ArrayList<>();
        for (List<String> row : rows(activity, id)) {
            titles.add(row.get(id == R.id.taobao_list ? 2 : 0));
        }
        return titles;
    }

    /** A row the list made for the listing with one title, bound again to the listing with another, as scrolling reuses it. */
    private static View rebound(Activity activity, String from, String to) {
        ListView list = listView(activity, R.id.taobao_list);
        View row = null;
        for (String title : new String[] {from, to}) {
            for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                if (texts(list.getAdapter().getView(i, null, list)).contains(title)) {
                    row = list.getAdapter().getView(i, row, list);
                }
            }
        }
        return row;
    }

    /** Taps the row showing this text. */
    private static void tapRow(Activity activity, int id, String text) {
        ListView list = listView(activity, id);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
