/*
 * Gives subclasses a base activity that turns launch intents into positional argument arrays and
 * passes them to onCreate(Bundle, Object[]) or onRestart. makeIntent and the startActivity
 * overloads do the reverse, storing each argument under a key "arg" plus its index. Intents whose
 * extras cannot be unparcelled finish the activity instead. It also routes Search and Back keys to
 * the enclosing group activity when there is one, and saves preferences on pause once
 * getPreferences() has been called. Helpers cover toasts, alert dialogs, screen shape and viewing
 * URLs.
 */
package android.ext.app;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.ext.os.ParcelableReference;
import android.ext.util.Log;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.solvarex.appyglam.R;

public abstract class Activity extends ActivityGroup
{
    /**
     * Parsed once from Build.VERSION.SDK in the static initializer; a non-numeric value would make
     * class initialization throw.
     */
    public static final int API_LEVEL;

    /**
     * Placeholder string stored for a null argument, since a missing key marks the end of the
     * argument list.
     */
    private static final String NULL = "NULL";
    /**
     * Static, so the WebView below is built at most once per process, by whichever subclass is
     * created first.
     */
    private static boolean PATCH = false;

    /**
     * Turns true on the first getPreferences() call and never resets, so every later pause saves
     * preferences.
     */
    private boolean m_saveOnExit = false;

    // =============================================================== Lifecycle

    protected final void onCreate(Bundle state)
    {
        super.onCreate(state);

        Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " START <<<<<<<<<<<<<<");
        if (!PATCH) {
            new WebView(getApplicationContext());
            PATCH = true;
        }

