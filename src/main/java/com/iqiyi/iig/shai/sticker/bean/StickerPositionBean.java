/*
 * Holds one part's placement: position and rotation-center points, a scale, rotations about three
 * axes, the sticker keys and a package-private id.
 */
package com.iqiyi.iig.shai.sticker.bean;

import android.graphics.Point;

/**
 * describe：贴纸JSON文件中（part级别）的位置信息
 */
public class StickerPositionBean {
    public Point position = new Point();
    public Point roateCenter = new Point();
    public float scale;
    public float zRotation;
    public float xRotation;
    public float yRotation;
    public String stickerKeys;
    String id;
}
