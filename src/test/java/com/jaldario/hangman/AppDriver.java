package com.jaldario.hangman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does what the Android system would for the app under Robolectric: launches the manifest's launcher activity, runs the
 * main looper and the clock, lets the worker threads finish, and creates and shows each activity that the app starts,
 * until the app rests. The start command and the tests drive the app through it.
 * As a JUnit rule, it ends the app's process after each test: Robolectric keeps static fields from one test to the next,
 * so the singletons that a new process would not have yet are cleared.
 */
public final class AppDriver implements TestRule {

    /**
     * The static fields that a new process starts without (class name, then its field names): null, 0 or false, or the
     * enum constant named after "="; a map is emptied.
     */
    private static final String[][] PROCESS_SINGLETONS = {
            {"com.jaldario.hangman.ws.HangmanServices", "instance"},
            {"com.jaldario.hangman.christmas.ws.HangmanServices", "instance"},
            {"com.jaldario.hangman.ws.HangmanOnlineServices", "instance"},
            {"com.jaldario.hangman.firebase.FirebaseWrapper", "instance"},
            {"com.jaldario.hangman.app.HangmanUserPropertiesSender", "instance"},
            {"com.jaldario.hangman.BaseHangmanApplication", "tokenKeeper"},
            {"com.google.firebase.database.FirebaseDatabase", "instance"},
            {"com.talvovel.droid4me.app.SmartApplication", "onCreatedDone"},
            {"com.android.vending.billing.PlayStoreStandIn", "paid"},
            {"com.prilevio.Prilevio", "isInitialized", "install", "session", "preferences", "prilevioInitListener", "startTimestamp", "userConsent=NOT_SET"},
            {"com.prilevio.view.AbstractAdImpressionView", "prilevioRewardedVideoListener", "prilevioInterstitialListener", "hasBeenCompleted", "isWorking",
                    "lastVideoAdTimestampInMillis", "lastInterstitialAdTimestampInMillis", "lastVideoShowAdTimestampMillis", "lastInterstitialShowAdTimestampMillis",
                    "cachedAdPortraitRewardedVideo", "cachedAdLandscapeRewardedVideo", "cachedAdPortraitInterstitial", "cachedAdLandscapeInterstitial"},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
            {"com.bumptech.glide.Glide", "glide"},
            {"com.talvovel.droid4me.app.SmartSplashScreenActivity", "initializationDates"},
    };

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    base.evaluate();
                } finally {
                    endProcess();
                }
            }
        };
    }

    /** Clears the singletons, as the end of the app's process would. */
    public static void endProcess() throws ReflectiveOperationException {
        for (String[] singleton : PROCESS_SINGLETONS) {
            for (int index = 1; index < singleton.length; index++) {
                String[] nameAndValue = singleton[index].split("=");
                java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(nameAndValue[0]);
                field.setAccessible(true);
                if (field.get(null) instanceof Map) {
                    ((Map<?, ?>) field.get(null)).clear();
                    continue;
                }
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object value = nameAndValue.length > 1 ? Enum.valueOf((Class) field.getType(), nameAndValue[1])
                        : field.getType().isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(field.getType(), 1), 0) : null;
                field.set(null, value);
            }
        }
    }

    private static final Duration STEP = Duration.ofMillis(50);

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** The intents that leave the app (no component: a chooser, a browser, the store), which the system would hand to other apps. */
    public final List<Intent> outside = new ArrayList<>();

    /** The request code of each activity started for a result: its result goes back to the activity below when it finishes. */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    /** The result of each finished activity started for a result, kept for the activity below it until that one is back on top. */
    private final Map<Activity, Runnable> results = new HashMap<>();

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as its launcher icon does, and runs it until it rests. */
    public Activity launch() {
        Intent intent = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        start(intent);
        return rest();
    }

    /** The activity on top. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Clicks a view of the current screen (or of a dialog) and runs the app until it rests. */
    public Activity click(View view) {
        if (!view.performClick()) {
            throw new AssertionError("The view does not take clicks: " + view);
        }
        return rest();
    }

    /** Clicks the view with this id on the current screen. */
    public Activity click(int id) {
        View view = current().findViewById(id);
        if (view == null) {
            throw new AssertionError("No view " + id + " on " + current());
        }
        return click(view);
    }

    /** Presses Back on the current screen. */
    public Activity back() {
        current().onBackPressed();
        return rest();
    }

    /** Lets the clock run for this long, then runs the app until it rests. */
    public Activity waitFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return rest();
    }

    /** The user leaves the app (the Home button) for this long, then comes back to it, and it runs until it rests. */
    public Activity leaveFor(Duration duration) {
        stackTop().pause().stop();
        hide(current());
        waitFor(duration);
        stackTop().restart().start().resume();
        show(current());
        return rest();
    }

    /** The user leaves the app with the Home button and does not come back: the activity on top is paused and stopped. */
    public Activity home() {
        stackTop().pause().stop();
        return rest();
    }

    /** A link or another app starts this intent of the app, and the app runs until it rests. */
    public Activity open(Intent intent) {
        start(intent);
        return rest();
    }

    /**
     * ProcessPhoenix's activity: started in a process of its own, it kills the app's process and starts the intents it
     * carries (in a new process of the app). The driver does that instead of running it.
     */
    private static final String PROCESS_PHOENIX = "com.jakewharton.processphoenix.ProcessPhoenix";

    /**
     * Kills the app's process and starts a new one, as Android does: the activities and their windows are gone, the
     * singletons are cleared, and a new Application is created and attached to the same files and preferences.
     */
    public void newProcess() {
        stack.clear();
        ShadowDialog.reset();
        try {
            endProcess();
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
        // the receivers that the old process registered end with it; those of the manifest stay
        List<String> declared = new ArrayList<>();
        try {
            for (android.content.pm.ActivityInfo receiver : application().getPackageManager().getPackageInfo(application().getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                declared.add(receiver.name);
            }
        } catch (PackageManager.NameNotFoundException exception) {
            throw new AssertionError(exception);
        }
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(application()).getRegisteredReceivers()) {
            if (!declared.contains(wrapper.broadcastReceiver.getClass().getName())) {
                application().unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
        Application fresh = ReflectionHelpers.callConstructor(application().getClass());
        Context base = application().getBaseContext();
        ReflectionHelpers.setField(base, "mOuterContext", fresh);
        ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", fresh);
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", fresh);
        RuntimeEnvironment.application = fresh;
        shadowOf(fresh).callAttach(base);
        fresh.onCreate();
    }

    /** The message of the dialog on screen. */
    public static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the app from its launcher and accepts the privacy dialog of the first start. */
    public Activity launchAndAcceptPrivacy() {
        launch();
        return answer(android.app.AlertDialog.BUTTON_POSITIVE);
    }

    /** Clicks a button of the alert dialog on screen, as {@link android.app.AlertDialog#BUTTON_POSITIVE}. */
    public Activity answer(int which) {
        return click(((android.app.AlertDialog) dialog()).getButton(which));
    }

    /**
     * Answers the app's last permission request in the system's dialog (the activity is paused meanwhile), delivers the
     * result to the activity, and runs the app until it rests.
     */
    public Activity answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(application()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(application()).denyPermissions(request.requestedPermissions);
        }
        stackTop().pause();
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        stackTop().resume();
        return rest();
    }

    /** Runs the main looper with the clock, the worker threads and the activity starts and finishes, until nothing moves. */
    public Activity rest() {
        int quietSteps = 0;
        long deadline = System.currentTimeMillis() + 60_000;
        while (quietSteps < 4 && System.currentTimeMillis() < deadline) {
            boolean moved = !workersIdle();
            awaitWorkers();
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            Intent next = shadowOf(application()).getNextStartedActivity();
            ShadowActivity.IntentForResult started = next == null || current() == null ? null : shadowOf(current()).getNextStartedActivityForResult();
            if (next != null) {
                if (next.getComponent() == null) {
                    outside.add(next);
                } else if (next.getComponent().getClassName().equals(PROCESS_PHOENIX)) {
                    newProcess();
                    for (Intent intent : next.<Intent>getParcelableArrayListExtra("phoenix_restart_intents")) {
                        start(intent);
                    }
                } else {
                    start(next);
                    if (started != null && started.requestCode >= 0) {
                        requestCodes.put(current(), started.requestCode);
                    }
                }
                moved = true;
            }
            moved |= popFinished();
            moved |= !shadowOf(Looper.getMainLooper()).isIdle();
            quietSteps = moved ? 0 : quietSteps + 1;
            if (!moved) {
                // A task handed to a pool may not be picked up yet: give the workers real time before calling it quiet.
                try {
                    Thread.sleep(25);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return current();
    }

    private void start(Intent intent) {
        Activity previous = current();
        if (previous != null) {
            stackTop().pause();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            show(controller.get());
        } catch (ClassNotFoundException exception) {
            throw new AssertionError(exception);
        }
        if (previous != null && !previous.isFinishing()) {
            stack.get(stack.size() - 2).stop();
            hide(previous);
        }
    }

    /** The window manager tells the app that its window is visible (Robolectric leaves it GONE, so no animation runs). */
    private static void show(Activity activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    /** The window manager tells the app that the window of its stopped activity is hidden, so it draws no more. */
    private static void hide(Activity activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(false);
    }

    private ActivityController<? extends Activity> stackTop() {
        return stack.get(stack.size() - 1);
    }

    /** Destroys the finished activities and brings back the one below, as the system does. */
    private boolean popFinished() {
        boolean popped = false;
        for (int index = stack.size() - 1; index >= 0; index--) {
            ActivityController<? extends Activity> controller = stack.get(index);
            if (controller.get().isFinishing()) {
                boolean top = index == stack.size() - 1;
                if (top) {
                    controller.pause();
                }
                controller.stop().destroy();
                stack.remove(index);
                popped = true;
                Integer requestCode = requestCodes.remove(controller.get());
                if (requestCode != null && index > 0) {
                    Activity caller = stack.get(index - 1).get();
                    results.put(caller, () -> shadowOf(caller).callOnActivityResult(requestCode, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent()));
                }
                if (top && !stack.isEmpty()) {
                    stackTop().restart().start();
                    Runnable result = results.remove(current());
                    if (result != null) {
                        result.run();
                    }
                    stackTop().resume();
                    show(current());
                }
            }
        }
        return popped;
    }

    /** True when no pool thread is running a task. */
    private static boolean workersIdle() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            boolean running = false;
            boolean waitingForTask = false;
            boolean waitingOnMonitor = entry.getKey().getState() == Thread.State.WAITING || entry.getKey().getState() == Thread.State.TIMED_WAITING;
            for (StackTraceElement element : entry.getValue()) {
                running |= element.getMethodName().equals("runWorker");
                waitingForTask |= element.getMethodName().equals("getTask");
                // a thread waiting for a server's answer (connect or read on a socket) is still at work
                waitingOnMonitor &= !element.getClassName().equals("sun.nio.ch.NioSocketImpl");
            }
            if (running && !waitingForTask && !waitingOnMonitor && entry.getKey() != Thread.currentThread()) {
                return false;
            }
        }
        return true;
    }

    /** Gives the worker threads a little real time to go on. */
    private static void awaitWorkers() {
        for (int attempt = 0; attempt < 20 && !workersIdle(); attempt++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts that the screen shows, in layout order: the current activity, then the dialog on top. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current().getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), texts);
            }
        }
    }

    /** What a person sees: the activity and its visible texts. */
    public String screen() {
        return current().getClass().getSimpleName() + " " + texts();
    }
}
