/*
 * Performance log of the salary reports: logStart notes when a tag began and logEnd logs the time since then. One
 * logger may be used by the page thread and the background query at once, so the start times are kept per tag in a
 * concurrent map.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SalaryRptDateLogger {

    private final Log logger;

    private final Map<String, Long> startTimeMap = new ConcurrentHashMap<>(16);

    public SalaryRptDateLogger(Class<?> clazz) {
        this.logger = LogFactory.getLog(clazz);
    }

    public void logStart(String tag) {
        startTimeMap.put(tag, System.currentTimeMillis());
    }

    public void logEnd(String tag) {
        Long startTime = startTimeMap.remove(tag);
        if (startTime == null) {
            return;
        }
        logger.info("[rpt]{} cost {} ms", tag, System.currentTimeMillis() - startTime);
    }
}
