/*
 * Date helpers of the salary reports.
 */
package kd.swc.hsas.report.common;

import java.util.Calendar;
import java.util.Date;

public class SalaryRptUtils {

    /**
     * 获取日期所在月份偏移monthOffset个月后的月初，如2024-03-15偏移1得到2024-04-01 00:00:00
     *
     * @param date        日期
     * @param monthOffset 偏移月数
     * @return 月初日期
     */
    public static Date getMonthFirstDay(Date date, int monthOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, monthOffset);
        return calendar.getTime();
    }
}
