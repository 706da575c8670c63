/*
 * One scan result: a class id with its score.
 */
package com.iqiyi.iig.shai.detect.bean;

public class ScanBean {
    public float score;
    public int classId;
}
