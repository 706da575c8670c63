/*
 * Callback pair for an upload: the raw response with track ids, or a failure.
 */
package com.iqiyi.iig.shai.scan;

import java.util.List;

public interface IScanCallBack {
    public void onSucess(String result, List<String> trackIds);
    public void onError();
}
