package com.solvarex.appyglam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServers;

/**
 * The start (`mvn -Papp test`): does the host's part and no more. It starts the stubs/ servers,
 * launches the manifest's MAIN/LAUNCHER activity, runs its looper, starts each activity it asks
 * for as Android would, and saves a PNG of each screen under target/app-screens/. Not named *Test,
 * so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

  @Test
  public void start() throws Exception {
    StubServers.start();
    TestSupport.hostActivityGroups();
    TestSupport.hostDevice();
    Context ctx = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
    ResolveInfo launcher = ctx.getPackageManager().resolveActivity(intent, 0);
    intent.setClassName(ctx, launcher.activityInfo.name);
    File dir = new File("target/app-screens");
    dir.mkdirs();
    // each started activity in turn, until none starts another
    for (int n = 1; intent != null && n <= 10; n++) {
      Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
          .setup().get();
      intent = null;
      // let the screen play for up to a minute of its time, as long as it starts nothing else
      for (int s = 0; s < 60 && intent == null; s++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(100);
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
          intent = shadowOf(activity).getNextStartedActivity();
      }
      save(activity.getWindow().getDecorView(), new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"));
      System.out.println("screen " + n + ": " + activity.getClass().getName() + (intent != null ? " started " + intent : ""));
    }
  }

  /**
   * Draws the screen twice, a second apart, so that animations that start when first drawn have
   * run; each time with the drawing time set, as the window's own drawing does.
   */
  private static void save(View root, File out) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    Field attachInfo = View.class.getDeclaredField("mAttachInfo");
    attachInfo.setAccessible(true);
    Object info = attachInfo.get(root);
    Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
    drawingTime.setAccessible(true);
    for (int i = 0; i < 2; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(i));
      drawingTime.setLong(info, SystemClock.uptimeMillis());
      root.draw(new Canvas(bitmap));
    }
    try (OutputStream os = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
  }
}
