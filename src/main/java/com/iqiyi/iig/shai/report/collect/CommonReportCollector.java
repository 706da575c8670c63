/*
 * Buffers CommonReport records until the upload loop drains them as start reports. Creating the
 * singleton registers it with MessageFormatter as a start source. add appends under the instance
 * lock, and getReports copies and clears the buffer under the same lock, so a record is handed out
 * once.
 */
package com.iqiyi.iig.shai.report.collect;

import com.iqiyi.iig.shai.report.model.CommonReport;

import java.util.ArrayList;
import java.util.List;

public class CommonReportCollector implements ReportSource<CommonReport> {
    private static final CommonReportCollector INSTANCE = new CommonReportCollector();

    public static CommonReportCollector getInstance() {
        return INSTANCE;
    }

    private CommonReportCollector() {
        MessageFormatter.getInstance().addStartSource(this);//registers as a start report source
    }

    List<CommonReport> reports = new ArrayList<CommonReport>();
    public int batchSize = 100;

    public void add(CommonReport model) {
        synchronized (this) {
            reports.add(model);
        }
    }

    @Override
    public List<CommonReport> getReports() {
        // Copying and clearing inside one lock means a record added concurrently lands either in
        // this batch or in the next.
        synchronized (this) {
            List<CommonReport> tmpList = new ArrayList<CommonReport>();
            tmpList.addAll(reports);
            reports.clear();
            return tmpList;
        }
    }
}
