/*
 * Answers the relay's update actions for the app: a check compares the Android version code in the
 * manifest fetched with the release key against the installed one, and an install reuses or
 * downloads the APK, confirms its package name and version, and opens the system installer. One
 * lazily made instance holds the shared state: the remembered front activity, set from
 * MainActivity's onResume and onPause, and the running job, guarded by gate. Concurrent calls for
 * the same action wait and share one answer, and a different action waits until the running one
 * ends. Every failure becomes the error map built by failed.
 */
package app.zalvario.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import app.zalvario.tv.relay.Relay;
import app.zalvario.tv.relay.UpdateCore;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks for and installs updates of the app itself. The update arrives as an APK file
 * and is handed to the system installer, which asks the user.
 */
final class AppUpdates implements Relay.Updates {

    /**
     * FileProvider authority used by openInstaller to turn the cached APK into a content URI;
     * getUriForFile throws when no provider with this authority covers the file, and answer then
     * reports an error.
     */
    static final String AUTHORITY = "app.zalvario.tv.updates";
    /**
     * Subfolder of the cache directory that holds downloads; the constructor sweeps it, and
     * install clears it before a fresh download.
     */
    static final String FOLDER = "updates";
    static final String APK_TYPE = "application/vnd.android.package-archive";
    static final String COULD_NOT = "Could not check for updates. Check the internet and try again.";

    /** Outcomes of opening the installer. */
    private static final int OPENED = 0, NOT_IN_FRONT = 1, NOT_OPENED = 2;

    /**
     * Used by openInstaller to post startActivity to the main thread when answer runs on another
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context appContext;
    /**
     * Shared by check and install, which both fetch the manifest with key.
     */
    private final UpdateCore core = new UpdateCore();
    private final PublicKey key = UpdateCore.releaseKey();
    // One update at a time for the whole app.
    private final Object gate = new Object();
    /** The activity in front, for opening the installer screen. */
    private WeakReference<Activity> front = new WeakReference<>(null);
    /**
     * The job in progress, or null; read and written only while holding gate, and waiters are
     * woken by notifyAll when it is cleared.
     */
    private Job running;

    private static AppUpdates instance;
    /**
     * Keeps only the application context, so the instance never holds an activity; synchronized so
     * two first callers cannot build two instances and start two sweeps.
     */
    static synchronized AppUpdates get(Context context) {
        if (instance == null) instance = new AppUpdates(context.getApplicationContext());
        return instance;
    }

    private AppUpdates(Context appContext) {
        this.appContext = appContext;
        // Sweep the update folder in the background.
        Thread sweep = new Thread(() -> UpdateCore.clean(folder()), "ZalvarioTv-updates-clean");
        // Daemon, so the sweep never keeps the process from ending.
        sweep.setDaemon(true);
        sweep.start();
    }

    private File folder() { return new File(appContext.getCacheDir(), FOLDER); }

    /**
     * Remembers the activity in front; leftFront forgets it only when it is still the
     * one remembered.
     */
    void inFront(Activity activity) { front = new WeakReference<>(activity); }
    /**
     * The identity check stops a late onPause from an old activity clearing a newer one that
     * already called inFront.
     */
    void leftFront(Activity activity) {
        if (front.get() == activity) front = new WeakReference<>(null);
    }

    /**
     * Runs one action at a time. A caller whose action differs from the running one waits on gate;
     * a caller with the same action waits for that job and returns the same map, so two install
     * calls at once do one download and both get "ready". The work runs outside the lock, and the
     * last block publishes the answer and wakes every waiter. Any action other than "install" runs
     * a check.
     */
    @Override public Map<String, Object> answer(String action) {
        Job job;
        synchronized (gate) {
            // A loop, because notifyAll wakes every waiter and, after waking, running may already
            // be a new job for yet another action.
            while (running != null && !running.action.equals(action)) {
                if (!waitOn()) return failed();
            }
            Job same = running;
            if (same != null) {
                // The same action is already running; wait for it and share its answer.
                while (!same.done) {
                    if (!waitOn()) return failed();
                }
                return same.answer;
            }
            job = new Job(action);
            running = job;
        }
        Map<String, Object> answer;
        try {
            answer = "install".equals(action) ? install() : check();
        } catch (IOException | UpdateCore.Refused | RuntimeException e) {
            // These exceptions become the error answer, so the job below is still marked done and
            // running is cleared.
            answer = failed();
        }
        synchronized (gate) {
            // answer and done are set under gate before notifyAll, so a waiter that sees done also
            // sees the answer.
            job.answer = answer; job.done = true;
            running = null; gate.notifyAll();
        }
        return answer;
    }

