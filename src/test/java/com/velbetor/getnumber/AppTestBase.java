package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import queueserver.QueueServer;

/**
 * Runs the app as Android would, under Robolectric, against the queue-server stand-in on
 * 127.0.0.1, started on a copy of its data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    QueueServer server;
    List<HttpServer> proxies = new ArrayList<>();
    Path data;
    MyData my;

    @Before
    public void startServer() throws IOException {
        data = Files.createTempDirectory("queue-data");
        Path from = Paths.get("stubs/server/data");
        try (Stream<Path> all = Files.walk(from)) {
            for (Path f : (Iterable<Path>) all::iterator) {
                Path to = data.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        server = new QueueServer(0, data);
        my = (MyData) RuntimeEnvironment.getApplication();
        grantStorage();
    }

    @After
    public void stopServer() {
        server.stop();
        for (HttpServer proxy : proxies) proxy.stop(0);
    }

    /**
     * A server in front of the stand-in: it hands on each of its replies as rewrite(request,
     * reply) returns it, and answers 404 where that is null. Returns its port.
     */
    int proxy(BiFunction<String, String, String> rewrite) throws IOException {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            String request = ex.getRequestURI().toString(), reply;
            try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + request).openStream()) {
                reply = rewrite.apply(request, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                reply = null;
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        proxy.start();
        proxies.add(proxy);
        return proxy.getAddress().getPort();
    }

    void grantStorage() {
        shadowOf((Application) my).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            LockSupport.parkNanos(20_000_000);
        }
        fail("timed out");
    }

    /** Runs the main looper for half a second of real time, so that a request the app started would have come back. */
    static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits until from has started another screen. */
    static void awaitStart(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
    }

    /** Starts the screen that from recorded, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    static <T extends View> List<T> views(View root, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && filter.test(type.cast(root))) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type, filter));
        }
        return found;
    }

    static TextView text(Activity activity, String startsWith) {
        return views(activity.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().startsWith(startsWith)).get(0);
    }

    LoginActivity typeLogin(String ip, String port, String id) {
        LoginActivity login = start(LoginActivity.class, null);
        shadowOf(login).clearNextStartedActivities();
        List<EditText> fields = views(login.getWindow().getDecorView(), EditText.class, v -> true);
        fields.get(0).setText(ip);
        fields.get(1).setText(port);
        fields.get(2).setText(id);
        views(login.getWindow().getDecorView(), ImageView.class, v -> true).get(0).performClick();
        return login;
    }

    /** Logs in to kiosk id and waits for the command screen to be started. */
    LoginActivity login(String id) {
        return login(server.getPort(), id);
    }

    /** Logs in to kiosk id at port and waits for the command screen to be started. */
    LoginActivity login(int port, String id) {
        LoginActivity login = typeLogin("127.0.0.1", String.valueOf(port), id);
        awaitStart(login);
        return login;
    }

    GetNumberCmdUILayoutActivity commandScreen(String id) {
        return next(login(id), GetNumberCmdUILayoutActivity.class);
    }

    GetNumberCmdUILayoutActivity commandScreen(int port, String id) {
        return next(login(port, id), GetNumberCmdUILayoutActivity.class);
    }

    static int color(Drawable d) {
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : ((BitmapDrawable) d).getBitmap().getPixel(0, 0);
    }

    /** The command screen's input, the one view with a hint. */
    static TextView input(GetNumberCmdUILayoutActivity cmd) {
        return views(cmd.getWindow().getDecorView(), TextView.class, v -> v.getHint() != null).get(0);
    }

    /** The lower label of the get-number button of queue, where its wait count shows. */
    static TextView count(GetNumberCmdUILayoutActivity cmd, String queue) {
        return views(tappable(cmd, queue), TextView.class, v -> v.getText().toString().startsWith("Waiting")).get(0);
    }

    /** The view that takes the tap for the node showing text. */
    static View tappable(Activity activity, String text) {
        View v = text(activity, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    static void key(Activity activity, int key) {
        views(activity.getWindow().getDecorView(), View.class, v -> Integer.valueOf(key).equals(v.getTag())).get(0).performClick();
    }

    /** Runs the main looper's clock forward by millis. */
    static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the command screen's one-second tap lock run out. */
    static void unlockTaps() {
        idleFor(1000);
    }

    /** Types the digits and taps the get-number button of the queue labelled queue. */
    static void takeNumber(GetNumberCmdUILayoutActivity cmd, String queue, int... digits) {
        for (int d : digits) key(cmd, d == 0 ? 10 : d);
        tappable(cmd, queue).performClick();
    }

    /** Types code into the dialog the button labelled button opens, confirms, and waits for the answer. */
    static String codeDialog(Activity activity, String button, String code) {
        unlockTaps();
        tappable(activity, button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        views(dialog.getWindow().getDecorView(), EditText.class, v -> true).get(0).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return latestDialogMessage();
    }

    /** A ticket taken by another client of kiosk id; returns its code. */
    String ticketCode(String kiosk, String sn) throws IOException {
        String session = get("getnumber.cgi?q=0&p=" + kiosk).replaceAll(".*<id>(.*)</id>.*", "$1");
        return get("getnumber.cgi?q=1&id=" + session + "&lastthree=---&sn=" + sn).replaceAll(".*<rk>(.*)</rk>.*", "$1");
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** A request the test makes itself, as another client of the queue server. */
    String get(String pathAndQuery) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/cgi-bin/" + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
