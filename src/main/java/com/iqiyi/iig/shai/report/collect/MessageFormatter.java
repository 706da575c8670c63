/*
 * Builds the upload body from registered report sources. Collectors register themselves from their
 * constructors into either the start list or the QoS list. serializeType picks a list, and
 * serialize drains each source in registration order into one JSON array prefixed with "msg=". A
 * source is only included once its collector singleton has been created.
 */
package com.iqiyi.iig.shai.report.collect;

import com.iqiyi.iig.shai.report.model.BaseReport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MessageFormatter {

    private static final MessageFormatter INSTANCE = new MessageFormatter();

    public static MessageFormatter getInstance() {
        return INSTANCE;
    }

    private MessageFormatter() {
    }

    private List<ReportSource<BaseReport>> startSources = new ArrayList<ReportSource<BaseReport>>();
    private List<ReportSource<BaseReport>> qosSources = new ArrayList<ReportSource<BaseReport>>();

    /**
     * The raw parameter type lets sources of any report subclass join the list. A source already
     * present, by equals, is not added again.
     */
    public void addStartSource(ReportSource source) {
        if (!startSources.contains(source)) {
            startSources.add(source);
        }
    }

    public void addQosSource(ReportSource source) {
        if (!qosSources.contains(source)) {
            qosSources.add(source);
        }
    }

    //list里面信息放到jb
    private String serialize(List<ReportSource<BaseReport>> sources) {
        JSONArray jsonArray = new JSONArray();
        if (null != sources && sources.size() > 0) {
            for (int i = 0; i < sources.size(); i++) {
                // getReports empties the source. An exception while converting skips that source's
                // remaining reports and moves on to the next source.
                List<BaseReport> reports = sources.get(i).getReports();
                try {
                    for (int j = 0; j < reports.size(); j++) {
                        BaseReport report = reports.get(j);
                        jsonArray.put(report.toJson());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // When there are no sources or no reports the result is "msg=[]".
        return "msg=" + jsonArray.toString();
    }

    public String serializeType(ReportType type) {
        if (type == ReportType.QOS) {
            return serialize(qosSources);
        } else if (type == ReportType.START) {
            return serialize(startSources);
        }
        // Reached only for a null type.
        return "";
    }

    public enum ReportType {
        QOS,
        START;
    }
}
