/*
 * One upload file part: field name (default "images"), file name, raw bytes.
 */
package com.iqiyi.iig.shai.scan.bean;

public class RequestBean {
    public RequestBean() {
        identify = "images";
    }

    public String identify;
    public String fileName;
    public byte[] fileContent;
}
