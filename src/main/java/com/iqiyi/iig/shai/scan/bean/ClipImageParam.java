package com.iqiyi.iig.shai.scan.bean;

import android.graphics.RectF;

import com.iqiyi.iig.shai.detect.bean.DetectionParam;

/**
 * The frame description and the rectangle that nativeGetClipImage cuts out of it.
 */
public class ClipImageParam {
    public DetectionParam detectionParam = new DetectionParam();
    public RectF clipRectF;
}
