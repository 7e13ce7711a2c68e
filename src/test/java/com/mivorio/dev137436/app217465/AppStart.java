/*
 * Drives the app under Robolectric as a scripted session rather than a check. A stack of activity
 * controllers mirrors the back stack: open reuses an instance already on it or pushes a new one,
 * and tap performs one scripted action, then opens any activities it started, pops a finishing top
 * activity and prints new toasts. After the launch and after each tap, show prints the view tree
 * of the top activity and of each showing dialog and saves screenshots. Every step ends with
 * settle, so services, the main looper and background threads catch up before the screen is read.
 */
package com.mivorio.dev137436.app217465;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The app's start, not a test: Robolectric stands in for the Android host (scripts/start.sh runs it).
 * Launches the launcher activity as a device would, prints the visible screen and saves it as
 * target/screens/NN.png, then takes each tap of -Dtaps (separated by ";"): a visible text or view id
 * name, "long:TEXT" for a long press, "menu:ID" for an options menu item, "up", "back" (to a shown
 * dialog first) or "rotate", printing the toasts that the tap showed and the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppStart.ShadowManagedDialogsActivity.class)
public class AppStart {

    /** Managed dialogs as Android runs them: Activity's own showDialog and removeDialog. */
    @Implements(Activity.class)
    public static class ShadowManagedDialogsActivity extends ShadowActivity {

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The direct reflector calls Activity's own showDialog instead of the shadowed one, so
            // onCreateDialog and onPrepareDialog run as on a device.
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    /**
     * direct = true makes calls through this interface reach Activity's real methods rather than
     * being routed back into the shadow above.
     */
    @ForType(value = Activity.class, direct = true)
    interface ManagedDialogs {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }

    /**
     * The top of the deque is the visible activity; each controller is kept so it can be paused,
     * stopped, restarted or destroyed as the back stack changes.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private AppHost host;

    @Test
    public void start() throws Exception {
        host = new AppHost(AudioService.class);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        show(0);
        int step = 1;
        // An empty or missing property yields a single empty entry, which is skipped, so only the
        // launch screen is shown; for "Play;;back" the screens are numbered 00, 01 and 02.
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (!tap.trim().isEmpty()) {
                System.out.println("\n> tap " + tap.trim());
                tap(tap.trim());
                show(step++);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The scan runs from top to bottom, so the instance nearest the top is reused; every
        // activity above it is destroyed first, and the reused one gets the intent through
        // onNewIntent.
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().getClass() == type) {
                while (stack.peek() != controller) {
                    stack.pop().pause().stop().destroy();
                }
                controller.newIntent(intent).restart().resume();
                settle();
                return;
            }
        }
        if (!stack.isEmpty()) {
            // The covered activity is paused and stopped but kept, so it can be resumed when the
            // new one finishes.
            stack.peek().pause().stop();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
        settle();
    }

    private void tap(String tap) throws ClassNotFoundException {
        Activity activity = stack.peek().get();
        // The toast list keeps growing for the whole run; its size now marks where this tap's
        // toasts will start.
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        int toastsBefore = toasts.size();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes back first, as on a device; only without one does the activity
        // receive it.
        if (tap.equals("back") && dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else if (tap.equals("back")) {
            activity.onBackPressed();
        } else if (tap.equals("rotate")) {
            stack.peek().recreate();
        } else if (tap.equals("up")) {
            shadowOf(activity).clickMenuItem(android.R.id.home);
        } else if (tap.startsWith("menu:")) {
            // The name after "menu:" is turned into the app's resource id of type id, so
            // "menu:settings" clicks the item with id settings.
            shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(tap.substring(5), "id", activity.getPackageName()));
        } else {
            boolean longPress = tap.startsWith("long:");
            View view = find(top(), longPress ? tap.substring(5) : tap);
            // When no visible view shows the text, a list whose adapter holds that text is tried,
            // which reaches rows that are scrolled out of view.
            AdapterView<?> list = view == null ? listHolding(top(), tap) : null;
            if (list != null) {
                int position = indexOf(list, tap);
                // With no row view to hand, the click goes to the list with a null view and the
                // row's position and id.
                list.performItemClick(null, position, list.getItemIdAtPosition(position));
            } else if (view == null) {
                System.out.println("(nothing shows " + tap + ")");
            } else if (longPress) {
                view.performLongClick();
            } else {
                // The climb goes up to the nearest clickable ancestor, but stops at a row of a
                // list, so a tapped label inside a list item is clicked as that item.
                while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> parent = (AdapterView<?>) view.getParent();
                    int position = parent.getPositionForView(view);
                    parent.performItemClick(view, position, parent.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
            }
        }
        settle();
        Intent started;
        // Every activity the tap started is opened in turn; an intent with no component, such as
        // an implicit one, is only printed.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (started.getComponent() != null) {
                open(started);
            } else {
                System.out.println("(started " + started + ")");
            }
        }
        // The launcher activity is never popped, so finishing it leaves it on screen; any other
        // finishing activity is destroyed and the one below is restarted and resumed.
        if (stack.peek().get().isFinishing() && stack.size() > 1) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().resume();
            settle();
        }
        for (Toast toast : toasts.subList(toastsBefore, toasts.size())) {
            // The toast text is read from the shadow's private field.
            System.out.println("(toast: " + ReflectionHelpers.getField(shadowOf(toast), "text") + ")");
        }
    }

    private void settle() {
        // Waits until nothing new has been due for 1.5 s, but never longer than 15 s.
        host.settle(1500, 15000);
    }

    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is used only while showing; a dismissed one leaves the activity's
        // window as the place to look.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
    }

    private View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A view matches by its whole visible text or by its id's entry name; an invisible view
        // hides its whole subtree from the search.
        if (view instanceof TextView && name.equals(String.valueOf(((TextView) view).getText())) || name.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched in order, depth first, so the first match in layout order
            // wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A list whose adapter holds a row with that text, shown or scrolled away. */
    private AdapterView<?> listHolding(View view, String text) {
        if (view instanceof AdapterView && indexOf((AdapterView<?>) view, text) >= 0) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = listHolding(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int indexOf(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared through String.valueOf, so this only matches adapters whose items
            // print as their row text.
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        return -1;
    }

    private void show(int step) throws Exception {
        Activity activity = stack.peek().get();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        View view = top();
        // The set drops repeated entries of the same dialog while keeping the order they were
        // shown in.
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                System.out.println("-- dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
        save(activity.getWindow().getDecorView(), String.format("%02d", step));
        // A second screenshot is saved only when a dialog is on top, e.g. 03.png and 03-dialog.png
        // for step 3.
        if (view != activity.getWindow().getDecorView()) {
            save(view, String.format("%02d-dialog", step));
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        // Text views print their text with the id in brackets; other views print only when they
        // have an id and are clickable, so layout containers stay silent.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText() + (id == null ? "" : "  [" + id + "]"));
        } else if (id != null && view.isClickable()) {
            System.out.println(indent + "[" + id + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of a list are indented two more spaces, so list rows stand out beneath
                // the list.
                print(((ViewGroup) view).getChildAt(i), view instanceof AdapterView ? indent + "  " : indent);
            }
        }
    }

    private static String idName(View view) {
        try {
            // Views without an id (zero or negative) get no name, and an id with no resource entry
            // makes the lookup throw, which also gives null.
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void save(View view, String name) throws Exception {
        // A view with no size, such as one never laid out, is skipped, since a bitmap needs a
        // width and height of at least 1.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The target/screens folder is created on first use, relative to the working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }
}
