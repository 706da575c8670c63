/*
 * Setup options for scanning: license and model paths, device id, face scale (default 8), face
 * limit (default 6), enabled features, and optional in-memory model buffers per feature.
 */
package com.iqiyi.iig.shai.scan.bean;

import com.iqiyi.iig.shai.detect.DetectionFeature;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanConfig {
    public String licensePath;
    public String devicesId;
    public int faceScale = 8;
    public int maxFaceNum = 6;
    public Set<DetectionFeature> feature = new HashSet<>();
    public String modelPath;

    public Map<DetectionFeature, List<ByteBuffer>> modelBuffer;
}
