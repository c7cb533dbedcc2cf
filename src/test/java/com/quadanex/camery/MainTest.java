/*
 * Launches Main the way the launcher does and supplies view-tree search helpers that other tests
 * reuse. texts, find and first each walk a view tree depth-first, visiting a parent before its
 * children and the children in index order. The test starts with only the language set and expects
 * a first start to ask how the phone will be used. It then taps the viewer choice and expects the
 * role stored as viewer and the dashboard page shown.
 */
package com.quadanex.camery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import standin.PhoneTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(PhoneTestRunner.class)
public class MainTest {
    /** The texts and content descriptions under view, in screen order. */
    static List<String> texts(View view) {
        // A single view can add two entries, its content description first and then its text, so a
        // described TextView appears twice in the list.
        List<String> found = new ArrayList<>();
        if (view.getContentDescription() != null) found.add(view.getContentDescription().toString());
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
        }
        return found;
    }

    /** The first view whose text or content description starts with label. */
    static View find(View view, String label) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // This is a prefix match, so a label also finds a row whose text goes on after it; the
        // text is tried before the content description.
        if (text != null && text.toString().startsWith(label)) return view;
        CharSequence description = view.getContentDescription();
        if (description != null && description.toString().startsWith(label)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                // The search stops at the first match in depth-first order, and null means nothing
                // under view matched.
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of that type under view, in screen order. */
    static <T extends View> T first(View view, Class<T> type) {
        // If the root itself is of the type, it is returned without looking at its children.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void firstStartAsksTheRoleAndViewerOpensTheDashboard() {
        Core.prefs(RuntimeEnvironment.getApplication()).edit().putString("lang", "en").commit();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quadanex.camery");
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        View root = main.getWindow().getDecorView();
        List<String> shown = texts(root);
        // The whole list of texts is the failure message, so a missing prompt shows what was on
        // screen instead.
        assertTrue(shown.toString(), shown.contains("How will you use this phone?"));
        assertTrue(shown.contains("View my cameras"));
        assertTrue(shown.contains("Use as camera"));
        find(root, "View my cameras").performClick();
        // Running the main looper's pending tasks lets the click's effects land before the role
        // and the page are read.
        ShadowLooper.idleMainLooper();
        assertEquals("viewer", Core.prefs(main).getString("role", ""));
        assertEquals("dashboard", main.page);
    }
}
