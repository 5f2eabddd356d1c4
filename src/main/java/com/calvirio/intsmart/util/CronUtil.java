/*
 * Turns a schedule string into a six-field cron expression (seconds, minutes, hours, day, month,
 * weekday). Input matching none of the RegexDictionary patterns yields an empty string.
 */
package com.calvirio.intsmart.util;

import com.calvirio.intsmart.model.common.RegexDictionary;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CronUtil {
    private static final Logger log = LogManager.getLogger(CronUtil.class);
    private static final String CRON = "%s %s %s * * ?";
    private static final int HOUR = 60;

    public static void main(String[] args) {
        System.out.println(getCron("30", "23:00", "1:00"));
    }

    public static String getCron(String time, String startHour, String endHour) {
        String newTime = time.trim();
        if (newTime.matches(RegexDictionary.hoursAndMinute)) {
            String[] hm = newTime.split(":");
            // The first colon-separated part is the hour and the second the minute, with seconds
            // set to 0, so parts 08 and 15 give 0 15 08 * * ?.
            return String.format(CRON, "0", hm[1], hm[0]);
        } else if (newTime.matches(RegexDictionary.hoursAndMinuteAndSecond)) {
            String[] hm = newTime.split(":");
            return String.format(CRON, hm[2], hm[1], hm[0]);
        } else if (newTime.matches(RegexDictionary.number)) {
            int minutes = Integer.parseInt(newTime);
            // An interval of 60 minutes or more fires on the hour every minutes/60 hours, rounded
            // down, so 90 counts as 1. In a window, the end hour is endHour's hour minus one, or
            // 23 when it is 0, so 120 with 08:00 and 18:00 gives 0 0 8-17/2 * * ?.
            if (minutes >= HOUR) {
                if (!StringUtils.isBlank(startHour) && !StringUtils.isBlank(endHour)) {
                    int start = Integer.parseInt(startHour.split(":")[0]);
                    int end = Integer.parseInt(endHour.split(":")[0]) == 0 ? 23 : Integer.parseInt(endHour.split(":")[0]) - 1;
                    return String.format(CRON, "0", "0", String.format("%s-%s/%s", start, end, minutes / HOUR));
                }
                return String.format(CRON, "0", "0", String.format("*/%s", minutes / HOUR));
            } else {

                if (!StringUtils.isBlank(startHour) && !StringUtils.isBlank(endHour)) {
                    int start = Integer.parseInt(startHour.split(":")[0]);
                    int end = Integer.parseInt(endHour.split(":")[0]) == 0 ? 23 : Integer.parseInt(endHour.split(":")[0]) - 1;
                    return String.format(CRON, "0", String.format("*/%s", minutes), String.format("%s-%s", start, end));
                }
                return String.format(CRON, "0", String.format("*/%s", minutes), "*");
            }
        } else {
            log.warn("the time is illegal, the time is : {}", time);
            return "";
        }
    }
}
