/*
 * Runs as a JUnit test under Robolectric but works as a launcher. startIntent picks the intent
 * from system properties, and start resolves it to an activity class, builds and resumes that
 * activity and follows one activity it starts. It then prints the resulting screen to standard
 * output, with the latest dialog if it is still showing and the latest toast. print walks the view
 * tree depth-first and writes one line for each visible control or non-empty label.
 */
package com.motorola.motoemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): creates the Application from the manifest, starts the launcher
 * activity, or the one named by -Dstart.activity, or the one resolving -Dstart.action / -Dstart.data,
 * runs the main looper and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        Intent intent = startIntent(context);
        // Resolved even for an explicit intent, but the result is read only when the intent names
        // no component.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info.activityInfo.name;
        // Makes the intent explicit, so the activity is built with an intent that names its own
        // class, as a real start would give it.
        intent.setClassName(context, name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs what the activity posted to the main looper during startup, so posted UI work and
        // any startActivity call are done before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        Activity shown = activity;
        // Only one hop is followed: if the first activity starts another, that one is built with
        // its intent and becomes the screen printed, and anything it starts in turn is ignored.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("started: " + next.getComponent().getClassName());
            Class<? extends Activity> nextCls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            shown = Robolectric.buildActivity(nextCls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("activity: " + shown.getClass().getName() + " title: " + shown.getTitle());
        print(shown.getWindow().getDecorView(), "");
        // Only the most recently created dialog is checked, and it is printed only while still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static Intent startIntent(Context context) {
        String activity = System.getProperty("start.activity");
        String action = System.getProperty("start.action");
        String data = System.getProperty("start.data");
        // -Dstart.activity wins over -Dstart.action, and -Dstart.data is used only together with
        // an action; with neither set, the package's launch intent is used, and empty strings
        // count as unset.
        if (activity != null && !activity.isEmpty()) {
            return new Intent().setClassName(context, activity);
        }
        if (action != null && !action.isEmpty()) {
            // setPackage limits resolution to this app's own activities.
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            if (data != null && !data.isEmpty()) intent.setData(Uri.parse(data));
            return intent;
        }
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree, because the return comes before the
        // recursion.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A TextView counts as a control if it can be clicked, checked, selected or typed
            // into, and a control prints with its class in brackets even when empty: an empty
            // EditText with hint Name prints "[EditText]  (Name)", a checked CheckBox labelled
            // Sync prints "[CheckBox] Sync [x]".
            boolean control = view.isClickable() || view instanceof CompoundButton || text.isTextSelectable()
                    || text.getKeyListener() != null;
            String state = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            // Labels with no text are skipped, and a hint is shown only when the text is empty.
            if (control || text.length() > 0) {
                System.out.println(indent + (control ? "[" + view.getClass().getSimpleName() + "] " : "")
                        + text.getText() + (text.getHint() != null && text.length() == 0
                        ? " (" + text.getHint() + ")" : "") + state);
            }
        } else if (view.isClickable() && !(view instanceof ViewGroup)) {
            // Non-text leaf views appear only if clickable, followed by their content description
            // when one is set.
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "]"
                    + (view.getContentDescription() != null ? " " + view.getContentDescription() : ""));
        }
        // Children print at the caller's indent, so the output is flat apart from the two spaces
        // given to the dialog's views.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
