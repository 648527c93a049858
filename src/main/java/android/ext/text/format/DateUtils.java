/*
 * Formats dates using a string array resource of patterns, loaded the first time either public
 * method runs. getRelativeDateTimeString measures how far `date` lies from `now`, sorts the gap
 * into a seconds, minutes, hours or days bucket, and turns the bucket and direction into an array
 * index through getPatternId. Short gaps fill a count into "%s". Gaps of a day or more render the
 * date itself through a DateFormat pattern.
 */
package android.ext.text.format;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.solvarex.appyglam.R;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

  /**
   * Filled from the Context of the first call and never reloaded afterwards. getPatternId reaches
   * indices up to length/2 + 10 and down to length/2 - 10, so the array needs at least 21 entries.
   */
  private static String[] PATTERNS = null;

  private DateUtils()
  {
  }

  private static void init(Context context) {
    if (PATTERNS == null) {
      Resources res = context.getResources();
      PATTERNS = res.getStringArray(R.array.date_patterns);
    }
  }

  private static boolean isSameYear(Date date1, Date date2) {
    Calendar cal = Calendar.getInstance();

    cal.setTime(date1);
    int year1 = cal.get(Calendar.YEAR);

    cal.setTime(date2);
    int year2 = cal.get(Calendar.YEAR);

    return year1 == year2;
  }

  /**
   * Difference of calendar days in the default time zone, so 23:00 and 01:00 the next day give 1,
   * also across New Year, and the same day a year apart gives 365 or 366.
   */
  private static int getDaysBetween(Date date1, Date date2) {
    Calendar cal = Calendar.getInstance();

    cal.setTime(date1);
    long day1 = (cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (1000L * 60L * 60L * 24L);

    cal.setTime(date2);
    long day2 = (cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (1000L * 60L * 60L * 24L);

    return (int) Math.abs(day1 - day2);
  }

  private static int getPatternId(int id, boolean future) {
    // The middle entry is id 0 in both directions, and future and past ids mirror around it. With
    // 21 patterns, future id 3 gives 10 - 3 = 7, past id 3 gives 13, and id 0 gives 10.
    return future ? PATTERNS.length / 2 - id : PATTERNS.length / 2 + id;
  }

  private static String format(int id, long n) {
    // Every literal "%s" is replaced by the number. No other format syntax is interpreted.
    return PATTERNS[id].replace("%s", String.valueOf(n));
  }

  private static String format(int id, Date date) {
    return DateFormat.format(PATTERNS[id], date).toString();
  }

  public static String formatDateTime(Context context, Date date) {
    init(context);

    return format(0, date);
  }

  public static String getRelativeDateTimeString(Context context, Date date, Date now) {
    init(context);

    // Positive when `date` lies before `now`. Zero picks the middle pattern filled with 0.
    long t = now.getTime() - date.getTime();
    String str;

    if (t == 0) {
      str = format(getPatternId(0, false), 0L);
    } else {
      boolean future = t < 0;
      
      if (future) t = -t;
      
      // Each bucket truncates to whole units and uses the odd id for 0 or 1 units, the even id for
      // more. For example, 90 s becomes 1 minute and uses id 3, while 150 s becomes 2 minutes and
      // uses id 4.
      if (t < 1000L * 60L) {
        t /= 1000L;
        str = format(getPatternId(t <= 1L ? 1 : 2, future), t);
      } else if (t < 1000L * 60L * 60L) {
        t /= 1000L * 60L;
        str = format(getPatternId(t <= 1L ? 3 : 4, future), t);
      } else if (t < 1000L * 60L * 60L * 24L) {
        t /= 1000L * 60L * 60L;
        str = format(getPatternId(t <= 1L ? 5 : 6, future), t);
      } else {
        // From 24 hours on, calendar days replace elapsed time. 0–1 day uses id 7, 2–3 days id 8,
        // a later day in the same year id 9, and another year id 10.
        t = getDaysBetween(date, now);
        int id;
        
        if (t <= 3L) {
          id = t <= 1L ? 7 : 8;
        } else if (isSameYear(date, now)) {
          id = 9;
        } else {
          id = 10;
        }
        
        str = format(getPatternId(id, future), date);
      }
    }

    return str;
  }

}
