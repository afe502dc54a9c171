package com.renvolia.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renvolia.docsonone.DocsOnOneMainApplication;
import com.renvolia.docsonone.IntroActivity;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingService;
import com.renvolia.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app in Robolectric as a phone runs it, from the manifest's launcher activity with its
 * Application, against the backend at -Dserver (the app's config and shared settings settings
 * point there). It does the host's part: runs the services the app binds, decodes media (every
 * file lasts -Dmedia.seconds, 600 by default) and completes the downloads the app queues. Then it
 * performs -Dactions, separated by ';':
 * tap:TEXT, tap:id/NAME, type:id/NAME=TEXT, menu:TITLE, back, wait:SECONDS, key:NAME (a media
 * button, e.g. key:MEDIA_PLAY_PAUSE, to the receivers the manifest declares for it).
 * After the start and each action it prints the activity on top, the texts on screen and the
 * on-demand player, and saves the screen as target/screens/NN.png; it ends when the app closes.
 * Like a phone, the device has one app that takes shared text; an activity started outside the app
 * is printed, a chooser with the subject and text it hands on.
 * Not a test: run it with mvn test -Dtest=AppRun (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    /**
     * The back stack: the last controller is the activity on top, and the stack is empty once the
     * app has closed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private DocsOnOneMainApplication app;
    private int step = 0;

    @Test
    public void run() throws Exception {
        app = (DocsOnOneMainApplication) RuntimeEnvironment.getApplication();
        String server = System.getProperty("server", "http://localhost:8080");
        app.settings.set(IntroActivity.CONFIG_URL_KEY, server + "/config.xml");
        app.settings.set(IntroActivity.SHARED_SETTINGS_URL_KEY, server + "/shared_settings_android.json.enc");
        app.settings.save();
        Host.serve(app, StreamingService.class);
        Host.serve(app, OnDemandService.class);
        Host.serve(app, AimChromecastService.class);
        // Milliseconds: the default of 600 s gives every media file 600000 ms.
        Host.decodeMedia(Integer.getInteger("media.seconds", 600) * 1000);
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.example.messages";
        share.activityInfo.name = "com.example.messages.ShareActivity";
        // One activity outside the app answers plain-text ACTION_SEND, so a share resolves to it
        // as on a phone with one such app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        // Waits at most 30 s of real time for the framework, or for a dialog such as an error.
        // Each settle may end after a second of quiet before startup is done.
        long end = System.currentTimeMillis() + 30_000;
        while (!app.frameworkInitialised && ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            settle();
        }
        // One more settle, so the first screen finishes after the flag turns true.
        settle();
        report("start");
        for (String action : System.getProperty("actions", "").split(";")) {
            // An empty -Dactions gives one empty string, which is skipped. Once the app has
            // closed, the remaining actions are neither performed nor reported.
            if (action.trim().isEmpty() || stack.isEmpty()) continue;
            perform(action.trim());
            report(action.trim());
        }
    }

    private Activity top() {
        // Callers check the stack first; on an empty stack this throws.
        return stack.get(stack.size() - 1).get();
    }

    /** The activity it covers is paused, and stopped once the new one shows. */
    private void start(Intent intent) throws Exception {
        ActivityController<? extends Activity> covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (covered != null) covered.pause();
        // The intent must name its component. The class is loaded by that name and must be an
        // Activity, else asSubclass throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the new activity through create, start, resume and visible.
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (covered != null) covered.stop();
    }

    /** Follows the activities started and finished, and completes queued downloads. */
    private boolean follow() throws Exception {
        boolean changed = false;
        // Drains every intent started since the last call, and each one counts as a change.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
            // Only the app's own explicit activities are pushed. Anything else, a chooser
            // included, is only printed, together with the intent it wraps.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
            } else {
                Intent chosen = next.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("   started: " + next + (chosen == null ? "" : " " + chosen + "\n   subject: "
                        + chosen.getStringExtra(Intent.EXTRA_SUBJECT) + "\n   text: " + chosen.getStringExtra(Intent.EXTRA_TEXT)));
            }
        }
        // one finished under another goes at once; one finished on top shows the one under it again
        for (int i = stack.size() - 2; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) stack.remove(i).destroy();
        }
        // A finished top reveals the next one, which may itself be finishing, so this repeats. The
        // order is as on a device: pause the finished one, restart and resume the one under it,
        // then stop and destroy the finished one.
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            finished.pause();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            finished.stop().destroy();
            changed = true;
        }
        // Runs on every call, so a download queued in any step completes within the next 50 ms
        // round. It does not count as a change.
        completeDownloads();
        return changed;
    }

    /** The download manager's part: fetches each queued file to its destination. */
    private void completeDownloads() throws Exception {
        DownloadManager downloads = app.podcastDownloadManager;
        Cursor queued = downloads.query(new DownloadManager.Query());
        for (boolean more = queued.moveToFirst(); more; more = queued.moveToNext()) {
            DownloadManager.Request request = shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
            // settle calls this repeatedly, so a finished request is skipped rather than fetched
            // again.
            if (shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            // The destination is a file URI; only its path is written.
            File file = new File(Uri.parse(shadowOf(request).getDestination().toString()).getPath());
            file.getParentFile().mkdirs();
            long size = 0;
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read gives -1 at the end. With a non-empty buffer it never gives 0, so > 0 stops
                // only there.
                for (int read; (read = in.read(buffer)) > 0; size += read) out.write(buffer, 0, read);
            }
            // Total and bytes so far are made equal, so the app's queries see a complete download.
            shadowOf(request).setTotalSize(size);
            shadowOf(request).setBytesSoFar(size);
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    /** Lets the app's threads and the main looper work, as time goes by, until nothing changes for a second. */
    private void settle() throws Exception {
        // quiet is the real time of the last change. The loop ends after 1 s of real time without
        // a change, after 10 s in all, or when the app closes. Each round advances the looper by
        // 50 ms and sleeps 50 ms so the app's threads can run.
        long quiet = System.currentTimeMillis();
        long end = quiet + 10_000;
        while (!stack.isEmpty() && System.currentTimeMillis() - quiet < 1000 && System.currentTimeMillis() < end) {
            Host.play(Duration.ofMillis(50));
            // a frame is drawn, which also moves scrolling views on
            screen();
            if (follow()) quiet = System.currentTimeMillis();
            Thread.sleep(50);
        }
    }

    private void perform(String action) throws Exception {
        // "tap:id/x" gives verb "tap" and what "id/x"; "back" gives what "". Only the first colon
        // splits, so the rest may contain more.
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String what = action.substring(verb.length()).replaceFirst("^:", "");
        switch (verb) {
            case "tap":
                tap(find(what));
                break;
            // The view is found by the part before the first '=', and everything after it becomes
            // the text, further '=' included. Without '=', substring throws.
            case "type":
                ((TextView) find(what.substring(0, what.indexOf('=')))).setText(what.substring(what.indexOf('=') + 1));
                break;
            case "menu":
                // PopupMenu only supplies an empty Menu, which the activity fills as its options
                // menu. Titles match ignoring case, and the last match wins.
                Menu menu = new PopupMenu(top(), top().getWindow().getDecorView()).getMenu();
                top().onCreateOptionsMenu(menu);
                MenuItem item = null;
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(what)) item = menu.getItem(i);
                }
                if (item == null) throw new IllegalArgumentException("no menu item " + what);
                shadowOf(top()).clickMenuItem(item.getItemId());
                break;
            case "back":
                // Back cancels a showing dialog first, as on a device, which runs its cancel
                // listener. Only without one does it go to the activity as a key down and up.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                } else {
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            case "key":
                // what is a KeyEvent constant without its KEYCODE_ prefix; an unknown name throws
                // NoSuchFieldException.
                int code = KeyEvent.class.getField("KEYCODE_" + what).getInt(null);
                for (int press : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    // Sent only within the app's package, once for down and once for up.
                    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(press, code)));
                }
                break;
            case "wait":
                // This is looper time, not real time: wait:5 passes 5 s in five steps, each
                // running what falls due.
                for (int second = 0; second < Integer.parseInt(what); second++) Host.play(Duration.ofSeconds(1));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        // Every action ends with settle, so report sees the screen after its effects.
        settle();
    }

    /** The roots on screen: the top activity's window, and a dialog over it. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts; an older one still showing is not among the roots.
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /**
     * "id/NAME" by id, else the shown view whose text or description is the text, one that can be
     * clicked first; dialogs first.
     */
    private View find(String what) {
        List<View> roots = roots();
        // Starts from the last root, so a dialog is searched before the window under it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found;
            if (what.startsWith("id/")) {
                // The app's ids come first, then the platform's, e.g. id/button1 of an
                // AlertDialog.
                int id = app.getResources().getIdentifier(what.substring(3), "id", app.getPackageName());
                if (id == 0) id = app.getResources().getIdentifier(what.substring(3), "id", "android");
                found = id == 0 ? null : roots.get(i).findViewById(id);
            } else {
                found = byText(roots.get(i), what, true);
                // Within each root a clickable match wins, but a dialog's non-clickable match
                // still beats a clickable one in the window.
                if (found == null) found = byText(roots.get(i), what, false);
            }
            if (found != null) return found;
        }
        throw new IllegalArgumentException("nothing on screen is " + what);
    }

    private static View byText(View view, String text, boolean clickable) {
        // Hidden or wholly off-screen views are skipped together with their subtrees.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return null;
        // Depth first in child order: a parent is checked before its children, and the first match
        // is returned.
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) && (!clickable || view.isClickable())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A row of a list is picked as the list's item; anything else is clicked where it is clickable. */
    private static void tap(View view) {
        // Walks up from the found view. A row of an AdapterView gets an item click; otherwise the
        // first clickable view on the way up is clicked, else the found view itself. A clickable
        // view inside a row is clicked, not the row.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                return;
            }
        }
        view.performClick();
    }

    private void report(String action) throws Exception {
        // Counts every report, so screens are numbered 01, 02, ... in order; from 100 on the name
        // has three digits.
        step++;
        if (stack.isEmpty()) {
            System.out.println("== " + step + ". " + action + " -> the app closed: none of its activities is open");
            return;
        }
        List<String> texts = new ArrayList<>();
        for (View root : roots()) texts(root, texts);
        System.out.println("== " + step + ". " + action + " -> " + top().getClass().getSimpleName());
        System.out.println("   " + String.join(" | ", texts));
        // Position is in ms; integer division prints whole seconds, e.g. 65400 gives 65 s.
        System.out.println("   on demand: " + app.getOnDemandState() + (app.currentOnDemand == null ? "" : " " + app.currentOnDemand.title)
                + (app.isOnDemandPlaying() ? " at " + app.getOnDemandPosition() / 1000 + " s" : ""));
        File screens = new File("target/screens");
        screens.mkdirs();
        File png = new File(screens, String.format("%02d.png", step));
        try (OutputStream out = new FileOutputStream(png)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + png.getPath());
    }

    private static void texts(View view, List<String> texts) {
        // Collects the non-empty texts of shown views, depth first, from the same views that find
        // can reach.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The activity's window with a dialog drawn over its middle. */
    private Bitmap screen() {
        View decor = top().getWindow().getDecorView();
        // At least 1 x 1, since createBitmap rejects 0, the size a decor view has before its first
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<View> roots = roots();
        if (roots.size() > 1) {
            View dialog = roots.get(1);
            // Centres the dialog: a 1080 x 1920 screen and a 900 x 600 dialog translate it by 90,
            // 660.
            canvas.translate((bitmap.getWidth() - dialog.getWidth()) / 2f, (bitmap.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        return bitmap;
    }
}
