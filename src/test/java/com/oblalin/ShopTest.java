/*
 * Robolectric tests that walk the snack shop from the goods list to the cart, order confirmation,
 * payment, the user's orders and refunds, checking screens and backend tables alike. Each test
 * makes its own buyer, with an account built from the static serial, and fills the shoppingcart
 * and orders tables directly before opening screens. Many steps are asynchronous, so the tests
 * wait on a condition such as a row appearing, a toast being shown or a started intent before
 * going on. Failure and leave-early cases wrap a route of backend.routes with answer: the wrapper
 * blocks on a latch, counts calls or returns an error reply, while keeping the original handler to
 * pass requests on to or put back.
 */
package com.oblalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblalin.discover.Car;
import com.oblalin.goods.Goods;
import com.oblalin.order.UserOrder;
import com.smartown.oblalin.R;
import com.smartown.oblalin.wxapi.WXPayEntryActivity;

import oblalin.server.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The snack shop: goods, cart, order and payment, my orders and refunds (jobs J29-J34). */
public class ShopTest extends AppTestCase {

    /**
     * Counts up across all tests in the run, so each buyer gets a new account number.
     */
    private static int serial;

    /** J29: the goods list shows the goods on sale, one short page, and a tap opens the goods' details. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void browseGoods() throws Exception {
        ContainerActivity goods = open(Goods.class, "精选零食");
        PullToRefreshListView list = (PullToRefreshListView) goods.findViewById(R.id.goods_list);
        row(list.getRefreshableView(), "原味薯片");
        assertEquals("[原味薯片, 五香牛肉干, 牛奶巧克力, 冰镇可乐]", names(list.getRefreshableView(), R.id.list_goods_name).toString());
        assertTrue(texts(row(list.getRefreshableView(), "原味薯片")).containsAll(List.of("已售12件", "¥6.5")));
        // Only pull-from-start refresh is offered, as the list fits on one page.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

        ContainerActivity detail = detail("原味薯片");
        assertEquals("精品详情", detail.getTitle().toString());
        assertTrue(texts(detail.findViewById(R.id.container_content)).containsAll(
                List.of("原味薯片", "¥6.5", "已售：12件", "库存：100件", "下架时间：2030-12-31 23:59:59")));
        ViewPager pager = (ViewPager) detail.findViewById(R.id.good_detail_images);
        detail.findViewById(R.id.images_detail_images_next).performClick();
        // The goods has two pictures: next moves from 0 to 1 and, on the last picture, wraps back
        // to 0.
        assertEquals(1, pager.getCurrentItem());
        detail.findViewById(R.id.images_detail_images_next).performClick();
        assertEquals(0, pager.getCurrentItem());
        pager.getChildAt(0).performClick();
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getStringArrayListExtra("imageUrls").size());
    }

    /** J30: 立即购买 puts the goods in my cart and opens the cart; the menu's cart icon opens it too. */
    @Test
    public void buyNowOpensCart() throws Exception {
        JSONObject user = buyer();
        ContainerActivity detail = detail("五香牛肉干");
        detail.findViewById(R.id.good_detail_buy).performClick();
        // 立即购买 first waits for the cart request to answer, so the test waits for the started
        // intent rather than taking it at once.
        ContainerActivity car = awaitNext(detail);
        assertEquals("购物车", car.getTitle().toString());
        row((ListView) car.findViewById(R.id.car_list), "五香牛肉干");
        // Goods id 3 is 五香牛肉干.
        assertEquals(List.of("3"), cartGoods(user));

        shadowOf(detail).clickMenuItem(R.id.detail_car);
        assertEquals("购物车", next(detail, ContainerActivity.class).getTitle().toString());
    }

    /** J30: 加入购物车 adds the goods once; adding them again is refused with the server's "已添加购物车". */
    @Test
    public void addToCartOnlyOnce() throws Exception {
        JSONObject user = buyer();
        ContainerActivity detail = detail("牛奶巧克力");
        detail.findViewById(R.id.good_detail_add).performClick();
        awaitToast("添加购物车成功");
        detail.findViewById(R.id.good_detail_add).performClick();
        awaitToast("已添加购物车");
        // The second tap adds no row, so the cart holds id 4 once.
        assertEquals(List.of("4"), cartGoods(user));
    }

