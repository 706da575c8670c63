/*
 * Holds a face mesh of 568 Vector3f points, with every array slot null until filled.
 */
package com.iqiyi.iig.shai.detect.bean;

public class FaceMesh {
    public Vector3f[] face568 = new Vector3f[568];
}
