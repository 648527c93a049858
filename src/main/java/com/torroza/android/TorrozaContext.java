package com.torroza.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.torroza.android.interstitial.InterstitialLayout;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encapsulates a single execution instance.
 */
public abstract class TorrozaContext
{
    /**
     * The program's application context.
     */
    static Context s_Context;

    /**
     * Conversion from dips to pixels.
     */
    public static float s_Dip2Px;

    /**
     * The greatest width/height of the current device.
     */
    public static int s_LandscapeWidth, s_LandscapeHeight;

    /**
     * Cached user-agent.
     */
    public static volatile String s_UserAgent;
    
    /**
     * The program's current Location provider if selected.
     */
    static String s_LocationProvider = null;

    /**
     * Location associated with s_LocationProvider.
     */
    private static Location s_Location;
    
    /**
     * The timestamp at which the location information was cached.
     */
    private static long s_LocationsTimestamp;
    
    /**
     * The device's network operator name.
     */
    private static String s_Operator;

    /**
     * The MD5 hashed ANDROID_ID.
     */
    private static String s_md5Uuid;

    /**
     * The SHA-1 hashed ANDROID_ID.
     */
    private static String s_sha1Uuid;

    /**
     * The SHA-1 hashed Phone's IMEI.
     */
    private static String s_sha1IMEI;

    public abstract void nudgeAdFetcher();

    public abstract boolean readyForAdFetch();

    /**
     * Callback when a problem occurs and we can't display an
     * Ad on the device. Do any cleanup work and/or defer the
     * playback of the next bufferred Ad to cover the spot.
     */
    public abstract void failed();
    
    public Handler getHandler() {
        return null;
    }
    
    /**
     * Return the parent activity's view, or null if one is not available.
     * @return The application's view, or null.
     */
    public abstract View getView();
    
    public abstract Activity getActivity();
    
    /**
     * Answers if the SDK Ad spot is currently visible on the user's screen.
     * @return True if the SDK Ad spot is currently visible on the user's screen
     */
    public abstract boolean visible();
    
    /**
     * Ask ad display code to show the ad. Every time ad code has a new Ad to
     * show, it does it by calling context.showAd(newAd) and uses the answer
     * to know whether the Ad was accepted for display.
     */
    public abstract boolean showAd(final Ad newAd);

    /*
     * The ad was clicked or touched
     */
    public void clicked() {
    }

    public abstract boolean mm4rmExpanded(Ad ad);

    public abstract void mm4rmRestored(Ad ad);

    boolean mm4rmLock(Ad ad) {
        return true;
    }