    /** J31: in the cart, ticks and +/− make the total, 删除 removes one row or several rows. */
    @Test
    public void manageCart() throws Exception {
        JSONObject user = buyer();
        ContainerActivity car = cart(user, "2", "3", "4");
        ListView list = (ListView) car.findViewById(R.id.car_list);
        TextView total = (TextView) car.findViewById(R.id.car_total);
        // Nothing is ticked at first, so the total is zero.
        assertEquals("¥0.00", total.getText().toString());
        View chips = row(list, "原味薯片");
        chips.findViewById(R.id.car_selector).performClick();
        assertEquals("¥6.50", total.getText().toString());
        row(list, "原味薯片").findViewById(R.id.car_add).performClick();
        // + makes two bags of chips at 6.50 each: 2 × 6.50 = 13.00.
        assertEquals("¥13.00", total.getText().toString());
        assertEquals("2", ((TextView) row(list, "原味薯片").findViewById(R.id.car_count)).getText().toString());
        // Inside a row this id is the − button, which takes the count back to 1 and the total to
        // 6.50.
        row(list, "原味薯片").findViewById(R.id.car_delete).performClick();
        assertEquals("¥6.50", total.getText().toString());

        // The footer's 删除 removes the ticked rows, here only 原味薯片, and the cart reloads with the
        // other two.
        footer(car, R.id.car_delete).performClick();
        awaitToast("删除成功");
        await(() -> list.getChildCount() == 2);
        assertEquals(List.of("3", "4"), cartGoods(user));

        car.findViewById(R.id.car_select).performClick();
        assertEquals("全不选", ((TextView) car.findViewById(R.id.car_select)).getText().toString());
        // Select-all ticks 五香牛肉干 at 15.80 and 牛奶巧克力 at 9.90 each, one of each: 15.80 + 9.90 =
        // 25.70, and the button switches to 全不选.
        assertEquals("¥25.70", total.getText().toString());
        footer(car, R.id.car_delete).performClick();
        await(() -> list.getChildCount() == 0);
        assertEquals(List.of(), cartGoods(user));
    }

