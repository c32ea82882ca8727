package com.garvino.activites;

import static com.garvino.activites.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, with the stand-in server up, and goes through the first screens a user sees:
 * the guide pages, the start page, then (after "开始使用") the main screen. For each it prints the visible texts and
 * writes a PNG of the window to target/start/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        reset();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        show(welcome, "1-welcome");
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.newbiePager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        settle(300);
        show(welcome, "2-start-page");
        byText(pager, "开始使用").performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle(4000);
        show(main, "3-main");
    }

    private static void show(Activity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + texts(window));
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // beside the compiled tests: target/start (or <build.dir>/start)
        File tests = new File(StartApp.class.getClassLoader().getResource("robolectric.properties").toURI()).getParentFile();
        File dir = new File(tests.getParentFile(), "start");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   window " + window.getWidth() + "x" + window.getHeight() + " written to " + png.getAbsolutePath());
    }
}
