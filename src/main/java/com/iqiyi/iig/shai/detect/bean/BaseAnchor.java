/*
 * Declares an empty public class with no fields, methods or constructor of its own.
 */
package com.iqiyi.iig.shai.detect.bean;

public class BaseAnchor {
}