    /** J32: ticked goods go through 结算 and 确认 to payment; once paid, the order is made and they leave the cart. */
    @Test
    public void placeAndPayOrder() throws Exception {
        JSONObject user = buyer();
        ContainerActivity car = cart(user, "2", "3");
        ListView list = (ListView) car.findViewById(R.id.car_list);
        row(list, "五香牛肉干").findViewById(R.id.car_selector).performClick();
        row(list, "五香牛肉干").findViewById(R.id.car_add).performClick();
        // This settle is the checkout helper below, not the no-argument method that waits for
        // pending work.
        ContainerActivity confirm = settle(car);
        assertEquals("确认订单", confirm.getTitle().toString());
        // Two 五香牛肉干 at 15.80: 2 × 15.80 = 31.60.
        assertTrue(texts(confirm.findViewById(R.id.container_content)).containsAll(List.of("五香牛肉干", "×2", "¥31.60")));
        ContainerActivity pay = pay(confirm, "学五楼 302");
        assertEquals("订单支付", pay.getTitle().toString());
        assertTrue(texts(pay.findViewById(R.id.container_content)).containsAll(
                List.of(user.getString("username"), user.getString("account"), "学五楼 302", "¥31.60", "支付宝")));

        Intent charge = charge(pay);
        // The charge carries the amount in hundredths, 31.60 × 100 = 3160.
        assertEquals(3160, JSONObject.parseObject(charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"))
                .getIntValue("amount"));
        shadowOf(pay).receiveResult(charge, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        awaitToast("付款成功");
        // Once paid, an order is created and the bought goods leave the cart, so only id 2 is
        // left.
        await(() -> !orders(user).isEmpty() && cartGoods(user).equals(List.of("2")));
        JSONObject order = orders(user).get(0);
        assertEquals("五香牛肉干", order.getString("goodsname"));
        assertEquals("2", order.getString("amount"));
        assertEquals("31.60", order.getString("money"));
        assertEquals("学五楼 302", order.getString("contactaddress"));
        // A new order starts in state 0, shown as 未配送.
        assertEquals(0, order.getIntValue("state"));
    }

    /** J32: the billing stand-in answers unpaid: "付款失败", the pay screen stays, no order, the cart keeps the goods. */
    @Test
    public void unpaidPaymentMakesNoOrder() throws Exception {
        JSONObject user = buyer();
        ContainerActivity car = cart(user, "5");
        row((ListView) car.findViewById(R.id.car_list), "冰镇可乐").findViewById(R.id.car_selector).performClick();
        ContainerActivity pay = pay(settle(car), "学五楼 302");
        Intent charge = charge(pay);
        // The billing activity is built from the charge intent, and the result it sets is passed
        // back to the pay screen unchanged.
        WXPayEntryActivity billing = Robolectric.buildActivity(WXPayEntryActivity.class, charge).setup().get();
        ShadowActivity answer = shadowOf(billing);
        shadowOf(pay).receiveResult(charge, answer.getResultCode(), answer.getResultIntent());
        awaitToast("付款失败");
        settle();
        assertFalse(pay.isFinishing());
        assertEquals(List.of(), orders(user));
        assertEquals(List.of("5"), cartGoods(user));
    }

    /** J31, J32: 结算 needs a ticked goods, 确认 a receiver's name, phone and address. */
    @Test
    public void orderNeedsGoodsAndReceiver() throws Exception {
        JSONObject user = buyer();
        ContainerActivity car = cart(user, "2");
        car.findViewById(R.id.car_order).performClick();
        // 结算 with nothing ticked is refused and the cart stays open.
        assertEquals("请选择商品", toast());
        assertFalse(car.isFinishing());
        row((ListView) car.findViewById(R.id.car_list), "原味薯片").findViewById(R.id.car_selector).performClick();
        ContainerActivity confirm = settle(car);
        EditText name = (EditText) confirm.findViewById(R.id.confirm_name);
        EditText phone = (EditText) confirm.findViewById(R.id.confirm_phone);
        // The receiver's name and phone are filled in from the user's nickname and account.
        assertEquals(user.getString("username"), name.getText().toString());
        assertEquals(user.getString("account"), phone.getText().toString());
        name.setText("");
        // The checks run in order name, phone, address, and each tap reports only the first empty
        // field.
        confirm.findViewById(R.id.confirm_confirm).performClick();
        assertEquals("请输入收货人姓名", toast());
        name.setText("小王");
        phone.setText("");
        confirm.findViewById(R.id.confirm_confirm).performClick();
        assertEquals("请输入收货人电话", toast());
        phone.setText("13900000000");
        confirm.findViewById(R.id.confirm_confirm).performClick();
        assertEquals("请输入收货地址", toast());
        assertFalse(confirm.isFinishing());
        // No payment screen was started by any of the refused taps.
        assertNull(shadowOf(confirm).getNextStartedActivity());
    }

    /** J33: my orders list each order with its state; a tap shows all its fields, refund off once delivered. */
    @Test
    public void viewOrders() throws Exception {
        JSONObject user = buyer();
        JSONObject waiting = order(user, 0);
        JSONObject delivered = order(user, 3);
        ContainerActivity orders = open(UserOrder.class, "我的订单");
        ListView list = ((PullToRefreshListView) orders.findViewById(R.id.order_list)).getRefreshableView();
        assertTrue(texts(row(list, waiting.getString("ordernumber"))).contains("未配送"));
        View row = row(list, delivered.getString("ordernumber"));
        // The delivered order in state 3 lists as 已配送 with 3 × 9.90 = 29.70.
        assertTrue(texts(row).containsAll(List.of("已配送", "牛奶巧克力", "×3", "¥29.70")));
        row.performClick();
        ContainerActivity detail = next(orders, ContainerActivity.class);
        assertEquals("订单详情", detail.getTitle().toString());
        assertTrue(texts(detail.findViewById(R.id.container_content)).containsAll(List.of(delivered.getString("ordernumber"),
                "已配送", "牛奶巧克力", "×3", "¥29.70", delivered.getString("ordertime"), user.getString("account"),
                "小王", "学五楼 302")));
        // A delivered order cannot be refunded, so the button is disabled.
        assertFalse(detail.findViewById(R.id.orders_detail_refund).isEnabled());
    }

    /** J34: 退款 on an order not yet delivered, confirmed with 是, asks the refund; the list then shows 正在退款. */
    @Test
    public void requestRefund() throws Exception {
        JSONObject user = buyer();
        JSONObject order = order(user, 0);
        ContainerActivity orders = open(UserOrder.class, "我的订单");
        ListView list = ((PullToRefreshListView) orders.findViewById(R.id.order_list)).getRefreshableView();
        row(list, order.getString("ordernumber")).performClick();
        ContainerActivity detail = next(orders, ContainerActivity.class);
        detail.findViewById(R.id.orders_detail_refund).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否确定退款？", shadowOf(dialog).getTitle().toString());
        // The confirmation sits on the dialog's negative button, so that is the one pressed for 是.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitToast("退款申请成功，请耐心等候退款！");
        // A refund request moves the order from state 0 to state 1.
        assertEquals(1, backend.find("orders", order.getString("id")).getIntValue("state"));

        // The list is opened again, as it must be reloaded to show the new state.
        orders = open(UserOrder.class, "我的订单");
        list = ((PullToRefreshListView) orders.findViewById(R.id.order_list)).getRefreshableView();
        assertTrue(texts(row(list, order.getString("ordernumber"))).contains("正在退款"));
    }

    /** J29-J31: goods whose data names no pictures are listed, open and sit in the cart. */
    @Test
    public void goodsWithoutPictures() throws Exception {
        JSONObject user = buyer();
        // Both the goods list and the cart are answered with rows that lack their picture key, so
        // every screen that reads them must cope with the key missing.
        answer("featuredController/select.do", pictures(backend.routes.get("featuredController/select.do"), "pictureurl", null));
        answer("shoppingCartController/select.do",
                pictures(backend.routes.get("shoppingCartController/select.do"), "goodspictureurl", null));
        ContainerActivity detail = detail("原味薯片");
        assertTrue(texts(detail.findViewById(R.id.container_content)).containsAll(List.of("原味薯片", "¥6.5")));
        row((ListView) cart(user, "2").findViewById(R.id.car_list), "原味薯片");
    }

    /** J31: the cart's view made anew while the screen lives (as back from the back stack) lists each goods once. */
    @Test
    public void cartViewMadeAnewListsGoodsOnce() throws Exception {
        JSONObject user = buyer();
        ContainerActivity car = cart(user, "2", "3");
        // A one-element array lets the handler lambda update the count.
        int[] loads = {0};
        Backend.Handler server = backend.routes.get("shoppingCartController/select.do");
        answer("shoppingCartController/select.do", request -> {
            loads[0]++;
            return server.handle(request);
        });
        FragmentManager manager = car.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.container_content);
        // Detaching and attaching the fragment destroys and remakes its view while the activity
        // lives.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        // Exactly one reload happens; the adapter must then hold 2 rows, not the first load's rows
        // added again.
        await(() -> loads[0] == 1);
        settle();
        assertEquals(2, ((ListView) car.findViewById(R.id.car_list)).getAdapter().getCount());
    }

    /** J31: while the cart reloads after 删除, no row is left to tap whose goods were cleared; then the rest shows. */
    @Test
    public void cartRowsGoneWhileReloading() throws Exception {
        JSONObject user = buyer();
        ContainerActivity car = cart(user, "2", "3");
        ListView list = (ListView) car.findViewById(R.id.car_list);
        row(list, "原味薯片").findViewById(R.id.car_selector).performClick();
        CountDownLatch reloading = new CountDownLatch(1);
        Backend.Handler server = backend.routes.get("shoppingCartController/select.do");
        answer("shoppingCartController/select.do", request -> {
            // The reload after 删除 is held for up to 5 seconds so the test can look at the list in
            // between.
            reloading.await(5, TimeUnit.SECONDS);
            return server.handle(request);
        });
        footer(car, R.id.car_delete).performClick();
        awaitToast("删除成功");
        // Letting the main looper run 100 ms of posted work makes the list's state settle while
        // the reload is still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // No rows are shown while the reload is out, so none can be tapped for goods that are
        // gone.
        assertEquals(0, list.getChildCount());
        reloading.countDown();
        await(() -> list.getChildCount() == 1);
        assertEquals(List.of("3"), cartGoods(user));
    }

    /** J30, J31, J34: leaving 加入购物车, 立即购买, the cart's 删除 or 退款 before the answer closes the screen quietly. */
    @Test
    public void leaveBeforeAnswer() throws Exception {
        JSONObject user = buyer();
        ContainerActivity goods = open(Goods.class, "精选零食");
        ListView list = ((PullToRefreshListView) goods.findViewById(R.id.goods_list)).getRefreshableView();
        row(list, "原味薯片").performClick();
        // detail is not reused here: the started intent is built through screen so the screen can
        // be destroyed right after the tap.
        leave(screen(shadowOf(goods).getNextStartedActivity()), R.id.good_detail_add);
        row(list, "五香牛肉干").performClick();
        leave(screen(shadowOf(goods).getNextStartedActivity()), R.id.good_detail_buy);
        // Both requests still reach the server after their screens are gone, so the cart ends with
        // two goods.
        await(() -> cartGoods(user).size() == 2);

        ActivityController<ContainerActivity> car = screen(new Intent(context(), ContainerActivity.class)
                .putExtra("fragment", Car.class.getName()).putExtra("title", "购物车"));
        row((ListView) car.get().findViewById(R.id.car_list), "原味薯片").findViewById(R.id.car_selector).performClick();
        // leave reaches the footer's 删除 for this id, because inside a row the same id is the −
        // button.
        leave(car, R.id.car_delete);
        await(() -> cartGoods(user).equals(List.of("3")));

        JSONObject order = order(user, 0);
        ContainerActivity orders = open(UserOrder.class, "我的订单");
        row(((PullToRefreshListView) orders.findViewById(R.id.order_list)).getRefreshableView(), order.getString("ordernumber")).performClick();
        ActivityController<ContainerActivity> detail = screen(shadowOf(orders).getNextStartedActivity());
        CountDownLatch left = new CountDownLatch(1);
        Backend.Handler server = backend.routes.get("ordersController/update.do");
        answer("ordersController/update.do", request -> {
            // The refund update is held until after the detail screen is destroyed.
            left.await(5, TimeUnit.SECONDS);
            return server.handle(request);
        });
        detail.get().findViewById(R.id.orders_detail_refund).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the tap send its request before the screen is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        detail.pause().stop().destroy();
        left.countDown();
        // The state reaching 1 shows the late answer was served; settle then runs any callback
        // that arrives after the screen is gone.
        await(() -> backend.find("orders", order.getString("id")).getIntValue("state") == 1);
        settle();
    }

    /** J29: leaving the goods' details before their picture fails to load closes the screen quietly. */
    @Test
    public void leaveGoodsBeforePictureFails() throws Exception {
        // Every goods row now names a picture gone.png, which the route below answers with 404
        // once released.
        answer("featuredController/select.do", pictures(backend.routes.get("featuredController/select.do"), "pictureurl", "gone.png"));
        CountDownLatch left = new CountDownLatch(1);
        // A one-element array lets the route's lambda report that it answered.
        boolean[] failed = {false};
        answer("image/featured/chips/gone.png", request -> {
            left.await(5, TimeUnit.SECONDS);
            failed[0] = true;
            return new Backend.Reply(404, "text/plain", new byte[0]);
        });
        ContainerActivity goods = open(Goods.class, "精选零食");
        row(((PullToRefreshListView) goods.findViewById(R.id.goods_list)).getRefreshableView(), "原味薯片").performClick();
        screen(shadowOf(goods).getNextStartedActivity()).pause().stop().destroy();
        left.countDown();
        // Waiting for the 404 to be sent, then settling, lets the failed load finish with no
        // screen left.
        await(() -> failed[0]);
        settle();
    }

    /** J33: a page of my orders that fails to load is asked again by the next pull-up, not skipped. */
    @Test
    public void failedOrdersPageLoadsAgain() throws Exception {
        JSONObject user = buyer();
        // order gives orders of the same user and state the same number, so each of the twelve
        // inserted rows gets a number of its own, 20240 to 202411.
        for (int i = 0; i < 12; i++) {
            order(user, 0).put("ordernumber", "2024" + i);
        }
        ContainerActivity orders = open(UserOrder.class, "我的订单");
        PullToRefreshListView view = (PullToRefreshListView) orders.findViewById(R.id.order_list);
        ListView list = view.getRefreshableView();
        // The first page holds 10 of the 12 orders.
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 10);
        boolean[] failed = {false};
        Backend.Handler server = backend.routes.get("ordersController/select.do");
        answer("ordersController/select.do", request -> {
            failed[0] = true;
            // A 500 reply with an empty body makes the page load fail.
            return new Backend.Reply(500, "text/plain", new byte[0]);
        });
        pullUp(view);
        await(() -> failed[0]);
        settle();
        // The original handler is put back, and the same pull must now fetch the page that failed:
        // 10 + 2 = 12 rows.
        answer("ordersController/select.do", server);
        pullUp(view);
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 12);
    }

    /** J32: a charge request the connection drops, or an unpaid answer, says "付款失败" and 支付宝 can be tapped again. */
    @Test
    public void paymentCanBeTriedAgain() throws Exception {
        JSONObject user = buyer();
        ContainerActivity pay = payFor(user);
        Backend.Handler server = backend.routes.get("pingController/getcharge.do");
        // A reply with no body to send drops the connection.
        answer("pingController/getcharge.do", request -> new Backend.Reply(200, "application/json", null));
        ListView payment = (ListView) pay.findViewById(R.id.pay_order_payment);
        // The first payment row is tapped by hand because charge would wait for a started activity
        // that never comes here.
        payment.performItemClick(payment.getChildAt(0), 0, 0);
        awaitToast("付款失败");
        assertNull(shadowOf(pay).getNextStartedActivity());

        answer("pingController/getcharge.do", server);
        Intent charge = charge(pay);
        // Toasts are cleared so the second 付款失败 wait is met by a new toast, not the first one.
        ShadowToast.reset();
        WXPayEntryActivity billing = Robolectric.buildActivity(WXPayEntryActivity.class, charge).setup().get();
        shadowOf(pay).receiveResult(charge, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        awaitToast("付款失败");
        // After the failed payment, a new tap again starts the billing activity.
        assertNotNull(charge(pay));
    }

    /** J32: paid, but the order can't be made: the user is told, not left believing it was. */
    @Test
    public void failedOrderAfterPaymentIsTold() throws Exception {
        JSONObject user = buyer();
        ContainerActivity pay = payFor(user);
        Intent charge = charge(pay);
        // The order route is made to fail only after the charge is back, so payment succeeds and
        // only creating the order fails.
        failing("ordersController/creat.do");
        shadowOf(pay).receiveResult(charge, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        awaitToast("付款成功");
        awaitToast("数据获取失败");
        assertEquals(List.of(), orders(user));
    }

    /** A new user of its own in the backend, logged in. */
    private JSONObject buyer() {
        // The seed user 13800000001 is cloned so the new row keeps its other fields; removing id
        // lets the insert give the copy its own id.
        JSONObject user = (JSONObject) backend.first("mobileuser", "account", "13800000001").clone();
        String account;
        do {
            // 1362900 followed by the serial padded to four digits, for example serial 7 gives
            // 13629000007; the loop moves on past accounts already taken.
            account = String.format("1362900%04d", ++serial);
        } while (backend.first("mobileuser", "account", account) != null);
        user.remove("id");
        user.put("account", account);
        user.put("username", "买家" + serial);
        backend.insert("mobileuser", user);
        // login answers the user row, which callers read id, account and username from.
        return login(account);
    }

    /** My cart holding these goods, opened as 我 → 购物车 opens it. */
    private ContainerActivity cart(JSONObject user, String... goods) throws Exception {
        for (String id : goods) {
            JSONObject row = new JSONObject();
            row.put("user", user.getString("id"));
            row.put("goods", id);
            // Each cart row is stamped with Backend.now() as its time.
            row.put("ordertime", Backend.now());
            backend.insert("shoppingcart", row);
        }
        ContainerActivity car = open(Car.class, "我的购物车");
        ListView list = (ListView) car.findViewById(R.id.car_list);
        // The cart is ready once it shows one row per goods given.
        await(() -> list.getChildCount() == goods.length);
        return car;
    }

    /** The goods list's row with this name tapped: the detail screen it opens. */
    private ContainerActivity detail(String name) throws Exception {
        ContainerActivity goods = open(Goods.class, "精选零食");
        row(((PullToRefreshListView) goods.findViewById(R.id.goods_list)).getRefreshableView(), name).performClick();
        return next(goods, ContainerActivity.class);
    }

    /** 结算 in the cart: the screen it opens in its place. */
    private ContainerActivity settle(ContainerActivity car) throws Exception {
        car.findViewById(R.id.car_order).performClick();
        // 结算 closes the cart and opens the confirm screen in its place.
        assertTrue(car.isFinishing());
        return next(car, ContainerActivity.class);
    }

    /** 确认 with this address: the pay screen it opens in its place. */
    private ContainerActivity pay(ContainerActivity confirm, String address) throws Exception {
        ((EditText) confirm.findViewById(R.id.confirm_address)).setText(address);
        confirm.findViewById(R.id.confirm_confirm).performClick();
        // 确认 likewise closes itself and opens the pay screen.
        assertTrue(confirm.isFinishing());
        ContainerActivity pay = next(confirm, ContainerActivity.class);
        settle();
        return pay;
    }

    /** Taps 支付宝: the payment screen's request, once the charge is back. */
    private Intent charge(ContainerActivity pay) throws Exception {
        ListView payment = (ListView) pay.findViewById(R.id.pay_order_payment);
        payment.performItemClick(payment.getChildAt(0), 0, 0);
        Intent[] started = new Intent[1];
        // The started intent is taken inside the wait, so it is read once the charge request has
        // answered and the next screen is started.
        await(() -> (started[0] = shadowOf(pay).getNextStartedActivity()) != null);
        assertEquals(WXPayEntryActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The screen an activity started, once the request before it has answered. */
    private ContainerActivity awaitNext(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        ContainerActivity next = Robolectric.buildActivity(ContainerActivity.class, started[0]).setup().get();
        settle();
        return next;
    }

    /** An order of the user's for 3 牛奶巧克力, in this state. */
    private JSONObject order(JSONObject user, int state) {
        JSONObject row = new JSONObject();
        row.put("mobileuser", user.getString("id"));
        row.put("account", user.getString("account"));
        // The number joins a fixed prefix, the account and the state, so one user's orders in
        // different states differ.
        row.put("ordernumber", "20240101" + user.getString("account") + state);
        row.put("good", "4");
        row.put("goodsname", "牛奶巧克力");
        row.put("amount", "3");
        row.put("money", "29.70");
        row.put("contact", "小王");
        row.put("contactphone", user.getString("account"));
        row.put("contactaddress", "学五楼 302");
        // The day is the single digit state + 1, which holds for states 0 to 8.
        row.put("ordertime", "2024-01-0" + (state + 1) + " 10:00:00");
        row.put("state", state);
        return backend.insert("orders", row);
    }

    private List<String> cartGoods(JSONObject user) {
        List<String> goods = new ArrayList<>();
        // The loop walks a copy of the table, so rows added or removed by the server meanwhile do
        // not disturb it.
        for (JSONObject row : new ArrayList<>(backend.table("shoppingcart"))) {
            if (row.getString("user").equals(user.getString("id"))) {
                goods.add(row.getString("goods"));
            }
        }
        return goods;
    }

    private List<JSONObject> orders(JSONObject user) {
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject row : new ArrayList<>(backend.table("orders"))) {
            // Comparing from the user's side keeps a row without an account from throwing.
            if (user.getString("account").equals(row.getString("account"))) {
                orders.add(row);
            }
        }
        return orders;
    }

    private void awaitToast(String text) throws Exception {
        await(() -> ShadowToast.showedToast(text));
    }

    /** The row of a list that shows this text, once it is shown. */
    private View row(ListView list, String text) throws Exception {
        View[] found = new View[1];
        await(() -> {
            // When several children show the text, the last one wins; the wait goes on until at
            // least one does.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The texts of the views with this id in the list's rows, in order. */
    private static List<String> names(ListView list, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(id);
            // Children without a view of this id, such as headers, are skipped.
            if (name != null) {
                names.add(((TextView) name).getText().toString());
            }
        }
        return names;
    }

    /** The pay screen for one 冰镇可乐 from my cart. */
    private ContainerActivity payFor(JSONObject user) throws Exception {
        ContainerActivity car = cart(user, "5");
        row((ListView) car.findViewById(R.id.car_list), "冰镇可乐").findViewById(R.id.car_selector).performClick();
        return pay(settle(car), "学五楼 302");
    }

    /** A screen started from this intent, kept to leave it. */
    private ActivityController<ContainerActivity> screen(Intent intent) throws Exception {
        ActivityController<ContainerActivity> screen = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        settle();
        return screen;
    }

    /** Taps a button and leaves the screen before its request answers. */
    private void leave(ActivityController<ContainerActivity> screen, int button) {
        (button == R.id.car_delete ? footer(screen.get(), button) : screen.get().findViewById(button)).performClick();
        screen.pause().stop().destroy();
    }

    /** Pulls the list up, as for its next page. */
    @SuppressWarnings("unchecked")
    private static void pullUp(PullToRefreshListView view) throws Exception {
        // The refresh listener is private in PullToRefreshBase, so it is read by reflection and
        // its pull-up callback is called directly, as a real pull-up gesture would call it.
        java.lang.reflect.Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(view)).onPullUpToRefresh(view);
    }

    /** A list's handler that answers as the server does, but with these picture names under the key (null: no key). */
    static Backend.Handler pictures(Backend.Handler server, String key, String names) {
        return request -> {
            // The wrapped handler's page is kept, and only its rows array is replaced.
            JSONObject page = (JSONObject) server.handle(request);
            JSONArray rows = new JSONArray();
            for (Object row : page.getJSONArray("rows")) {
                // Each row is copied before it is edited, so the edit stays off the rows the
                // wrapped handler returned.
                JSONObject copy = (JSONObject) ((JSONObject) row).clone();
                if (names == null) {
                    copy.remove(key);
                } else {
                    copy.put(key, names);
                }
                rows.add(copy);
            }
            page.put("rows", rows);
            return page;
        };
    }

    /** A button of the cart's footer (the rows' − button has the id of its 删除). */
    private static View footer(Activity car, int id) {
        // Searching from the parent of car_total finds the footer's button and not a row's button
        // with the same id.
        return ((ViewGroup) car.findViewById(R.id.car_total).getParent()).findViewById(id);
    }
}
