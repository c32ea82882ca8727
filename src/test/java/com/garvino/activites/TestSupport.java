package com.garvino.activites;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.model.personinfo.PortraitServer;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.UserAuthManager;

import com.loopj.android.http.JsonHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Shared set-up for the job tests: the stand-in server, reset singletons, looper pumping and a signed-in user. */
public final class TestSupport {
    /** A condition that pump() waits for. */
    public interface Cond {
        boolean ok() throws Exception;
    }

    private static StubServer server;

    private TestSupport() {
    }

    /** The stand-in server, started once per JVM. */
    public static synchronized StubServer server() {
        if (server == null) server = StubServer.start();
        return server;
    }

    /** Starts the server and clears the process-wide state that would leak from one test into the next (call in @Before). */
    public static StubServer reset() {
        StubServer s = server();
        ComeOnClient old = (ComeOnClient) getStatic(ComeOnClient.class, "_client");
        if (old != null) {
            try {
                old.close();
            } catch (RuntimeException e) {
                // the receiver belonged to the previous test's application
            }
        }
        setStatic(ComeOnClient.class, "_client", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(Root.class, "singleton", null);
        setStatic(UserAuthManager.class, "shareManager", null);
        setStatic(DataManager.class, "dataManager", null);
        setStatic(ListDataStorage.class, "listDataStorage", null);
        setStatic(ListDataStorage.class, "userId", null);
        setStatic(WelcomeActivity.class, "mBeenCreated", null);
        Application app = RuntimeEnvironment.getApplication();
        // install-time permissions of a targetSdk 22 app
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                "android.permission.READ_PRIVILEGED_PHONE_STATE", Manifest.permission.ACCESS_FINE_LOCATION);
        return s;
    }

    /** A signed POST, PUT or DELETE of the signed-in user through the app's client; returns the JSON answer. */
    public static JSONObject send(String method, String path, JSONObject body) throws Exception {
        final JSONObject[] out = new JSONObject[1];
        JsonHttpResponseHandler h = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                out[0] = response;
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        String url = Root.getInstance(app).getServerUrl() + path;
        StringEntity e = new StringEntity(body.toString(), "UTF-8");
        AuthedAsyncHttpClient c = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
        if (method.equals("PUT")) c.put(app, url, null, e, "application/json", h);
        else if (method.equals("DELETE")) c.delete(app, url, h);
        else c.post(app, url, null, e, "application/json", h);
        pump(new Cond() {
            public boolean ok() {
                return out[0] != null;
            }
        }, 10000);
        return out[0];
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void pump(Cond cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (cond.ok()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper for the given time (lets pending answers arrive). */
    public static void settle(long ms) {
        final long end = System.currentTimeMillis() + ms;
        pump(new Cond() {
            public boolean ok() {
                return System.currentTimeMillis() >= end;
            }
        }, ms + 1000);
    }

    /**
     * Binds the phone +86 mobile the way BindPhoneNumberActivity does (UserAuthManager.sendSmsCode, then bindPhoneNum with the
     * server's code) and returns the screen the bind opened: PersonalInfoRegisterActivity for a new user, else MainActivity.
     */
    public static Intent bind(final String mobile) {
        final Application app = RuntimeEnvironment.getApplication();
        final UserAuthManager auth = UserAuthManager.shareUserAuthManager(app);
        final String before = server().lastSmsCode("86", mobile);
        auth.sendSmsCode("86", mobile);
        pump(new Cond() {
            public boolean ok() {
                String code = server.lastSmsCode("86", mobile);
                return code != null && !code.equals(before);
            }
        }, 10000);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        auth.bindPhoneNum(activity, "86", mobile, server.lastSmsCode("86", mobile));
        final Intent[] next = new Intent[1];
        try {
            pump(new Cond() {
                public boolean ok() {
                    next[0] = shadowOf(app).getNextStartedActivity();
                    return next[0] != null && next[0].getComponent() != null
                            && !next[0].getComponent().getClassName().equals(Activity.class.getName());
                }
            }, 15000);
        } catch (AssertionError e) {
            throw new AssertionError("bind of " + mobile + " opened no screen; bound: " + auth.isPhoneBounded()
                    + ", last toast: " + ShadowToast.getTextOfLatestToast() + ", server log: " + server.recentLog(), e);
        }
        return next[0];
    }

    /**
     * Binds the phone (see bind), gives a new user the nickname through PortraitServer and caches the profile, as the app
     * stands after binding and registration. Returns the user id; the intents the bind started are consumed.
     */
    public static long signIn(final String mobile, String nickname) {
        final Application app = RuntimeEnvironment.getApplication();
        final UserAuthManager auth = UserAuthManager.shareUserAuthManager(app);
        Intent next = bind(mobile);
        final boolean[] done = new boolean[2];
        if (next.getComponent().getClassName().equals(PersonalInfoRegisterActivity.class.getName())) {
            new PortraitServer(app).asyncSetAvatarAndNickName(nickname, null, new PortraitServer.CompleteHandler() {
                public void onSuccess() {
                    done[0] = true;
                }

                public void onFailure() {
                    done[0] = done[1] = true;
                }
            });
            pump(new Cond() {
                public boolean ok() {
                    return done[0];
                }
            }, 10000);
            if (done[1]) throw new AssertionError("profile not stored");
        }
        done[0] = false;
        DataManager.sharedInstance(app).getUserDataStorage().load(String.valueOf(auth.getUserId_2()), new DataStorage.AsyncHandler() {
            public void onLoadingComplete(String key) {
                done[0] = true;
            }

            public void onFailure(String key) {
                done[0] = true;
            }
        });
        pump(new Cond() {
            public boolean ok() {
                return done[0] && ProjectUtil.getProfile(app) != null;
            }
        }, 10000);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the bind opened
        }
        return auth.getUserId_2();
    }

    /** Pulls the list down from its top and lets go, as a finger does. */
    public static void pull(android.view.View p) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 16; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 16 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, 10 + Math.min(i, 15) * 40, 0);
            p.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The visible texts under a view, in layout order. */
    public static java.util.List<String> texts(android.view.View v) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        collect(v, out, null);
        return out;
    }

    /** The first visible view under root whose text is the given one, or null. */
    public static android.view.View byText(android.view.View root, String text) {
        android.view.View[] found = new android.view.View[1];
        collect(root, new java.util.ArrayList<String>(), new Object[]{text, found});
        return found[0];
    }

    private static void collect(android.view.View v, java.util.List<String> out, Object[] find) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
                android.view.View[] found = find == null ? null : (android.view.View[]) find[1];
                if (found != null && found[0] == null && t.toString().equals(find[0])) found[0] = v;
            }
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out, find);
        }
    }

    /** Points one of Root's server URLs ("serverUrl", "loginServerUrl") where nothing listens, as when the server is out of reach. */
    public static void outOfReach(String urlField) {
        try {
            Field f = Root.class.getDeclaredField(urlField);
            f.setAccessible(true);
            f.set(Root.getInstance(RuntimeEnvironment.getApplication()), "http://127.0.0.1:1/"); // nothing listens there
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object getStatic(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
