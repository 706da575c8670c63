/*
 * Declares the JNI bridge to a native detector. It covers opening and closing the detector,
 * key/value commands, loading models from ByteBuffers or paths, detection on NV21 frames with a
 * JSON parameter string, and reading results back as strings or int arrays.
 */
package com.iqiyi.iig.shai.detect;

import android.content.Context;

import com.iqiyi.iig.shai.scan.bean.ClipImageParam;

import java.nio.ByteBuffer;

public class DetectionModule {

    /**
     * The field starts at 0, and no Java code in this class assigns it; getNativeObject returns
     * its current value.
     */
    private long _nativeObject = 0;

    public long getNativeObject() {
        return _nativeObject;
    }

    public static native int[] nativeNv21ToRgba(byte[] nv21_data, int width, int height);

    public native boolean nativeOpen(Context context);

    public native boolean nativeClose();

    public native String nativeCommand(String key, String value);

    public static native int[] nativeGetClipImage(byte[] nv21_data, ClipImageParam param);

    public native boolean nativeDetect(byte[] nv21_data, String json);

    public native String nativeGetDetectResult();

    public native int[] nativeGetbyte(int res, int id, long dataPrt);

    public native boolean qyCreateModelWithBuffer(ByteBuffer data, String featurename);

    public native boolean nativeAddSubModelBuffer(ByteBuffer data, int moduleFeatureCode);

    public native boolean nativeAddSubModelPath(String data, int moduleFeatureCode);

}
