/*
 * A mutable point of three float coordinates, each zero until assigned.
 */
package com.iqiyi.iig.shai.detect.bean;

public class Vector3f {
    public float x;
    public float y;
    public float z;
}