        Object[] args = parseIntent(getIntent());
        if (args != null) {
            onCreate(state, args);
        }
        else {
            finish();
        }
    }

    protected abstract void onCreate(Bundle state, Object[] args);

    @Override
    protected void onResume()
    {
        // Called before the superclass hook, both here and in onDestroy.
        ParcelableReference.clearContext(this);
        super.onResume();
    }

    protected void onDestroy()
    {
        ParcelableReference.clearContext(this);
        super.onDestroy();
    }

    // ==============================================================

    protected void onRestart(Object[] args)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void onNewIntent(Intent intent)
    {
        // Updated first so later getIntent() calls see the new intent rather than the launching
        // one.
        setIntent(intent);
        Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " RESTART <<<<<<<<<<<<<<");
        Object[] args = parseIntent(intent);
        if (args != null) {
            onRestart(args);
        }
        else {
            finish();
        }
    }

    // ====================================================== Window Management

    public boolean isLandscape()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (metrics.widthPixels > metrics.heightPixels);
    }

    public boolean isTablet()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Shortest side in density-independent pixels must reach 600: 1200x1920 at density 2.0
        // gives 600 (tablet); 800x1280 at 1.5 gives about 533 (not).
        return (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density >= 600);
    }

    // =================================================================== Info

    @Override
    public ApplicationInfo getApplicationInfo()
    {
        // Returns null if the package cannot be found
        ApplicationInfo info = null;
        try {
            info = getPackageManager().getApplicationInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {}

        return info;
    }

    // ============================================================== Persistent

    public SharedPreferences getPreferences()
    {
        // Marks the activity for saving on pause; onPause calls this again only to reach the same
        // preferences file.
        m_saveOnExit = true;
        return getPreferences(MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences(String name)
    {
        // Prefixes the package name, so package "a.b" and name "x" open file "a.b_x".
        return getSharedPreferences(getPackageName() + "_" + name, MODE_PRIVATE);
    }

    protected void onSavePreferences(SharedPreferences.Editor editor)
    {
    }

    @Override
    protected void onPause()
    {
        if (m_saveOnExit) {
            // The editor commits synchronously, after the subclass hook has written its values and
            // before the superclass pause runs.
            SharedPreferences.Editor editor = getPreferences().edit();
            onSavePreferences(editor);
            editor.commit();
        }
        super.onPause();
    }

    // ========================================================= Event Listeners

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean used = true;
        // Inside an ActivityGroup the parent handles Search and Back; the cast assumes that parent
        // is also one of these activities.
        Activity target = (Activity) getParent();
        if (target == null) target = this;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_SEARCH:
                target.onSearchPressed();
                break;

            case KeyEvent.KEYCODE_BACK:
                // Both routed keys report themselves as handled, so the default Back handling does
                // not also run.
                target.onBackPressed();
                break;

            default:
                used = super.onKeyDown(keyCode, event);
                break;
        }
        return used;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_BACK:
                // Consume these events
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void onBackPressed()
    {
        finish();
    }

    public void onSearchPressed()
    {
    }

    // ========================================================= Signal Handling

    public static void makeToast(Context context, CharSequence msg)
    {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void makeToast(CharSequence msg)
    {
        makeToast(this, msg);
    }

    // ================================================================= Intent

    private Object[] parseIntent(Intent intent)
    {
        // Reads "arg0", "arg1", ... until the first absent key, growing the array one slot per
        // copy. Launching with {5, null, "x"} stores 5, "NULL", "x" and yields [5, null, "x"]
        // here. No extras yields an empty array, not null.
        try {
            Bundle extras = intent.getExtras();
            Object[] args = new Object[0];
            if (extras != null) {
                for (int i = 0;; ++i) {
                    Object raw = extras.get("arg" + i);
                    if (raw == null) break;
                    if (raw.equals(NULL)) raw = null;
                    // References wrapped by makeIntent are unwrapped back to the original object.
                    if (raw instanceof ParcelableReference) raw = ((ParcelableReference) raw).get();

                    Object[] tmp = new Object[args.length + 1];
                    System.arraycopy(args, 0, tmp, 0, args.length);
                    tmp[args.length] = raw;
                    args = tmp;
                }
            }
            return args;
        }
        catch (BadParcelableException e) {
            Log.e(e);
        }
        // Null tells both callers to finish the activity.
        return null;
    }

    public Intent makeIntent(Class<?> cls)
    {
        // Null array adds no extras, unlike makeIntent(cls, null), which sends one null argument.
        return makeIntent(cls, (Object[]) null);
    }

    public Intent makeIntent(Class<?> cls, Object arg)
    {
        return makeIntent(cls, new Object[] { arg });
    }

    public Intent makeIntent(Class<?> cls, Object[] args)
    {
        Intent intent = new Intent(this, cls);
        if (args != null) {
            // Type checks run in order: Integer and String go in directly, other Parcelables as
            // themselves, and anything else wrapped in a ParcelableReference tied to this
            // activity.
            for (int i = 0; i < args.length; ++i) {
                Object arg = args[i];
                if (arg == null) {
                    intent.putExtra("arg" + i, NULL);
                }
                else if (arg instanceof Integer) {
                    intent.putExtra("arg" + i, (Integer) arg);
                }
                else if (arg instanceof String) {
                    intent.putExtra("arg" + i, (String) arg);
                }
                else if (arg instanceof Parcelable) {
                    intent.putExtra("arg" + i, (Parcelable) arg);
                }
                else {
                    intent.putExtra("arg" + i, new ParcelableReference(this, arg));
                }
            }
        }
        return intent;
    }

    public void startActivity(Class<?> cls)
    {
        startActivity(cls, (Object[]) null);
    }

    public void startActivity(Class<?> cls, Object arg)
    {
        startActivity(cls, new Object[] { arg });
    }

    public void startActivity(Class<?> cls, Object[] args)
    {
        startActivity(cls, args, 0);
    }

    public void startActivity(Class<?> cls, Object[] args, int flags)
    {
        Intent intent = makeIntent(cls, args);
        // Zero means no extra flags are added.
        if (flags != 0) intent.addFlags(flags);
        startActivity(intent);
    }

    public void platformRequest(String url)
    {
        // Any failure, such as no activity able to view the URI, is logged and shown as a toast
        // instead of propagating.
        try {
            Log.d("Performing platformRequest for URL: " + url);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        catch (Exception e) {
            Log.e(e);
            makeToast(Log.getThrowableString(e));
        }
    }

    // ===================================================== UI Editor Utilities

    public void showDialog(Dialog dlg)
    {
        try {
            dlg.show();
        }
        catch (WindowManager.BadTokenException e) {
            Log.w("Could not show Dialog", e);
        }
    }

    public void showInformationMessage(CharSequence msg, final Runnable next)
    {
        showInformationMessage(getResources().getText(R.string.dialog_info_title), msg, next);
    }

    public void showInformationMessage(CharSequence title, CharSequence msg, final Runnable next)
    {
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(title).setMessage(msg) //
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Pressing the single button closes the dialog and then runs the
                        // continuation, if one was given.
                        if (next != null) next.run();
                    }
                }).create();
        showDialog(dlg);
    }

    public void showWarningMessage(CharSequence msg, final Runnable next)
    {
        showWarningMessage(getResources().getText(R.string.dialog_warning_title), msg, next);
    }

    public void showWarningMessage(CharSequence title, CharSequence msg, final Runnable next)
    {
        AlertDialog dlg = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert) //
                .setTitle(title).setMessage(msg) //
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (next != null) next.run();
                    }
                }).create();
        showDialog(dlg);
    }

    public void showErrorMessage(CharSequence msg, final boolean finish)
    {
        showErrorMessage(getResources().getText(R.string.dialog_error_title), msg, finish);
    }

    public void showErrorMessage(CharSequence title, CharSequence msg, final boolean finish)
    {
        AlertDialog dlg = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert) //
                .setTitle(title).setMessage(msg) //
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the error dialog finishes this activity only when requested.
                        if (finish) Activity.this.finish();
                    }
                }).create();
        showDialog(dlg);
    }

    // ====================================================== Static Initializer

    static {
        API_LEVEL = Integer.parseInt(Build.VERSION.SDK);
    }
}