    /** False when the wait was interrupted. */
    private boolean waitOn() {
        // On interrupt the flag is set again and false is returned, so answer gives up and returns
        // the error map.
        try { gate.wait(); return true; }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    /**
     * An equal or lower manifest code gives "latest"; a higher one gives "available" with the
     * manifest's version and note. For example, installed 41 and manifest 42 gives "available".
     */
    private Map<String, Object> check() throws IOException, UpdateCore.Refused {
        UpdateCore.Manifest manifest = core.fetch(UpdateCore.RELEASE_URL, key, UpdateCore.APP);
        // A manifest without an android entry is refused, which answer turns into the error map.
        if (manifest.android == null) throw new UpdateCore.Refused("no android line");
        if (manifest.android.versionCode <= ownCode()) return said("latest");
        Map<String, Object> answer = said("available");
        answer.put("latest", manifest.version);
        answer.put("note", manifest.note);
        return answer;
    }

    /** Fetched, downloaded and opened. Only ever for our own package. */
    private Map<String, Object> install() throws IOException, UpdateCore.Refused {
        UpdateCore.Manifest manifest = core.fetch(UpdateCore.RELEASE_URL, key, UpdateCore.APP);
        if (manifest.android == null) throw new UpdateCore.Refused("no android line");
        long own = ownCode();
        if (manifest.android.versionCode <= own) return said("latest");

        File dir = folder();
        // When kept gives null, the folder is cleared and the APK is downloaded again.
        File file = UpdateCore.kept(manifest, "android", dir);
        if (file == null) {
            // No usable copy kept; clear the folder and fetch anew.
            UpdateCore.clean(dir);
            file = core.download(manifest, "android", dir);
        }

        // Only open the installer for a newer build of this very package.
        PackageInfo info = appContext.getPackageManager()
                .getPackageArchiveInfo(file.getPath(), 0);
        // A null result from the archive parser, another package name, or a version code not above
        // the installed one all refuse the file. For example, installed 41 and archive 41 is
        // refused even when the manifest said 42.
        boolean ours = info != null && appContext.getPackageName().equals(info.packageName)
                && PackageInfoCompat.getLongVersionCode(info) > own;
        if (!ours) {
            // Fall back to deleting at exit when the file cannot be removed now.
            if (!file.delete()) file.deleteOnExit();
            throw new UpdateCore.Refused("not a newer ZALVARIO TV");
        }

        // OPENED gives "ready", NOT_IN_FRONT gives "downloaded", and NOT_OPENED becomes an
        // IOException and so the error answer.
        int opened = openInstaller(file);
        if (opened == NOT_OPENED) throw new IOException("no installer opened");
        // Not in front: the file is kept and reported as downloaded.
        Map<String, Object> answer = said(opened == OPENED ? "ready" : "downloaded");
        answer.put("latest", manifest.version);
        return answer;
    }

    /**
     * Opens the system installer from the activity in front, on the main thread, and
     * waits up to ten seconds for the outcome.
     */
    private int openInstaller(File file) {
        Uri uri = FileProvider.getUriForFile(appContext, AUTHORITY, file);
        // The read grant lets the installer read a file that lives in this app's private cache.
        Intent installer = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_TYPE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        AtomicInteger outcome = new AtomicInteger(NOT_OPENED);
        // outcome and the latch are shared with the main thread; countDown sits in finally so the
        // waiter is always released once the runnable has run.
        CountDownLatch done = new CountDownLatch(1);
        Runnable open = () -> {
            try {
                Activity on = front.get();
                if (on == null || on.isFinishing() || on.isDestroyed()) {
                    outcome.set(NOT_IN_FRONT);
                } else {
                    on.startActivity(installer); outcome.set(OPENED);
                }
            } catch (ActivityNotFoundException | SecurityException e) {
                outcome.set(NOT_OPENED);
            } finally {
                done.countDown();
            }
        };
        // On the main thread the runnable runs inline, so the latch is already at zero and await
        // returns at once; posting and then waiting here would block the very thread that has to
        // run it.
        if (Looper.myLooper() == Looper.getMainLooper()) open.run();
        else if (!main.post(open)) return NOT_OPENED;

        boolean reached;
        try {
            reached = done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); return NOT_OPENED;
        }
        // Ten seconds without the main thread running the runnable counts as not opened.
        if (!reached) return NOT_OPENED;
        return outcome.get();
    }

    /**
     * A missing package becomes an IOException, so check and install report an error instead of
     * crashing.
     */
    private PackageInfo own() throws IOException {
        try { return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0); }
        catch (PackageManager.NameNotFoundException e) { throw new IOException("this app is not installed?"); }
    }

    private long ownCode() throws IOException {
        return PackageInfoCompat.getLongVersionCode(own());
    }

    /**
     * Every answer carries state, the installed versionName (blank when it cannot be read) and the
     * platform, in that insertion order.
     */
    private Map<String, Object> said(String state) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("state", state);
        String version = null;
        try { version = own().versionName; } catch (IOException e) { /* shown blank */ }
        answer.put("version", version != null ? version : "");
        answer.put("platform", "android");
        return answer;
    }

    private Map<String, Object> failed() {
        Map<String, Object> answer = said("error");
        answer.put("error", COULD_NOT);
        return answer;
    }

    /** One running action and, once done, its answer. */
    private static final class Job {
        /**
         * done and answer are read and written only while holding gate in answer.
         */
        final String action;
        boolean done; Map<String, Object> answer;
        Job(String action) { this.action = action; }
    }
}
