package com.oblalin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import com.oblalin.user.UserModel;

import oblalin.server.Backend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens in Robolectric against the backend stand-in, started once in-process on a
 * port of its own; the app is pointed at it by the oblalin.host setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static Backend backend;

    static {
        try {
            backend = new Backend(new File(System.getProperty("oblalin.data", "stubs/server/data")));
            System.setProperty("oblalin.host", "http://127.0.0.1:" + backend.start(0) + "/oblalin/");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Each test starts logged out: the app's statics outlive the preferences Robolectric clears. */
    @Before
    public void resetApp() throws Exception {
        java.lang.reflect.Field user = UserModel.class.getDeclaredField("userModel");
        user.setAccessible(true);
        user.set(null, null);
        Values.isConsumerType = false;
        Values.isupdate = false;
        Values.myActionDeleted = false;
        Values.isUserCenter = false;
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and waits until the condition holds (background requests answer meanwhile). */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the app's background work to settle. */
    protected void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in as the backend's user with this account, as a successful login leaves the preferences. */
    protected JSONObject login(String account) {
        JSONObject user = backend.first("mobileuser", "account", account);
        context().getSharedPreferences("preferences_login", Context.MODE_PRIVATE).edit().putBoolean("login", true).commit();
        context().getSharedPreferences("preferences_user", Context.MODE_PRIVATE).edit().putString("user_info", user.toJSONString()).commit();
        context().getSharedPreferences("preferences_values", Context.MODE_PRIVATE).edit().putBoolean("isConsumerType", false).commit();
        return user;
    }

    /** Opens a fragment screen in ContainerActivity, as jump(fragmentName, title) does. */
    protected ContainerActivity open(Class<?> fragment, String title) throws Exception {
        Intent intent = new Intent(context(), ContainerActivity.class);
        intent.putExtra("fragment", fragment.getName());
        intent.putExtra("title", title);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the activity another one started last, as Android would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the visible TextViews below a view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
