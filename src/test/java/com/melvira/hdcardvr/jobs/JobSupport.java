package com.melvira.hdcardvr.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvira.hdcardvr.MstarCameraApplication;
import com.melvira.hdcardvr.di.ApplicationComponent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

/** Shared by program B's job tests: this helper's address, the app's component, waiting, a view that records. */
final class JobSupport {
    static final String HOST = "127.0.0.91";

    private JobSupport() {
    }

    static ApplicationComponent component() {
        return ((MstarCameraApplication) RuntimeEnvironment.getApplication()).getComponent();
    }

    /** Runs the main looper until done holds (the presenters answer on it), at most 10 s. */
    static void waitFor(Check done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** A presenter's view that keeps the arguments of each call, by method name. */
    static <V> V recorder(Class<V> view, Map<String, Object[]> calls) {
        return view.cast(Proxy.newProxyInstance(view.getClassLoader(), new Class<?>[]{view}, (p, m, args) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == args[0] : 0;
            calls.put(m.getName(), args == null ? new Object[0] : args);
            return null;
        }));
    }

    /** The LY stand-in's own answer to a command, asked as the phone asks it. */
    static String ask(int port, String cmd) throws Exception {
        try (InputStream in = new URL("http://" + HOST + ":" + port + "/?custom=1&cmd=" + cmd).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, Object[]> calls() {
        return new ConcurrentHashMap<>();
    }
}
