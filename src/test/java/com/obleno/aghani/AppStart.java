/*
 * Drives the app by hand inside Robolectric's simulated device. It mounts storage, starts the stub
 * media server or reuses one already running, and sets up the launcher. If a page is given, it
 * clicks that launcher row and builds the activity the click started. It then dumps the visible
 * texts and renders the decor view into a PNG. NATIVE graphics mode is what lets draw() produce
 * real pixels.
 */
package com.obleno.aghani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.MediaServer;

/**
 * The start under Robolectric (the README's start command): runs the launcher, optionally opens
 * the page given by -Dpage=N (its services run by ServiceHost, remote media served by
 * stubs/MediaServer on port 18080), prints the texts the screen shows and writes target/screen.png.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // a device's external storage is mounted; the remote tracks come from the stubs server
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaServer server = null;
        // A BindException means port 18080 is already held. The run then goes on against that
        // server, and server stays null, so nothing is stopped at the end.
        try {
            server = new MediaServer(18080, new File("stubs/media"), 60000);
        } catch (BindException e) {
            System.out.println("port 18080 is taken: using the server already there");
        }
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        Activity shown = Robolectric.buildActivity(Launcher.class).setup().get();
        // page is a zero-based row of the launcher list. An absent or empty property keeps the
        // launcher as the shown screen, and a value that is not a number makes parseInt throw.
        String page = System.getProperty("page", "");
        if (page.length() > 0) {
            int position = Integer.parseInt(page);
            ((ListView) shown.findViewById(android.R.id.list)).performItemClick(null, position, position);
            // Under Robolectric the click only records the Intent it starts. The Intent is read
            // back here, and the screen it names is built below with that same Intent, so the
            // Intent's data and extras reach the new activity.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("started: " + started + (started == null ? "" : " " + started.getDataString()));
            // A null Intent, or one without a component, leaves the launcher as the shown screen.
            if (started != null && started.getComponent() != null) {
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class);
                shown = Robolectric.buildActivity(screen, started).setup().get();
            }
        }
        // Runs after the last screen is set up, so any services started by the launcher or by the
        // opened page have run before the texts are printed.
        host.run();
        System.out.println("screen: " + shown.getTitle());
        print(shown.getWindow().getDecorView(), "  ");
        View root = shown.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view. ARGB_8888 keeps full colour, and
        // since PNG is lossless the quality value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());
        if (server != null)
            server.stop();
    }

    /**
     * Prints the non-empty TextView texts depth-first, in layout order. A view that is not VISIBLE
     * is skipped along with its whole subtree, and every level uses the same indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
