package exs.serv;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Timestamp for email. The timestamp conforms to RFC822.
 *
 * <pre>
 * The standard format for an e-mail message header is:
 *
 *  Day, DD Mon YYYY HH:MM:SS HHHH (TN)
 *
 * Component   Description
 * Day         Day in "Www" format.
 * DD          Day in "DD" format.
 * Mon         Month in "Mmm" format.
 * YYYY        Year in "YYYY" format.
 * HH:MM:SS    Hours, minutes, and seconds in 24-hour format: "HH:MM:SS".
 * HHHH        Local time zone, if known, otherwise Greenwich Mean Time (GMT).
 *             The time zone is specified in "HHHH" format, if present,
 *             where the HH and HH are hours and minutes, relative to GMT.
 *             The magnitude of the hours value is never more than 12.
 * (TN)        Time zone name. If the time zone name is unknown, omit this
 *             variable. Acceptable time zone names include "Pacific",
 *             "Mountain", "Central", and "Eastern".
 * </pre>
 *
 */
public class WCMailTimestamp {

  /* Day and month of year itables. */
  private final static String[] days_of_week = { "Sun", "Mon", "Tue", "Wed",
    "Thu", "Fri", "Sat" };
  /**
   * Calendar.MONTH is zero-based, so it indexes this table directly.
   */
  private final static String[] months_of_year = { "Jan", "Feb", "Mar", "Apr",
    "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

  /* Calculate DST as local time offset if in DST. */
  private final static int MSECS_PER_HOUR = 1000 * 60 * 60;
  private final static int MSECS_PER_MINUTE = 1000 * 60;

  /* Time zone and now date. */
  private static TimeZone tz_ = TimeZone.getDefault();
  /**
   * Both the calendar and the buffer below are rewritten on every call.
   */
  private Calendar now_ = Calendar.getInstance();

  /* Format of timestamp. */
  private DecimalFormat zf_ = new DecimalFormat("00");
  private StringBuffer format_ = new StringBuffer(32);

  /**
   * Get timestamp for mail.
   */
  public synchronized String getTimestamp() {

    /* Make sure timestamp is current time. */
    now_.setTime(new Date());

    /* DAY-OF-WEEK. */
    format_.setLength(0);
    // DAY_OF_WEEK runs from 1 for Sunday to 7, hence the minus one.
    format_.append(days_of_week[now_.get(Calendar.DAY_OF_WEEK) - 1]);
    format_.append(", ");

    /* DAY-OF-MONTH. */
    format_.append(zf_.format(now_.get(Calendar.DATE)));
    format_.append(" ");

    /* MONTH-OF-YEAR. */
    format_.append(months_of_year[now_.get(Calendar.MONTH)]);
    format_.append(" ");

    /* YEAR. */
    format_.append(now_.get(Calendar.YEAR));
    format_.append(" ");

    /* TIME HH:MM:SS. */
    format_.append(zf_.format(now_.get(Calendar.HOUR_OF_DAY))
      + ":" + zf_.format(now_.get(Calendar.MINUTE)) + ":"
      + zf_.format(now_.get(Calendar.SECOND)));

    /* TIME ZONE in + OR - GMT. */
    int tzoffset = now_.get(Calendar.ZONE_OFFSET);
    // The offset in ms is the zone offset, plus DST in daylight time. For example, -5 h is
    // -18000000, printed as -0500.
    if (tz_.inDaylightTime(now_.getTime())) {
      tzoffset += now_.get(Calendar.DST_OFFSET);
    }
    format_.append(" ");
    // Only non-negative offsets need an explicit plus; a negative hour value brings its own minus
    // from the formatter.
    if (tzoffset >= 0) {
      format_.append('+');
    }
    format_.append(zf_.format(tzoffset / MSECS_PER_HOUR));
    // abs keeps the minute part unsigned: -3 h 30 m gives -03 then 30, so -0330.
    format_.append(zf_.format(Math.abs((tzoffset % MSECS_PER_HOUR)
      / MSECS_PER_MINUTE)));

    return format_.toString();
  }

}
