package com.braritec.asrkb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braritec.asrkb.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standins.AccountServer;
import standins.LiveAsrServer;
import standins.LogUploadServer;
import standins.ModesServer;
import standins.UpdateFileServer;
import standins.VideoServiceServer;

/** The start: `mvn -q test -Dtest=RunApp` opens the launcher with the stand-ins up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        try (LogUploadServer logs = new LogUploadServer();
             AccountServer accounts = new AccountServer(3);
             UpdateFileServer updates = new UpdateFileServer();
             ModesServer modes = new ModesServer();
             VideoServiceServer video = new VideoServiceServer();
             LiveAsrServer liveAsr = new LiveAsrServer()) {
            Activity launcher = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // The URLs are written after setup, so they steer only what the app reads from these
            // settings later. commit() writes synchronously before the texts are printed.
            launcher.getSharedPreferences("asr_settings", 0).edit()
                    .putString("log_upload_url", logs.url())
                    .putString("server_base_url", accounts.url())
                    .putString("update_base_url", updates.url())
                    .putString("modes_base_url", modes.baseUrl())
                    .putString("video_upload_base_url", video.url())
                    .putString("live_asr_url", liveAsr.url()).commit();
            View root = launcher.getWindow().getDecorView();
            System.out.println("== " + launcher.getTitle());
            printTexts(root);
            System.out.println("screenshot: " + screenshot(root, "launcher").getAbsolutePath());
        }
    }

    static void printTexts(View v) {
        // Only shown TextViews are printed, so text in hidden or gone views stays out of the
        // listing.
        if (v instanceof TextView && v.isShown()) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    static File screenshot(View root, String name) throws Exception {
        // createBitmap throws when either size is 0, so the decor view must already be laid out.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, and FileOutputStream does not create a
        // missing target folder.
        File out = new File("target/" + name + ".png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
