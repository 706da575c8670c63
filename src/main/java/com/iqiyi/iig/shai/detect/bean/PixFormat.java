/*
 * Integer codes for pixel layouts, numbered 0 to 9: 8-bit gray, four YUV 4:2:0 layouts that differ
 * in U/V order and in planar versus interleaved storage, and packed RGB and BGR variants with or
 * without alpha.
 */
package com.iqiyi.iig.shai.detect.bean;

public class PixFormat {
    public static int QYAR_PIXEL_GRAY8 = 0; //灰度图8位
    public static int QYAR_PIXEL_I420 = 1; //YUV420格式，Y为8位，UV左右排列
    public static int QYAR_PIXEL_YV12 = 2; //YUV420格式，Y为8位，VU左右排列
    public static int QYAR_PIXEL_NV12 = 3; //YUV420格式，Y为8位，UV交错排列
    public static int QYAR_PIXEL_NV21 = 4; //YUV420格式，Y为8位，VU交错排列
    public static int QYAR_PIXEL_BGRA8888 = 5; //BGRA8888格式
    public static int QYAR_PIXEL_BGR888 = 6; //BGR888 格式
    public static int QYAR_PIXEL_RGBA8888 = 7; //RGBA8888格式
    public static int QYAR_PIXEL_RGB888 = 8; //RGB888 格式
    public static int QYAR_PIXEL_ARGB8888 = 9; //ARGB8888格式
}
