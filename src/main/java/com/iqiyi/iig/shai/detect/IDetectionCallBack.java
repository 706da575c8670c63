package com.iqiyi.iig.shai.detect;

/**
 * Implemented by the SDK's callers; DetectionManager hands each result JSON to it.
 */
public interface IDetectionCallBack {
    void OnDetect(String result);
}
