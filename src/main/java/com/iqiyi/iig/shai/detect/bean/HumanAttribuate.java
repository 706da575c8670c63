package com.iqiyi.iig.shai.detect.bean;

public class HumanAttribuate {
    public static final int MALE = 1;

    public static final int FEMALE = 0;

    /**
     * Compare against MALE and FEMALE. The default value 0 reads as FEMALE.
     */
    public int gender;//性别 1为男   0为女

    public float age = 0;//年龄
}
