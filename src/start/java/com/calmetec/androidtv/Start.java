/*
 * Runs the app's start as a single Robolectric test on a 960x540 landscape TV configuration with
 * native graphics. It parses the arguments, starts the server process and fake media, and opens a
 * launcher activity. It then runs the remaining steps one by one, each followed by one second of
 * running and a printed description of the screen. It finishes by writing a PNG of the last
 * screen.
 */
package com.calmetec.androidtv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the stand-in and the app under Robolectric, a launcher entry opened, then the
 * steps a user's remote would take. Run it with ./start (see the README).
 *
 * Arguments (system property start.args): [launcher entry] then steps among
 * "click N" (item N of the screen's grid or list), "pick ID N" (entry N of the spinner ID),
 * "key NAME" (a KeyEvent name without KEYCODE_), "wait S" (seconds).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Splitting an empty property yields [""], which the next line removes. "Main click 2"
        // becomes the deque [Main, click, 2].
        Deque<String> args = new ArrayDeque<>(Arrays.asList(System.getProperty("start.args", "").trim().split("\\s+")));
        args.remove("");
        Host.startStandIn();
        Host.playMedia();
        Host host = new Host();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Without a matching first argument, the first launcher entry the package manager returns
        // is opened.
        String entry = entries.get(0).activityInfo.name;
        for (ResolveInfo info : entries) {
            // Only the head argument is compared, against the class name after a dot.
            // "MainActivity" matches "com.x.MainActivity" but not "com.x.OtherMainActivity".
            if (!args.isEmpty() && info.activityInfo.name.endsWith("." + args.peek())) {
                entry = info.activityInfo.name;
                args.pop();
            }
        }
        host.launch(Class.forName(entry).asSubclass(Activity.class));
        // Three seconds lets the first screen's network answers arrive before it is described.
        host.run(3);
        System.out.println("== open " + entry + "\n" + host.describe());

        while (!args.isEmpty()) {
            String step = args.pop();
            Activity activity = host.current();
            switch (step) {
                case "click": {
                    int position = Integer.parseInt(args.pop());
                    step += " " + position;
                    // The click goes to the first adapter view in tree order that is not a Spinner
                    // and has more than N items. A fresh row view is built, because the clicked
                    // row may not be on screen.
                    for (AdapterView<?> list : Host.views(activity.getWindow().getDecorView(), AdapterView.class)) {
                        if (!(list instanceof Spinner) && list.getAdapter() != null && list.getAdapter().getCount() > position) {
                            View item = list.getAdapter().getView(position, null, list);
                            list.performItemClick(item, position, list.getAdapter().getItemId(position));
                            break;
                        }
                    }
                    break;
                }
                case "pick": {
                    String id = args.pop();
                    int position = Integer.parseInt(args.pop());
                    step += " " + id + " " + position;
                    // The id name is resolved in the app's package, as in "pick spinner_gmt 15".
                    int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
                    ((Spinner) activity.findViewById(resId)).setSelection(position);
                    break;
                }
                case "key": {
                    String name = args.pop();
                    step += " " + name;
                    // The key name is prefixed, so "DPAD_CENTER" is looked up as
                    // KEYCODE_DPAD_CENTER.
                    host.press(KeyEvent.keyCodeFromString("KEYCODE_" + name));
                    break;
                }
                case "wait": {
                    double seconds = Double.parseDouble(args.pop());
                    step += " " + seconds;
                    host.run(seconds);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            // Every step, including wait, is followed by one more second so activities it started
            // or finished settle before the description.
            host.run(1);
            System.out.println("== " + step + "\n" + host.describe());
        }

        View screen = host.current().getWindow().getDecorView();
        // Each side is at least 1 pixel, since createBitmap rejects zero sizes when the screen was
        // never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
