package com.melvano.phendo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvano.phendo.Utils.SharedPrefMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app's launcher as the manifest declares it, with
 * the stub server running, follows the screens it opens, prints the screen reached and its
 * visible texts, and writes a screenshot to target/app-start.png. A checkpoint given as
 * -Dcheckpoint=N is stored first, as the app would have stored it.
 *
 * Its name matches none of Surefire's test patterns, so a plain "mvn test" does not run it;
 * "mvn test -Dtest=AppStart" does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestServer.get();
        String checkpoint = System.getProperty("checkpoint");
        if (checkpoint != null && !checkpoint.isEmpty()) {
            SharedPrefMemory spm = new SharedPrefMemory(RuntimeEnvironment.getApplication(), 0, true);
            spm.setFlowCheckpoint(Integer.parseInt(checkpoint));
            spm.commit();
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        System.out.println("Launcher: " + launcher.activityInfo.name);

        Activity screen = open(launch);
        // Each screen may open the next one (the launcher routes); the last one opened is on top.
        for (int i = 0; i < 5; i++) {
            // Robolectric hands out the started activities last first.
            Intent next = shadowOf(screen).getNextStartedActivity();
            shadowOf(screen).clearNextStartedActivities();
            if (next == null || next.getComponent() == null)
                break;
            screen = open(next);
        }
        TestServer.idleFor(1500);

        System.out.println("Screen reached: " + screen.getClass().getName());
        View decor = screen.getWindow().getDecorView();
        layOut(decor);
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Opens: " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void layOut(View decor) {
        DisplayMetrics metrics = decor.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                System.out.println("  text: " + text.getText());
            else if (view instanceof EditText && text.getHint() != null)
                System.out.println("  field: " + text.getHint());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