    /**
     * Does nothing for a null URL. FLAG_ACTIVITY_NEW_TASK is needed because the intent is started
     * from s_Context, which is not an Activity. A failure to start, such as no app handling the
     * URL, is logged under the given position and not thrown.
     */
    public static void launchBrowser(String strUrl, String position) {
        if (strUrl != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                              Uri.parse(strUrl));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                s_Context.startActivity(browserIntent);
            } catch (Exception ex) {
                TorrozaLog.w(position, "Launch browser: " + ex.getMessage() +
                                      ":" + ex.toString());
            }
        }
    }

    public abstract void SDKAdVisible(boolean visible);

    public abstract String getPosition();

    /**
     * Return our interstitial layout, if any.
     * @return interstitial layout or null
     */
    public abstract InterstitialLayout interstitialLayout();

    /**
     * The operator name is looked up once and cached for all later calls. s_Context must already
     * be set.
     */
    public static String getOperator() {
        if (s_Operator == null) {
            TelephonyManager manager =
                (TelephonyManager)s_Context.getSystemService(
                                                    Context.TELEPHONY_SERVICE);
            s_Operator = manager.getNetworkOperatorName();
        }
        return s_Operator;
    }

    /**
     * The result is cached after the first call. "emulator" stands in when the device reports no
     * ANDROID_ID. md5() returns null for an empty id, which leaves the cache unset, so the lookup
     * repeats on the next call.
     */
    public static String getMD5Uuid() {
        if (s_md5Uuid == null) {
            String uuid = Settings.Secure.getString(s_Context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
            if (uuid == null) {
                // no ANDROID_ID available
                s_md5Uuid = "emulator";
            } else
                s_md5Uuid = md5(uuid);
            TorrozaLog.v("MD5 hashed ANDROID_ID=" + s_md5Uuid);
        }
        return s_md5Uuid;
    }

    public static String getSHA1Uuid() {
        if (s_sha1Uuid == null) {
            String uuid = Settings.Secure.getString(s_Context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
            if (uuid == null) {
                // no ANDROID_ID available
                s_sha1Uuid = "emulator";
            } else if (uuid.length() > 0)
                s_sha1Uuid = sha1(uuid).toLowerCase();
            TorrozaLog.v("SHA-1 hashed ANDROID_ID=" + s_sha1Uuid);
        }
        return s_sha1Uuid;
    }

    /**
     * Any exception from getDeviceId is swallowed, typically the SecurityException raised without
     * READ_PHONE_STATE. A null result is not cached, so every later call retries and logs the
     * warning again.
     */
    public static String getSHA1IMEI() {
        if (s_sha1IMEI == null) {
            TelephonyManager manager =
                (TelephonyManager)s_Context.getSystemService(
                                            Context.TELEPHONY_SERVICE);
            String deviceId = null;
            try {   //throws SecurityException if no permission
                deviceId = manager.getDeviceId();
                if (deviceId != null) {
                    s_sha1IMEI = sha1(deviceId).toLowerCase();
                    TorrozaLog.v("SHA-1 hashed IMEI=" + s_sha1IMEI);
                }
            } catch (Exception ex) {
            }
            if (s_sha1IMEI == null) {
                TorrozaLog.w("Unable to get IMEI: No 'android.permission"
                               + ".READ_PHONE_STATE' permission?");
            }

        }
        return s_sha1IMEI;
    }

    /**
     * With no provider selected, this returns whatever location is cached, possibly null. A cached
     * fix is reused for 5 minutes (300000 ms). Between 5 and 20 minutes (1200000 ms), it is reused
     * only if speed (m/s) times whole elapsed seconds is under 3000 m. For example, 2 m/s over 600
     * s gives 1200 m, so it is reused; 10 m/s gives 6000 m, so it is refreshed.
     */
    public static Location getCoordinates() {
        if (s_LocationProvider == null)
            return s_Location;

        // don't bother calling getLastKnownLocation until the location
        // provider has had time to provide an update
        if (s_Location != null) {
            long now = System.currentTimeMillis();
            if (now < (s_LocationsTimestamp + 300000))
                return s_Location;
            // if moving pretty fast, refresh sooner
            if ((now < (s_LocationsTimestamp + 1200000)) &&
                ((s_Location.getSpeed() * ((now - s_LocationsTimestamp)/1000))
                 < 3000.0f)
               )
                return s_Location;
            // The timestamp is only set when a location was already cached. A fix obtained while
            // s_Location was null keeps the previous timestamp.
            s_LocationsTimestamp = now;
        }

        LocationManager lm =
                (LocationManager)s_Context.getSystemService(
                                                       Context.LOCATION_SERVICE);
        // This can return null. The next call then skips the cache checks and asks the
        // LocationManager again.
        s_Location = lm.getLastKnownLocation(s_LocationProvider);
        return s_Location;
    }

    /**
     * Returns null for null or empty input. Hashes the bytes of s in the platform default charset,
     * so the digest depends on that charset. MD5 gives 16 bytes, each appended as hex.
     */
    static String md5(String s)
    {
        try {
            // Create MD5 Hash
            if (s != null && s.length() > 0) {
                MessageDigest digest =
                                  MessageDigest.getInstance("MD5");
                digest.update(s.getBytes());
                byte byteData[] = digest.digest();

                // convert byteData to hex
                StringBuffer sb = new StringBuffer();
                char[] hexStr = new char[2];
                for (int i = 0; i < byteData.length; i++) {
                    // The mask turns the signed byte into 0..255; for example, (byte)-1 becomes
                    // 255.
                    sb.append(TorrozaAd.byteToHex(byteData[i] & 0xFF,
                              hexStr));
                }
                return sb.toString();
            }
        }
        // Shouldn't happen.
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same contract as md5(): null for null or empty input, default-charset bytes, and a 20-byte
     * SHA-1 digest appended as hex.
     */
    static String sha1(String s) {
        try {
            if (s != null && s.length() > 0) {
                MessageDigest sha1md = MessageDigest.getInstance("SHA-1");
                sha1md.update(s.getBytes());
                byte byteData[] = sha1md.digest();
                StringBuffer sb = new StringBuffer();
                char[] hexStr = new char[2];
                for (int i=0; i < byteData.length; i++) {
                  sb.append(TorrozaAd.byteToHex(byteData[i] & 0xFF, hexStr));
                }
                return sb.toString();
            }
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}
