/*
 * The phone stand-in: runs the app as one phone under Robolectric (the Application from the
 * manifest, then the launcher activity) and reads typed commands, one a line; after each it prints
 * what the screen shows. Meanwhile time runs: Robolectric's clock follows the real one, and
 * Phone does the system's part. Start it with stubs/phone DATA_FOLDER; "help" lists the commands.
 */
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneMain {
    private static final String HELP = String.join("\n",
            "tap TEXT [#N] | hold TEXT | release | long TEXT | check TEXT | drag TEXT [#N] DX DY | touch X Y",
            "type TEXT | type HINT=TEXT | enter | back | launch | wait SECONDS | screen | screen off | screen on",
            "shot FILE.png",
            "notifications | open N | go N | camera FILE | camera off | battery PERCENT [charging]",
            "deny | allow install | allow notifications | help | quit");
    private static final PrintStream out = new PrintStream(new FileOutputStream(java.io.FileDescriptor.out), true,
            StandardCharsets.UTF_8);

    private Phone phone;
    private final Map<String, String> notices = new HashMap<>();
    private Toast lastToast;
    private View held;

    public static void main(String[] args) {
        File data = new File(args.length > 0 ? args[0] : "phone").getAbsoluteFile();
        data.mkdirs();
        // The session runs in Robolectric's sandbox, where this class is loaded anew.
        System.setProperty("phone.data", data.getPath());
        org.junit.runner.Result result = new JUnitCore().run(PhoneMain.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void phone() throws Exception {
        if (System.getProperty("phone.data") == null) return;
        File data = new File(System.getProperty("phone.data"));
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (Exception ignored) {
            }
            commands.add("\u0000");
        }, "phone input");
        reader.setDaemon(true);
        reader.start();
        phone = Phone.start(data);
        out.println("Phone started; data in " + data + ". Type help for the commands.");
        phone.run(500);
        print();
        while (true) {
            String line = commands.poll(20, TimeUnit.MILLISECONDS);
            phone.tick();
            if (line == null) continue;
            if (line.equals("\u0000")) {
                out.println("(input ended: the phone runs on until it is stopped)");
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            try {
                if (!command(line)) break;
            } catch (Exception | AssertionError e) {
                out.println("! " + e);
            }
        }
        phone.quit();
        out.println("Phone stopped.");
    }

    private boolean command(String line) throws Exception {
        String word = line.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        String rest = line.substring(word.length()).trim();
        if (phone.closed() && java.util.Set.of("tap", "long", "check", "hold", "type", "enter", "drag", "touch")
                .contains(word)) {
            out.println("The app is closed: launch starts it again.");
            return true;
        }
        switch (word) {
            case "quit": return false;
            case "help": out.println(HELP); return true;
            case "screen":
                if (rest.isEmpty()) {
                    print();
                    return true;
                }
                phone.screen(rest.equals("on"));
                break;
            case "launch": phone.launch(); break;
            case "drag": drag(rest); break;
            case "touch":
                String[] point = rest.split("\\s+");
                touch(Float.parseFloat(point[0]), Float.parseFloat(point[1]));
                break;
            case "wait": phone.run((long) (Double.parseDouble(rest) * 1000)); print(); return true;
            case "tap": case "long": case "check": case "hold": act(word, rest); break;
            case "release": release(); break;
            case "type": type(rest); break;
            case "enter": enter(); break;
            case "back": back(); break;
            case "shot": shot(new File(rest)); return true;
            case "notifications": listNotifications(); return true;
            case "open": open(Integer.parseInt(rest)); break;
            case "go": phone.go(Integer.parseInt(rest)); break;
            case "camera":
                PhoneCamera.show(rest.equals("off") ? null : new File(rest));
                out.println(rest.equals("off") ? "The camera sees the plain scene." : "The camera sees " + rest);
                break;
            case "battery":
                String[] parts = rest.split("\\s+");
                phone.battery(Integer.parseInt(parts[0]), parts.length > 1 && parts[1].startsWith("charg"));
                break;
            case "deny": phone.deny = true; out.println("The next permission request will be refused."); return true;
            case "allow": phone.allow(rest); break;
            default: out.println("Unknown command. " + HELP); return true;
        }
        phone.run(600);
        print();
        return true;
    }

    // What the screen shows ------------------------------------------------------------------

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private PopupMenu popup() {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        return menu != null && shadowOf(menu).isShowing() ? menu : null;
    }

    private void print() {
        Activity activity = phone.activity();
        out.println("---------------- screen ----------------");
        List<String> lines = new ArrayList<>();
        if (phone.closed()) lines.add("(The app is closed: launch starts it again.)");
        else if (phone.away != null) lines.add("(" + phone.away + " in front: back returns to the app.)");
        else describe(activity.getWindow().getDecorView(), lines, "");
        lines.forEach(out::println);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.println("---------------- dialog ----------------");
            lines.clear();
            describe(dialog.getWindow().getDecorView(), lines, "");
            lines.forEach(out::println);
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                CharSequence[] items = ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getItems();
                if (items != null) for (CharSequence item : items) out.println("[" + item + "]");
            }
        }
        PopupMenu menu = popup();
        if (menu != null) {
            out.println("---------------- menu ----------------");
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem item = menu.getMenu().getItem(i);
                if (item.isVisible()) out.println("[" + item.getTitle() + "]");
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        synchronized (phone.events) {
            for (String event : phone.events) out.println("system: " + event);
            phone.events.clear();
        }
        for (StatusBarNotification posted : posted()) {
            String key = posted.getTag() + "/" + posted.getId(), text = notice(posted.getNotification());
            if (!text.equals(notices.put(key, text))) out.println("notification: " + text);
        }
        if (PhoneAudio.playedSeconds() > 0) out.printf(Locale.ROOT, "speaker: %.1f s played%n", PhoneAudio.playedSeconds());
        out.println("----------------------------------------");
    }

    private static String notice(Notification notification) {
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        return title + " · " + text;
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static void describe(View view, List<String> lines, String indent) {
        if (!shown(view)) return;
        CharSequence description = view.getContentDescription();
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            lines.add(indent + "[field \"" + (field.getHint() == null ? "" : field.getHint()) + "\"] "
                    + field.getText() + (field.hasFocus() ? "  <focused>" : ""));
        } else if (view instanceof CompoundButton) {
            lines.add(indent + (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    + ((CompoundButton) view).getText() + (description == null ? "" : " (" + description + ")"));
        } else if (view instanceof Button) {
            lines.add(indent + "[" + (((Button) view).getText().length() > 0 ? ((Button) view).getText() : description) + "]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) lines.add(indent + (view.isClickable() ? "[" + text + "]" : text.toString()));
        } else if (view.isClickable() && description != null) {
            lines.add(indent + "[" + description + "]");
            return;
        } else if (view instanceof ImageView && description != null) {
            lines.add(indent + "(" + description + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), lines, indent);
        }
    }

    // Acting on it ---------------------------------------------------------------------------

    private static boolean holds(View view, String text) {
        String wanted = text.toLowerCase(Locale.ROOT);
        CharSequence description = view.getContentDescription();
        if (description != null && description.toString().toLowerCase(Locale.ROOT).contains(wanted)) return true;
        if (view instanceof TextView) {
            CharSequence shown = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            return shown != null && shown.toString().toLowerCase(Locale.ROOT).contains(wanted);
        }
        return false;
    }

    private static void collect(View view, String text, List<View> found) {
        if (!shown(view)) return;
        if (holds(view, text)) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text, found);
        }
    }

    private void act(String how, String rest) {
        int nth = 1;
        java.util.regex.Matcher number = java.util.regex.Pattern.compile("\\s+#(\\d+)$").matcher(rest);
        if (number.find()) {
            nth = Integer.parseInt(number.group(1));
            rest = rest.substring(0, number.start());
        }
        PopupMenu menu = popup();
        if (menu != null && how.equals("tap")) {
            for (int i = 0, seen = 0; i < menu.getMenu().size(); i++) {
                MenuItem item = menu.getMenu().getItem(i);
                if (item.isVisible() && item.getTitle().toString().toLowerCase(Locale.ROOT)
                        .contains(rest.toLowerCase(Locale.ROOT)) && ++seen == nth) {
                    menu.dismiss();
                    // As Android performs an item: its own listener first, then the menu's.
                    PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();
                    if (!((com.android.internal.view.menu.MenuItemImpl) item).invoke() && listener != null) {
                        listener.onMenuItemClick(item);
                    }
                    return;
                }
            }
        }
        Dialog dialog = dialog();
        List<View> found = new ArrayList<>();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), rest, found);
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null
                    && how.equals("tap") && found.size() < nth) {
                ShadowAlertDialog alert = org.robolectric.shadow.api.Shadow.extract(dialog);
                CharSequence[] items = alert.getItems();
                for (int i = 0, seen = found.size(); items != null && i < items.length; i++) {
                    if (items[i].toString().toLowerCase(Locale.ROOT).contains(rest.toLowerCase(Locale.ROOT))
                            && ++seen == nth) {
                        alert.clickOnItem(i);
                        return;
                    }
                }
            }
        } else {
            collect(phone.activity().getWindow().getDecorView(), rest, found);
        }
        java.util.function.Predicate<View> takes = how.equals("long") ? View::isLongClickable
                : how.equals("check") ? v -> v instanceof CompoundButton
                : how.equals("hold") ? v -> v.isClickable() || v.isLongClickable() : View::isClickable;
        // Only what answers to the action counts: a title that holds the text is passed over.
        found.removeIf(view -> target(view, takes) == null);
        if (found.size() < nth) throw new IllegalArgumentException("Nothing on the screen to " + how + " holds \"" + rest + "\"");
        View view = target(found.get(nth - 1), takes);
        if (view instanceof AdapterView && view != found.get(nth - 1) && how.equals("tap")) {
            // A finger on a row of a list chooses that row.
            AdapterView<?> list = (AdapterView<?>) view;
            View row = found.get(nth - 1);
            while (row.getParent() != list) row = (View) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            return;
        }
        switch (how) {
            case "tap": case "check": view.performClick(); break;
            case "long": view.performLongClick(); break;
            default:
                held = view;
                touch(held, MotionEvent.ACTION_DOWN);
        }
    }

    /** The view itself or its nearest ancestor that takes the action, or null. */
    private static View target(View view, java.util.function.Predicate<View> takes) {
        for (View at = view; at != null; ) {
            if (takes.test(at)) return at;
            ViewParent parent = at.getParent();
            at = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** One touch event at a point of the window in front (a dialog's or the activity's). */
    private void dispatch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        Dialog dialog = dialog();
        if (dialog != null) dialog.dispatchTouchEvent(event);
        else phone.activity().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger on a point of the screen as shot shows it (a dialog is drawn at its middle). */
    private void touch(float x, float y) {
        Dialog dialog = dialog();
        if (dialog != null) {
            View screen = phone.activity().getWindow().getDecorView(), window = dialog.getWindow().getDecorView();
            x -= (screen.getWidth() - window.getWidth()) / 2f;
            y -= (screen.getHeight() - window.getHeight()) / 2f;
        }
        long down = SystemClock.uptimeMillis();
        dispatch(down, MotionEvent.ACTION_DOWN, x, y);
        dispatch(down, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger put on the middle of a view, moved by dx, dy in steps, then lifted. */
    private void drag(String rest) {
        java.util.regex.Matcher command = java.util.regex.Pattern
                .compile("(.+?)(?:\\s+#(\\d+))?\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)").matcher(rest);
        if (!command.matches()) throw new IllegalArgumentException("drag TEXT [#N] DX DY");
        Dialog dialog = dialog();
        List<View> found = new ArrayList<>();
        collect(dialog != null ? dialog.getWindow().getDecorView() : phone.activity().getWindow().getDecorView(),
                command.group(1), found);
        int nth = command.group(2) == null ? 1 : Integer.parseInt(command.group(2));
        if (found.size() < nth) throw new IllegalArgumentException("Nothing on the screen holds \"" + command.group(1) + "\"");
        View view = found.get(nth - 1);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        float dx = Float.parseFloat(command.group(3)), dy = Float.parseFloat(command.group(4));
        long down = SystemClock.uptimeMillis();
        dispatch(down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            phone.run(16);
            dispatch(down, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10);
        }
        dispatch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void release() {
        if (held == null) throw new IllegalStateException("Nothing is held");
        touch(held, MotionEvent.ACTION_UP);
        held = null;
    }

    private EditText focused(String hint) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : phone.activity().getWindow().getDecorView();
        List<View> fields = new ArrayList<>();
        collectFields(root, fields);
        if (hint != null) {
            for (View field : fields) if (holds(field, hint)) return (EditText) field;
            return null;
        }
        for (View field : fields) if (field.hasFocus()) return (EditText) field;
        return fields.isEmpty() ? null : (EditText) fields.get(0);
    }

    private static void collectFields(View view, List<View> fields) {
        if (!shown(view)) return;
        if (view instanceof EditText) fields.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    private void type(String rest) {
        int split = rest.indexOf('=');
        EditText field = split > 0 ? focused(rest.substring(0, split)) : null;
        String text = field != null ? rest.substring(split + 1) : rest;
        if (field == null) field = focused(null);
        if (field == null) throw new IllegalStateException("No field to type into");
        field.requestFocus();
        field.setText(text);
        field.setSelection(field.getText().length());
    }

    private void enter() {
        EditText field = focused(null);
        if (field == null) throw new IllegalStateException("No field");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void back() {
        PopupMenu menu = popup();
        Dialog dialog = dialog();
        if (phone.closed()) return;
        if (phone.away != null) phone.back();
        else if (menu != null) menu.dismiss();
        else if (dialog != null) dialog.onBackPressed();
        else phone.activity().onBackPressed();
    }

    private void shot(File file) throws Exception {
        View screen = phone.activity().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawARGB(120, 0, 0, 0);
            canvas.save();
            canvas.translate((picture.getWidth() - window.getWidth()) / 2f, (picture.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream png = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("Saved " + file.getAbsolutePath() + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
    }

    private List<StatusBarNotification> posted() {
        return java.util.Arrays.asList(phone.app.getSystemService(NotificationManager.class).getActiveNotifications());
    }

    private void listNotifications() {
        List<StatusBarNotification> all = posted();
        if (all.isEmpty()) out.println("No notifications.");
        for (int i = 0; i < all.size(); i++) out.println((i + 1) + ". " + notice(all.get(i).getNotification()));
    }

    /** A tap on a notification: its content intent, as the system sends it. */
    private void open(int number) throws Exception {
        StatusBarNotification notice = posted().get(number - 1);
        Notification notification = notice.getNotification();
        PendingIntent tap = notification.contentIntent;
        if (tap == null) throw new IllegalStateException("That notification opens nothing");
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            phone.app.getSystemService(NotificationManager.class).cancel(notice.getTag(), notice.getId());
        phone.toMain(shadowOf(tap).getSavedIntent());
    }
}
