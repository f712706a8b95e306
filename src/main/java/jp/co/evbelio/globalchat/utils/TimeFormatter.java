/*
 * Formats times for display. An ISO 8601 duration becomes a clock string, and a topic's remaining
 * time or deadline becomes an active, archived or start-date label taken from resources.
 */
package jp.co.evbelio.globalchat.utils;

import android.content.res.Resources;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.topics.Topic;

public class TimeFormatter {

    /**
     * Each pattern takes the digits just before H, M or S, and any unit that is absent stays 0.
     * Examples: "PT4M13S" finds no H, so minutes are 4 and seconds 13, giving "4:13". "PT1H2M3S"
     * gives "1:02:03".
     */
    public static String ISO8601Format(String duration) {
        Pattern pattern;
        Matcher matcher;

        int hours = 0, minutes = 0, seconds = 0;
        pattern = Pattern.compile(".*?([0-9]*)H.*?");
        matcher = pattern.matcher(duration);
        if (matcher.find()) {
            hours = Integer.parseInt(matcher.group(1));
        }

        pattern = Pattern.compile(".*?([0-9]*)M.*?");
        matcher = pattern.matcher(duration);
        if (matcher.find()) {
            minutes = Integer.parseInt(matcher.group(1));
        }

        pattern = Pattern.compile(".*?([0-9]*)S.*?");
        matcher = pattern.matcher(duration);
        if (matcher.find()) {
            seconds = Integer.parseInt(matcher.group(1));
        }

        // Hours appear only when positive, and minutes are zero-padded only when hours precede
        // them.
        if(hours > 0){
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }else{
            return String.format("%d:%02d", minutes, seconds);
        }

    }


    /**
     * Reads the remaining time, information flag and start date from the topic and passes them to
     * the overload below.
     */
    public static String topicDeadlineTime(Resources r, Topic topic) {
        return topicDeadlineTime(r, topic.getRemainingTime(), topic.is_information(), topic.getBegin_at());
    }

    /**
     * @return 表示文字列
     */
    public static String topicDeadlineTime(Resources r, long remaining, boolean isInformation, Date begin_at) {

        // Positive remaining time means active. Otherwise information topics show their start date
        // in the default locale's medium date style, and other topics show the archived label.
        String ret;
        if (remaining > 0) {
            ret = r.getString(R.string.topic_active);
        } else {
            if (isInformation) {
                DateFormat formatter = SimpleDateFormat.getDateInstance();
                ret = formatter.format(begin_at);
            }
            else {
                ret = r.getString(R.string.common_archived);
            }
        }

        return ret;
    }

    /**
     * @return 短縮表示文字列
     */
    public static String topicDeadlineTimeShort(Resources r, Long diffUnixTimeStamp) {
        Long currentUnixTime = System.currentTimeMillis();
        // Converts the millisecond gap to whole seconds. Integer division truncates, so a deadline
        // 500 ms ahead gives 0 and counts as archived.
        Long diffTime = (diffUnixTimeStamp - currentUnixTime) / 1000;

        String ret;
        // 0以下の場合は終了扱い
        if(diffTime <= 0) {
            ret = r.getString(R.string.common_archived);
        } else {
            ret = r.getString(R.string.topic_active);
        }

        return ret;
    }

    public static String localizedTopicDeadlineTime(Resources r, long diffUnixTimeStamp) {
        Long currentUnixTime = System.currentTimeMillis();
        // Same seconds rule as topicDeadlineTimeShort, but takes a primitive long, so a null value
        // cannot reach the subtraction.
        Long diffTime = (diffUnixTimeStamp - currentUnixTime) / 1000;

        String ret;
        // 0以下の場合は終了扱い
        if(diffTime <= 0) {
            ret = r.getString(R.string.common_archived);
        } else {
            ret = r.getString(R.string.topic_active);
        }

        return ret;
    }
}
