/*
 * Adds the class name, feature name and result under the keys cl, fe and fr on top of the fields
 * from BaseReport.
 */
package com.iqiyi.iig.shai.report.model;

import org.json.JSONObject;

public class CommonReport extends BaseReport {
    public String className;
    public String featureName;
    public String result;

    @Override
    public JSONObject toJson() {
        JSONObject jsonBody = super.toJson();
        putSafe(jsonBody, "cl", className);
        putSafe(jsonBody, "fe", featureName);
        putSafe(jsonBody, "fr", result);
        return jsonBody;
    }
}
