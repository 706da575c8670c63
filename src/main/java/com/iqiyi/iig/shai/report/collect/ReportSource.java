/*
 * Supplies pending reports to MessageFormatter, which calls getReports on every upload round.
 */
package com.iqiyi.iig.shai.report.collect;

import com.iqiyi.iig.shai.report.model.BaseReport;

import java.util.List;

public interface ReportSource<T extends BaseReport> {

    public List<T> getReports();
}
