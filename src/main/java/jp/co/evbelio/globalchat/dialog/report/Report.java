/*
 * Holds the reply to a report request, exposed only through getters. The snake_case fields have no
 * setters, so they are filled reflectively from the response keys by the Gson type token used when
 * reports are posted.
 */
package jp.co.evbelio.globalchat.dialog.report;

import java.util.List;

import jp.co.evbelio.globalchat.Model;
import jp.co.evbelio.globalchat.users.User;

public class Report extends Model {

    private int status;
    private int report_count;
    private List<Integer> report_counts_by_type;
    private User target_user;

    public int getStatus() {
        return status;
    }

    public int getReportCount() {
        return report_count;
    }

    public List<Integer> getReportCountsByType() {
        return report_counts_by_type;
    }

    public User getTargetUser() {
        return target_user;
    }

}
