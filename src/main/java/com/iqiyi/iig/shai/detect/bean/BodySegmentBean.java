/*
 * Segmentation output for one region: a bounding box, image data held as a long address and a byte
 * array with width, height, stride and pixel format, rotation and flip flags, and an id.
 */
package com.iqiyi.iig.shai.detect.bean;

public class BodySegmentBean {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public long dataPtr;
    public byte[] data;
    public int width;
    public int height;
    public int stride;
    public int pixelFormat;

    // 翻转参数，判断flip情况
    public int rotation;
    public short vflip;
    public short hflip;

    public int id;
}
