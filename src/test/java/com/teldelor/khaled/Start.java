/*
 * For each launcher row it opens that screen, clicks its first row and then captures the result,
 * printing a note for rows whose screen host.open returns as null and skipping them. The capture
 * prints the visible text of the view tree and writes a PNG for each window that has been laid
 * out.
 */
package com.teldelor.khaled;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host here: the launcher from the manifest, then a tap on each screen
 * row (with the stub stream server on this machine); prints what each screen shows and writes
 * target/start-*.png. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        PlaylistManagerTest.startServer();
        Host host = new Host();
        Launcher launcher = LauncherTest.startLauncher();
        show(launcher, "launcher");
        for (int i = 0; i < launcher.getListAdapter().getCount(); i++) {
            // host.open gives null when the row opens no screen; such a row is printed and
            // skipped.
            Activity screen = host.open(launcher, i);
            if (screen == null) {
                System.out.println(launcher.getListAdapter().getItem(i) + ": not in the build yet");
                continue;
            }
            ((android.app.ListActivity) screen).getListView().performItemClick(null, 0, 0);
            host.run();
            show(screen, "screen-" + i);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(root);
        // Bitmap.createBitmap rejects a width or height of zero, so a window that hasn't been laid
        // out gets text output only. The path is relative to the working directory.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a Button, counts here; its non-empty text is printed in
        // depth-first child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
