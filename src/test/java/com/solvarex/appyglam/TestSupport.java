package com.solvarex.appyglam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.solvarex.appyglam.cms.API;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;
import stubs.CmsServer;
import stubs.StubServers;

/** Test helpers: the stubs/ servers with fresh data, a fresh app process, waiting for background work. */
public final class TestSupport {
  private TestSupport() {
  }

  /** Starts the replacement servers with their data reloaded, and forgets what API loaded in this process. */
  public static void freshStart() throws Exception {
    StubServers.start();
    CmsServer.load();
    freshProcess();
    hostDevice();
  }

  /**
   * What a device gives the installed app and Robolectric leaves out: the permissions the manifest
   * asks for, and memory figures (Robolectric reports none free).
   */
  public static void hostDevice() throws Exception {
    android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
    String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
        android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
    shadowOf(app).grantPermissions(permissions);
    android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
    memory.availMem = 512L << 20;
    memory.threshold = 64L << 20;
    memory.totalMem = 1L << 30;
    shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
  }

  /**
   * What a new process of the app has: nothing loaded by API or cached by the screens yet (its
   * saved files and preferences stay). Lazy caches go back to null, registries to empty.
   */
  public static void freshProcess() throws Exception {
    for (String name : new String[] { "REGION_ID", "USER_ID", "APP_VERSION", "TAGS", "URLS" })
      forget(API.class.getDeclaredField(name));
    for (Field f : BaseActivity.class.getDeclaredFields()) {
      if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
        forget(f);
    }
  }

  private static void forget(Field f) throws Exception {
    f.setAccessible(true);
    boolean registry = f.getName().equals("TAGS") || f.getName().equals("URLS") || f.getName().startsWith("m_observers");
    if (registry && f.get(null) instanceof Map)
      ((Map<?, ?>) f.get(null)).clear();
    else if (registry && f.get(null) instanceof Collection)
      ((Collection<?>) f.get(null)).clear();
    else
      f.set(null, null);
  }

  /**
   * The host's part that Robolectric leaves out for activities started inside an ActivityGroup
   * (MainActivity's tabs): with SDK-sandbox activities off, as on a device without the sandbox,
   * ActivityThread does not ask the package manager about them.
   */
  public static void hostActivityGroups() throws Exception {
    Field f = com.android.sdksandbox.flags.Flags.class.getDeclaredField("FEATURE_FLAGS");
    f.setAccessible(true);
    com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags =
        new com.android.sdksandbox.flags.FakeFeatureFlagsImpl((com.android.sdksandbox.flags.FeatureFlags) f.get(null));
    flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
    f.set(null, flags);
  }

  /** Runs the main looper, its clock going on, until the condition holds, for at most 10 s. */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
  }
}
