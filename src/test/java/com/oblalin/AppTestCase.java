package com.oblalin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.oblalin.user.UserModel;

import oblalin.server.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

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

    /** The activities and fragments this test made. */
    private final List<Object> screens = new ArrayList<>();

    /** The backend's paths that this test answers itself, with the handlers they had. */
    private final Map<String, Backend.Handler> replaced = new HashMap<>();

    /** Each test starts logged out: the app's statics outlive the preferences Robolectric clears. */
    @Before
    public void resetApp() throws Exception {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Screens());
        Field user = UserModel.class.getDeclaredField("userModel");
        user.setAccessible(true);
        user.set(null, null);
        Values.isConsumerType = false;
        Values.isupdate = false;
        Values.myActionDeleted = false;
        Values.isUserCenter = false;
    }

    /**
     * A test ends only once the background work that it started has finished (requests, tasks, image
     * loads) or can no longer reach the main looper: its screens' timers stop and the handlers that
     * the ad banner threads of screens still shown post through are pointed at a looper that has quit.
     */
    @After
    public void endBackgroundWork() throws Exception {
        HandlerThread ended = new HandlerThread("ended");
        ended.start();
        Looper dead = ended.getLooper();
        ended.quit();
        final List<Object> queues = new ArrayList<>();
        for (Object screen : screens) {
            for (Class<?> type = screen.getClass(); type.getName().startsWith("com."); type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object value = field.get(screen);
                    if (value instanceof Timer) {
                        ((Timer) value).cancel();
                    } else if (value instanceof Handler) {
                        field.set(screen, new Handler(dead));
                    } else if (value instanceof RequestQueue) {
                        queues.add(value);
                    }
                }
            }
        }
        Callable<Boolean> idle = () -> {
            // A queue is done when its requests have finished, or when it was stopped with its screen
            // and its dispatchers have ended.
            for (Object queue : queues) {
                Object requests = field(queue, "mCurrentRequests");
                synchronized (requests) {
                    if (!((Collection<?>) requests).isEmpty() && dispatching(queue)) {
                        return false;
                    }
                }
            }
            // The serial executor that runs every AsyncTask clears its active task only once the
            // last has finished.
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                if (field(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
                    return false;
                }
            }
            Object engine = field(ImageLoader.getInstance(), "engine");
            return (engine == null || idle(field(engine, "taskDistributor"))
                    && idle(field(engine, "taskExecutor")) && idle(field(engine, "taskExecutorForCachedImages")))
                    && shadowOf(Looper.getMainLooper()).isIdle();
        };
        // A pool's thread that has been handed a task but not yet begun it is not counted as
        // active, so all must be idle on two polls in a row.
        final boolean[] wasIdle = {false};
        try {
            await(() -> {
                boolean now = idle.call();
                boolean settled = now && wasIdle[0];
                wasIdle[0] = now;
                return settled;
            });
        } finally {
            backend.routes.putAll(replaced);
        }
    }

    /** Answers a backend path (e.g. "fileController/upload.do") with this handler until the test ends. */
    protected void answer(String path, Backend.Handler handler) {
        replaced.putIfAbsent(path, backend.routes.get(path));
        backend.on(path, handler);
    }

    /** Makes a backend path fail with a server error until the test ends. */
    protected void failing(String path) {
        answer(path, request -> new Backend.Reply(500, "text/plain", new byte[0]));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Whether a request queue's dispatcher threads are still running. */
    protected static boolean dispatching(Object queue) throws Exception {
        boolean alive = ((Thread) field(queue, "mCacheDispatcher")).isAlive();
        for (Thread dispatcher : (Thread[]) field(queue, "mDispatchers")) {
            alive |= dispatcher.isAlive();
        }
        return alive;
    }

    private static boolean idle(Object executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Records the activities and fragments a test makes. */
    private class Screens extends FragmentManager.FragmentLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            screens.add(activity);
            if (activity instanceof FragmentActivity) {
                ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(this, true);
            }
        }

        @Override
        public void onFragmentCreated(FragmentManager manager, Fragment fragment, Bundle savedInstanceState) {
            screens.add(fragment);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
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
        return controller(fragment, title).get();
    }

    /** The same, with its controller to take the screen through its lifecycle. */
    protected ActivityController<ContainerActivity> controller(Class<?> fragment, String title) throws Exception {
        Intent intent = new Intent(context(), ContainerActivity.class).putExtra("fragment", fragment.getName()).putExtra("title", title);
        ActivityController<ContainerActivity> screen = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        settle();
        return screen;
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
