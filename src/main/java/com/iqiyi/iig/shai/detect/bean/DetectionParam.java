/*
 * Plain holder for per-frame camera and sensor values: orientation, facing, pixel format, gravity
 * axes, display orientation and frame size.
 */
package com.iqiyi.iig.shai.detect.bean;

public class DetectionParam {
    public int orientation;
    public int front;
    public int formatType;
    public int cameraOrientation;
    public float sensorX;
    public float sensorY;
    public float sensorZ;
    public int displayOrientation;
    public int width;
    public int height;
}
