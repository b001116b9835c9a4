/*
 * Robolectric tests that drive the own-profile screens against the static backend object, checking
 * both what the screens show and the rows and files the backend holds afterwards. Each test makes
 * a fresh user through newUser or me and logs in. It reaches a screen through the user centre,
 * through row, or through open, then taps views and menu items. Gallery picks are answered by
 * pick, which serves an in-memory picture through the shadow content resolver. Some tests wrap a
 * backend route in a handler that blocks on a latch, so a screen can be destroyed while its
 * request is out and the answer arrives later.
 */
package com.oblalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import com.oblalin.cityselect.CityDialog;
import com.oblalin.home.HomeActivity;
import com.oblalin.user.AlbumAdd;
import com.oblalin.user.ChangeHeadImage;
import com.oblalin.user.UserCenterActivity;
import com.oblalin.user.UserDetailModify;
import com.oblalin.user.UserInfo;
import com.smartown.oblalin.R;

import oblalin.server.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own profile: user centre, profile edit, avatar and album (J8-J12). */
public class ProfileTest extends AppTestCase {

    /** J8: 我 → 个人中心 shows my own centre, and 我的资料 my profile. */
    @Test
    public void ownCentreShowsProfile() throws Exception {
        JSONObject me = newUser("阿八");
        // 杭州 is set on the inserted row before login, and the last assertion expects it among the
        // profile texts.
        me.put("hometown", "杭州");
        login(me.getString("account"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        ((TabHost) home.findViewById(R.id.home_tab)).setCurrentTab(3);
        settle();
        home.findViewById(R.id.me_center).performClick();
        // loaded holds the test until the centre's toolbar title is non-empty, so the nickname
        // check cannot run before the user's data has come back.
        UserCenterActivity centre = loaded(next(home, UserCenterActivity.class));
        assertEquals("阿八", title(centre));
        assertTrue(texts(centre.getWindow().getDecorView()).containsAll(Arrays.asList("我冒的泡", "我的淘宝", "我的资料", "我的相册", "我的评论")));
        // On one's own centre the contact row is hidden.
        assertEquals(View.GONE, centre.findViewById(R.id.user_center_contact).getVisibility());
        centre.findViewById(R.id.user_center_info).performClick();
        ContainerActivity detail = next(centre, ContainerActivity.class);
        settle();
        assertEquals("我的资料", detail.getTitle());
        assertTrue(texts(detail.findViewById(R.id.container_content)).containsAll(Arrays.asList("阿八", me.getString("account"), "杭州")));
    }

    /** J9: 我的资料 → 修改: nickname, sex, hometown from CityDialog and sign are saved and shown. */
    @Test
    public void editProfile() throws Exception {
        JSONObject me = me("旧名");
        // row opens the centre for this user, taps the 我的资料 row and returns the controller of the
        // screen it started, so the screen can be paused and resumed later.
        ActivityController<ContainerActivity> detail = row(me, R.id.user_center_info);
        menu(detail.get(), R.id.user_modify);
        ContainerActivity modify = next(detail.get(), ContainerActivity.class);
        settle();
        ((EditText) modify.findViewById(R.id.user_info_modify_nick)).setText("新名");
        ((EditText) modify.findViewById(R.id.user_info_modify_sign)).setText("新签名");
        modify.findViewById(R.id.user_info_sex_modify).performClick();
        // Item 1 of the sex dialog is the one the saved row must read as 女 below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        modify.findViewById(R.id.user_info_hometown_modify).performClick();
        // The hometown picker is started for a result, so the test builds CityDialog from that
        // very intent and feeds its result back to the modify screen.
        Intent pick = shadowOf(modify).getNextStartedActivityForResult().intent;
        ActivityController<CityDialog> city = Robolectric.buildActivity(CityDialog.class, pick).setup();
        settle();
        city.get().findViewById(R.id.city_dialog_ok).performClick();
        ShadowActivity answer = shadowOf(city.get());
        // The chosen city is read from the dialog's result rather than hard-coded, so the test
        // does not depend on which city CityDialog starts on.
        String hometown = answer.getResultIntent().getStringExtra("resultdata");
        shadowOf(modify).receiveResult(pick, answer.getResultCode(), answer.getResultIntent());
        assertEquals(hometown, ((TextView) modify.findViewById(R.id.user_info_modify_home)).getText().toString());
        menu(modify, R.id.userinfo_ud);
        // The save request is asynchronous; the screen finishing is the sign that it has answered.
        await(modify::isFinishing);
        assertEquals("修改成功", toast());
        JSONObject row = backend.find("mobileuser", me.getString("id"));
        assertEquals(Arrays.asList("新名", "女", hometown, "新签名"), Arrays.asList(row.getString("username"),
                row.getString("sex"), row.getString("hometown"), row.getString("sign")));
        // Pausing and resuming the profile screen is what the following check expects to refresh
        // it with the saved values.
        detail.pause().resume();
        assertTrue(texts(detail.get().findViewById(R.id.container_content)).containsAll(Arrays.asList("新名", "女", hometown, "新签名")));
    }

    /** J10: 修改头像 → 选择图片 from the gallery → 应用 uploads the new head and drops the old one. */
    @Test
    public void changeAvatar() throws Exception {
        JSONObject me = newUser("换头像");
        String account = me.getString("account");
        // The head field names a folder under image/mobileuser/, and the file inside is named
        // after the account, so the old picture sits at
        // image/mobileuser/<account>_old/<account>.jpg.
        me.put("head", account + "_old");
        backend.files.put("image/mobileuser/" + account + "_old/" + account + ".jpg", picture());
        login(account);
        ContainerActivity screen = open(ChangeHeadImage.class, "修改头像");
        pick(screen, R.id.head_delete);
        screen.findViewById(R.id.head_apply).performClick();
        // Success needs both the screen closing and the old head folder emptied on the server.
        await(() -> screen.isFinishing() && backend.pictures("mobileuser", account + "_old").isEmpty());
        assertEquals("修改头像成功", toast());
        String head = backend.find("mobileuser", me.getString("id")).getString("head");
        // The new head is a new folder name whose only picture is again <account>.jpg.
        assertEquals(account + ".jpg", backend.pictures("mobileuser", head));
        // The stored user JSON in preferences must carry the new head too, so other screens read
        // the new picture.
        assertTrue(context().getSharedPreferences("preferences_user", 0).getString("user_info", "").contains(head));
    }

    /** J10 rule: 应用 before a picture is picked says 请选择图片 and keeps the head. */
    @Test
    public void applyWithoutPictureIsRefused() throws Exception {
        JSONObject me = me("没选图");
        ContainerActivity screen = open(ChangeHeadImage.class, "修改头像");
        screen.findViewById(R.id.head_apply).performClick();
        settle();
        assertEquals("请选择图片", toast());
        assertFalse(screen.isFinishing());
        // A fresh user's head is the empty string, and it must stay so.
        assertEquals("", backend.find("mobileuser", me.getString("id")).getString("head"));
    }

    /** J9/J10 errors: when the server no longer knows me, saving the profile and the head say so and stay. */
    @Test
    public void serverRefusalsReachTheScreen() throws Exception {
        JSONObject me = me("已注销");
        // Removing the row makes the server answer as if the account had been deleted, while the
        // app stays logged in.
        backend.table("mobileuser").remove(me);
        ContainerActivity head = open(ChangeHeadImage.class, "修改头像");
        pick(head, R.id.head_delete);
        head.findViewById(R.id.head_apply).performClick();
        await(() -> "修改头像失败".equals(toast()));
        assertFalse(head.isFinishing());
        ContainerActivity modify = open(UserDetailModify.class, "修改资料");
        menu(modify, R.id.userinfo_ud);
        await(() -> "用户不存在".equals(toast()));
        assertFalse(modify.isFinishing());
    }

    /** J10/J11 errors: a failed picture upload keeps the screen: the head stays, says 修改头像失败; 上传 keeps the picked photo. */
    @Test
    public void failedUploadsStay() throws Exception {
        JSONObject me = me("传不上");
        // The upload route is made to fail, as the 修改头像失败 expectation below shows.
        failing("fileUtilController/uploadimage.do");
        ContainerActivity head = open(ChangeHeadImage.class, "修改头像");
        pick(head, R.id.head_delete);
        head.findViewById(R.id.head_apply).performClick();
        await(() -> "修改头像失败".equals(toast()));
        settle();
        assertFalse(head.isFinishing());
        assertEquals("", backend.find("mobileuser", me.getString("id")).getString("head"));
        ContainerActivity add = open(AlbumAdd.class, "添加相片");
        pick(add, R.id.album_image_add_bt);
        menu(add, R.id.albumupload);
        // The album upload is done once its loading dialog is no longer added; nothing else on
        // screen changes when it fails.
        await(() -> {
            for (Fragment fragment : add.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof LoadingDialog && fragment.isAdded()) {
                    return false;
                }
            }
            return true;
        });
        // The screen stays open, so the picked photo is not lost.
        assertFalse(add.isFinishing());
    }

    /** J10: leaving 修改头像 once the head is changed, or 资料 while it loads, does not crash when the answer comes. */
    @Test
    public void leaveWhileRequestIsOut() throws Exception {
        JSONObject me = me("走开");
        CountDownLatch left = new CountDownLatch(1);
        // The original select handler is kept so the wrapper can answer exactly as the server
        // would once released.
        Backend.Handler info = backend.routes.get("mobileUserController/select.do");
        answer("mobileUserController/select.do", request -> {
            // The wait is bounded at 10 seconds so a missing countDown cannot hang the run.
            left.await(10, TimeUnit.SECONDS);
            return info.handle(request);
        });
        ActivityController<ContainerActivity> head = controller(ChangeHeadImage.class, "修改头像");
        pick(head.get(), R.id.head_delete);
        head.get().findViewById(R.id.head_apply).performClick();
        await(() -> "修改头像成功".equals(toast()));
        // Both screens are destroyed while the select request is still blocked, so its answer
        // lands after they are gone.
        head.pause().stop().destroy();
        controller(UserInfo.class, "我的资料").pause().stop().destroy();
        // Only now is the server allowed to answer the requests held back earlier.
        left.countDown();
        String saved = backend.find("mobileuser", me.getString("id")).getString("head");
        // The saved head reaching preferences shows the late answer was still handled without a
        // live screen; settle then lets any leftover callbacks run.
        await(() -> context().getSharedPreferences("preferences_user", 0).getString("user_info", "").contains(saved));
        settle();
    }

    /** J11: 我的相册 → 添加: two pictures picked, one dropped with ✕, 上传 → the album shows the one uploaded. */
    @Test
    public void addPhotoToAlbum() throws Exception {
        JSONObject me = me("加相片");
        String account = me.getString("account");
        ActivityController<ContainerActivity> album = row(me, R.id.user_center_album);
        GridView grid = (GridView) album.get().findViewById(R.id.album_image);
        // A new user's album starts empty.
        assertEquals(0, grid.getCount());
        menu(album.get(), R.id.album_add);
        ContainerActivity add = next(album.get(), ContainerActivity.class);
        settle();
        pick(add, R.id.album_image_add_bt);
        // Two picks add two pictures to the strip, each with its own random content uri.
        pick(add, R.id.album_image_add_bt);
        RecyclerView strip = (RecyclerView) add.findViewById(R.id.album_image_add);
        await(() -> strip.getChildCount() == 2);
        // ✕ on the first picture drops it, so only the second is uploaded.
        strip.getChildAt(0).findViewById(R.id.list_image_item_delete).performClick();
        await(() -> strip.getChildCount() == 1);
        menu(add, R.id.albumupload);
        await(add::isFinishing);
        String uploaded = backend.pictures("mobileuser", account);
        // The one uploaded file's name is 17 digits and .jpg.
        assertTrue(uploaded, uploaded.matches("\\d{17}\\.jpg"));
        // Resuming the album reloads it, after which the grid shows one photo and the empty-album
        // welcome is hidden.
        album.pause().resume();
        await(() -> grid.getCount() == 1);
        assertEquals(View.GONE, album.get().findViewById(R.id.album_welcom).getVisibility());
    }

    /** J12: long-press a photo in my album → 是 removes it from the grid and from the server. */
    @Test
    public void deletePhoto() throws Exception {
        JSONObject me = me("删相片");
        String folder = "image/mobileuser/" + me.getString("account") + "/";
        backend.files.put(folder + "a.jpg", picture());
        backend.files.put(folder + "b.jpg", picture());
        GridView grid = (GridView) row(me, R.id.user_center_album).get().findViewById(R.id.album_image);
        await(() -> grid.getCount() == 2);
        // The listener is called directly on position 0, the first photo, here a.jpg.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要删除这张相片？", shadowOf(dialog).getTitle());
        // The confirmation sits on the dialog's negative button, so that is the one pressed for 是.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> grid.getCount() == 1 && !backend.files.containsKey(folder + "a.jpg"));
        assertNotNull(backend.files.get(folder + "b.jpg"));
    }

    /** J13 rule: another user's album says 这家伙很懒，什么都没留下... and offers neither 添加 nor delete. */
    @Test
    public void anotherUsersAlbumIsReadOnly() throws Exception {
        JSONObject other = newUser("懒人");
        // Logging in as a second user after creating the first makes the album viewed someone
        // else's.
        me("看相册");
        ContainerActivity album = row(other, R.id.user_center_album).get();
        assertTrue(texts(album.findViewById(R.id.container_content)).contains("这家伙很懒，什么都没留下..."));
        assertEquals(View.INVISIBLE, album.findViewById(R.id.album_tips).getVisibility());
        // No long-press listener means photos there cannot be deleted.
        assertNull(((GridView) album.findViewById(R.id.album_image)).getOnItemLongClickListener());
        assertNull(shadowOf(album).getOptionsMenu().findItem(R.id.album_add));
    }

    /** A user of my own in the backend, copied from a seed user (SocialTest's too). */
    static JSONObject newUser(String name) {
        // Passing true makes the fastjson object keep its keys in insertion order.
        JSONObject user = new JSONObject(true);
        // All fields are copied from the seed user 13800000002, then id is removed so the insert
        // gives the copy an id of its own.
        user.putAll(backend.first("mobileuser", "account", "13800000002"));
        user.remove("id");
        String account;
        do {
            // 135 followed by eight zero-padded digits gives an 11-digit account, for example
            // nextInt returning 42 gives 13500000042; the loop draws again while that account
            // already exists.
            account = String.format("135%08d", ThreadLocalRandom.current().nextInt(100000000));
        } while (backend.first("mobileuser", "account", account) != null);
        user.put("account", account);
        user.put("username", name);
        // The token is derived from the account, so each user's token is distinct too.
        user.put("token", "token-" + account);
        return backend.insert("mobileuser", user);
    }

    private UserCenterActivity centre(JSONObject user) throws Exception {
        Intent intent = new Intent(context(), UserCenterActivity.class).putExtra("account", user.getString("account"));
        return loaded(Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get());
    }

    private UserCenterActivity loaded(UserCenterActivity centre) throws Exception {
        // The centre's title stays empty until the user's nickname has loaded.
        await(() -> title(centre).length() > 0);
        return centre;
    }

    /** The user centre's title: the user's nickname once loaded. */
    static String title(UserCenterActivity centre) {
        CharSequence title = ((Toolbar) centre.findViewById(R.id.user_center_toolbar)).getTitle();
        // An unset toolbar title reads as "", so callers can test the length without a null check.
        return title == null ? "" : title.toString();
    }

    /** The user's centre → one of its rows: the screen it opens, loaded. */
    private ActivityController<ContainerActivity> row(JSONObject user, int row) throws Exception {
        UserCenterActivity centre = centre(user);
        centre.findViewById(row).performClick();
        // The row's tap starts a ContainerActivity; building it from that intent opens the same
        // screen the app asked for.
        ActivityController<ContainerActivity> screen = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(centre).getNextStartedActivity()).setup();
        settle();
        return screen;
    }

    /** A new user, logged in. */
    private JSONObject me(String name) {
        JSONObject me = newUser(name);
        login(me.getString("account"));
        return me;
    }

    /** Taps a pick button and answers the gallery with a picture the content resolver can open. */
    private void pick(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A random media id below 1,000,000 keeps two picks in one test from sharing a uri.
        Uri uri = Uri.parse("content://media/external/images/media/" + ThreadLocalRandom.current().nextInt(1000000));
        byte[] bytes = picture();
        // The supplier makes a new stream on each open, so the app can read the picture more than
        // once from the start.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // RESULT_OK with the uri as data is how the gallery's answer reaches onActivityResult.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /** Taps an item of the screen's options menu, which must offer it. */
    private static void menu(Activity screen, int item) {
        // Asserting the item first makes a missing menu item fail here instead of the click doing
        // nothing.
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(item));
        shadowOf(screen).clickMenuItem(item);
    }

    private static byte[] picture() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 600 × 450 bitmap compressed to PNG gives real image bytes the app can decode.
        Bitmap.createBitmap(600, 450, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
