/*
 * Stand-in for the platform class kd.swc.hsbp.common.util.SWCDateTimeUtils: date arithmetic.
 */
package kd.swc.hsbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class SWCDateTimeUtils {

	/** The date moved by the given number of months (day clipped to the month's end); null stays null. */
	public static Date addMonth(Date date, int months) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, months);
		return calendar.getTime();
	}
}
