package com.iqiyi.iig.shai.scan.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One upload of UploadHelper: its flag and the files it carries.
 */
public class RequestPara {
    public String flag;
    public List<RequestBean> fileInfo = new ArrayList<>();
}
