/*
 * The fields are package-private, so only classes in this package can read or set them.
 */
package com.iqiyi.iig.shai.detect.bean;

public class Image2DAnchor {
    int imageId;
    float lengthX;
    float lengthY;
    float score;
    BaseAnchor anchor;
}
