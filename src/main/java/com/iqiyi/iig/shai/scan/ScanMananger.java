/*
 * Drives per-frame scanning on top of a native detector. Each frame goes to
 * DetectionManager.detectSync with a JSON parameter string describing size, camera and
 * accelerometer state. The returned JSON is parsed into ResponseBean entries, and its faces are
 * fed to FaceTrackHelper. The caller gets back one list that merges server recognition results,
 * non-face detections and the tracked faces. Focused frames can also be handed to ServerTask for
 * upload; its answers arrive asynchronously and show up in later frames' results. setScanConfig
 * loads models and enables detection, open initialises reporting and opens the detector, and close
 * stops the accelerometer and closes the detector.
 */
package com.iqiyi.iig.shai.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.iig.shai.report.ReportHelper;
import com.iqiyi.iig.shai.detect.DetectionFeature;
import com.iqiyi.iig.shai.detect.DetectionManager;
import com.iqiyi.iig.shai.detect.DetectionMode;
import com.iqiyi.iig.shai.detect.bean.DetectionConfig;
import com.iqiyi.iig.shai.detect.bean.PixFormat;
import com.iqiyi.iig.shai.scan.bean.ResponseBean;
import com.iqiyi.iig.shai.scan.bean.ScanConfig;
import com.iqiyi.iig.shai.util.LogUtil;
import com.iqiyi.iig.shai.util.AppInfoUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanMananger {

    private Context mContext;
    private DetectionManager mDetectionManager;
    private CameraHelper mCameraHelper;
    private ServerTask mServerTask;
    private SensorHelper mSensorHelper;

    private UploadHelper mUploadHelper;
    private FaceTrackHelper mFaceTrackHelper;

    /**
     * Config stored by setScanConfig and read back by initDetection and checkScanConfigs; it is
     * null until then, and a null config makes initDetection fail.
     */
    private ScanConfig mScanConfigs;

    /**
     * Time of the last focused frame. It starts at construction, so a focus within 1000 ms of
     * creating the manager is already logged as too frequent.
     */
    private long lastFocusedTime = System.currentTimeMillis();
    /**
     * Raw JSON from the most recent detectSync call, overwritten on every frame. It is static, so
     * all instances share and overwrite the same value.
     */
    public static String faceResult;

    public ScanMananger(Context context, SensorHelper sensorHelper, CameraHelper cameraHelper, String logDirPath) {
        mContext = context;
        mSensorHelper = sensorHelper;
        mCameraHelper = cameraHelper;
        mDetectionManager = new DetectionManager();
        mUploadHelper = new UploadHelper(context);
        // A failed native library init is only logged below; the constructor still finishes, and
        // later calls still reach the detector.
        boolean suc = mDetectionManager.initLibrary(logDirPath);
        // FaceTrackHelper receives the same UploadHelper instance that enableDebugServer and
        // setScanConfig configure.
        mFaceTrackHelper = new FaceTrackHelper(context, mUploadHelper);
        mServerTask = new ServerTask(context);
        if (!suc) {
            Log.e("qyar", "init detectionLib fail");
        }
    }

    public void enableDebugServer() {
        // Switches both network paths to their debug endpoints; ServerTask swaps its post URL, so
        // only requests sent after this call are affected.
        mUploadHelper.enableDebugServer();
        mServerTask.enableDebugServer();
    }


    /**
     * Copies face scale and track count into the detection config, loads licence and models, then
     * enables detection in VIDEO_BOX mode. Must run before frames are passed to detection.
     * Returns false, with detection left off, when the config lacks a licence path or models.
     */
    public boolean setScanConfig(ScanConfig scanConfig) {
        // The config is kept even when validation below fails, and by then the detection config
        // and VIDEO_BOX mode are already applied; only enabling detection and the device IDs
        // depend on success.
        mScanConfigs = scanConfig;
        DetectionConfig detectionConfig = new DetectionConfig();
        detectionConfig.faceScale = scanConfig.faceScale;
        detectionConfig.faceTrackNum = scanConfig.maxFaceNum;
        mDetectionManager.setDetectionConfig(detectionConfig);
        mDetectionManager.setDetectionMode(DetectionMode.VIDEO_BOX);
        if (!initDetection()) {
            return false;
        }
        mDetectionManager.enable(true);
        // The device ID is forwarded to both uploaders; ServerTask ignores an empty one and
        // derives a new session ID from a non-empty one.
        mUploadHelper.setDeviceId(scanConfig.devicesId);
        mServerTask.setDeviceId(scanConfig.devicesId);
        return true;
    }

    public boolean open() {
        // Each call reports the QYAR_SCAN feature with an empty second argument, then opens the
        // detector with debug-level logging; the return is true regardless of outcome.
        ReportHelper.getInstance().init(AppInfoUtil.getContext(mContext));
        Set<DetectionFeature> featureSet = new HashSet<>();
        featureSet.add(DetectionFeature.QYAR_SCAN);
        ReportHelper.getInstance().reportFeatures(featureSet,"", true);
        mDetectionManager.Open(mContext);
        mDetectionManager.setLogLevel(Log.DEBUG);
        return true;
    }


    public boolean close() {
        // The accelerometer is unregistered first, after which SensorHelper's getters return 0, so
        // any frame still processed carries 0, 0, 0. Always returns true.
        mSensorHelper.closeSensor();
        mDetectionManager.Close();
        return true;
    }

    public void clearData() {
        // Clearing ServerTask also marks in-flight responses invalid, so an answer arriving after
        // this is dropped until the next upload request.
        mServerTask.clearData();
        mDetectionManager.clearCache();
    }


    /**
     * Builds the JSON parameter string shared by detectSync, face tracking and the server upload.
     * For a non-camera 640x480 RGBA frame without sensor, it holds w 640, h 480, both orientations
     * and front 0, formatType 1, sensorX 0, sensorY 10 and sensorZ 0. Any exception yields an
     * empty string, which is passed on unchanged.
     */
    private String getBitmapJsonPara(int w, int h, boolean hasSensor, boolean isCamera, boolean isRGBA) {
        try {
            JSONObject tmpObject = new JSONObject();
            tmpObject.put("w", w);
            tmpObject.put("h", h);
            if (isCamera) {
                tmpObject.put("camera_orientation", mCameraHelper.getOrientation());
                tmpObject.put("orientation", mCameraHelper.getCameraOrientation());
                tmpObject.put("front", mCameraHelper.getisFront());
            } else {
                tmpObject.put("orientation", 0);
                tmpObject.put("camera_orientation", 0);
                tmpObject.put("front", 0);
            }
            // formatType marks RGBA input with 1 and all other input with 0.
            tmpObject.put("formatType", isRGBA ? 1 : 0);
            if (hasSensor) {
                // With hasSensor set, readings come from SensorHelper, which returns 0 for every
                // axis once the sensor is closed.
                tmpObject.put("sensorX", mSensorHelper.getSensorX());
                tmpObject.put("sensorY", mSensorHelper.getSensorY());
                tmpObject.put("sensorZ", mSensorHelper.getSensorZ());
            } else {
                tmpObject.put("sensorX", 0);
                tmpObject.put("sensorY", 10);
                tmpObject.put("sensorZ", 0);
            }
            return tmpObject.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Feeds detected faces to the tracker. A null rawData, from a failed parse, reaches
     * updateTrackFace as null. Otherwise faces from every QYAR_HUMAN_FACE_BASE entry are merged,
     * and a frame with no faces passes an empty list, which differs from null.
     */
    private void handleStar(byte[] data, String tmpJsonPara, List<ResponseBean> rawData) {
        if (rawData == null) {
            mFaceTrackHelper.updateTrackFace(null, data, tmpJsonPara);
        } else {
            List<ResponseBean.FaceScanBean> faceScanBeans = new ArrayList<>();
            for (int i = 0; i < rawData.size(); i++) {
                if (rawData.get(i).feature == DetectionFeature.QYAR_HUMAN_FACE_BASE) {
                    if (rawData.get(i).faceScanBeans != null && rawData.get(i).faceScanBeans.size() > 0) {
                        faceScanBeans.addAll(rawData.get(i).faceScanBeans);
                    }
                }
            }
            mFaceTrackHelper.updateTrackFace(faceScanBeans, data, tmpJsonPara);
        }
    }

    private List<ResponseBean> detection(Bitmap bitmap, boolean isCamera, boolean hasSensor) {
        // The buffer is rowBytes times height, the size copyPixelsToBuffer fills; its backing
        // array is then passed on as an RGBA8888 frame with isRGBA true.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(byteBuffer);
        byte[] imageBytes = byteBuffer.array();
        boolean isRGBA = true;
        return detection(imageBytes, PixFormat.QYAR_PIXEL_RGBA8888, bitmap.getWidth(), bitmap.getHeight(),
                hasSensor, isCamera, isRGBA);
    }


    /**
     * Runs detection on a frame. When focused, unsure tracked faces are cleared,
     * and if star recognition is on the frame is also uploaded to the server.
     */
    public List<ResponseBean> detection(byte[] data, int format, int w, int h, boolean hasStar, boolean hasFcouse) {
        // Detection runs first on every frame. Its merged result is built from server results
        // stored before this frame's upload, so a response to the request below appears only in a
        // later call.
        List<ResponseBean> result = detection(data, format, w, h);
        if (hasFcouse && hasStar) {
            // Upload parameters always describe a camera frame with sensor data in non-RGBA
            // layout, and ServerTask converts the bytes as NV21. ServerTask drops the call if a
            // request is in flight or if the last one started under 500 ms ago.
            mServerTask.request(data, getBitmapJsonPara(w, h, true, true, false));
        }
        if (hasFcouse) {
            LogUtil.LogD("qyar", "fouced time = " + System.currentTimeMillis() + " last = " + lastFocusedTime + " delta = " + (System.currentTimeMillis() - lastFocusedTime));
            // Two focus events closer than 1000 ms are only logged; tracking is still cleared and
            // the timestamp updated. Example: a focus at 5000 followed by one at 5600 logs delta
            // 600.
            if (System.currentTimeMillis() - lastFocusedTime < 1000) {
                LogUtil.LogE("qyar", "focued is too mach delta = " + (System.currentTimeMillis() - lastFocusedTime));
            }
            lastFocusedTime = System.currentTimeMillis();
            mFaceTrackHelper.clearUnsureFaceWhenFocuse();
        }
        return result;
    }

    public List<ResponseBean> detection(byte[] data, int format, int w, int h) {
        // Returns null, not an empty list, when either helper is missing. Otherwise the frame is
        // treated as a camera frame with sensor readings in non-RGBA layout.
        if (mCameraHelper == null || mSensorHelper == null) {
            Log.e("qyar", "scan detection is mCameraHelper == null || mSensorHelper == null");
            return null;
        }
        return detection(data, format, w, h, true, true, false);
    }

    /**
     * Shared pipeline: build parameters, run the detector synchronously, keep the raw string in
     * faceResult, parse it, update face tracking, then merge. handleStar must come before
     * getDetectResult because the merged faces are read back from the tracker that handleStar
     * updates.
     */
    private List<ResponseBean> detection(byte[] data, int format, int w, int h, boolean hasSensor, boolean isCamera, boolean isRGBA) {
        String tmpJsonPara = getBitmapJsonPara(w, h, hasSensor, isCamera, isRGBA);
        String rawResult = mDetectionManager.detectSync(data, tmpJsonPara);
        faceResult = rawResult;
        List<ResponseBean> rawData = transferJsonToResponse(rawResult);
        handleStar(data, tmpJsonPara, rawData);
        return getDetectResult(rawData);
    }


    /**
     * Output order is fixed: one QYAR_SCAN_UPLOAD_SERVER entry per stored server result, then
     * every non-face raw entry in parse order, then at most one face entry built from the
     * tracker's star faces, which replace the raw faces. Server results are read as a copy and are
     * not consumed, so the same results repeat on each frame until ServerTask replaces or clears
     * them.
     */
    private List<ResponseBean> getDetectResult(List<ResponseBean> rawData) {
        List<ResponseBean> detectResult = new ArrayList<>();
        List<ResponseBean.ServerTaskBean> serverTaskBeans = mServerTask.getmServerResult();
        if (serverTaskBeans != null && serverTaskBeans.size() > 0) {
            ResponseBean responseBean;
            for (int i = 0; i < serverTaskBeans.size(); i++) {
                ResponseBean.ServerTaskBean serverTaskBean = serverTaskBeans.get(i);
                responseBean = new ResponseBean();
                responseBean.feature = DetectionFeature.QYAR_SCAN_UPLOAD_SERVER;
                responseBean.uploadServer = serverTaskBean;
                detectResult.add(responseBean);
            }
        }

        // With no raw detections, including after a failed parse, only server entries are returned
        // and tracked faces are left out.
        if (rawData == null || rawData.size() == 0) {
            return detectResult;
        }
        List<ResponseBean.FaceScanBean> tmpFaces = mFaceTrackHelper.getStarFace();
        for (int i = 0; i < rawData.size(); i++) {
            ResponseBean tmpDataItem = rawData.get(i);
            if (tmpDataItem.feature != DetectionFeature.QYAR_HUMAN_FACE_BASE) {
                detectResult.add(tmpDataItem);
            }
        }
        if (tmpFaces != null && tmpFaces.size() > 0) {
            ResponseBean tmpResponse = new ResponseBean();
            tmpResponse.feature = DetectionFeature.QYAR_HUMAN_FACE_BASE;
            tmpResponse.faceScanBeans = tmpFaces;
            detectResult.add(tmpResponse);
        }
        return detectResult;
    }

    /**
     * Parses the detector JSON keys hands, faces and scans into at most four entries. Any
     * exception discards the whole frame and returns null rather than a partial list. Examples are
     * a score string Float.valueOf cannot read, or a face object without a pos array.
     */
    private List<ResponseBean> transferJsonToResponse(String resultJson) {
        try {
            List<ResponseBean> response = new ArrayList<>();
            ResponseBean responseBean = null;
            JSONObject root = new JSONObject(resultJson);
            JSONArray handArrays = root.optJSONArray("hands");
            // All hands go into one gesture entry. A missing score reads as 0, a missing classId
            // as -1, and a hand without rect keeps objectRect unset.
            if (handArrays != null && handArrays.length() > 0) {
                responseBean = new ResponseBean();
                responseBean.feature = DetectionFeature.QYAR_HUMAN_HAND_STATIC_GESTURE;
                for (int i = 0; i < handArrays.length(); i++) {
                    ResponseBean.ObjectDetectionBean gestureDetectionBean = new ResponseBean.ObjectDetectionBean();
                    JSONObject handObject = handArrays.getJSONObject(i);
                    String score = handObject.optString("score", "0");
                    gestureDetectionBean.score = Float.valueOf(score);
                    JSONObject posObject = handObject.optJSONObject("rect");
                    if (posObject != null) {
                        float x = Float.valueOf(posObject.optString("l", "0"));
                        float y = Float.valueOf(posObject.optString("t", "0"));
                        float x1 = Float.valueOf(posObject.optString("r", "0"));
                        float y1 = Float.valueOf(posObject.optString("b", "0"));
                        gestureDetectionBean.objectRect = new RectF(x, y, x1, y1);
                    }
                    gestureDetectionBean.classId = handObject.optInt("classId", -1);
                    responseBean.gestures.add(gestureDetectionBean);
                }
                response.add(responseBean);
            }

            JSONArray facesArray = root.optJSONArray("faces");
            if (facesArray != null && facesArray.length() != 0) {
                responseBean = new ResponseBean();
                responseBean.feature = DetectionFeature.QYAR_HUMAN_FACE_BASE;
                for (int i = 0; i < facesArray.length(); i++) {
                    ResponseBean.FaceScanBean faceScanBean = new ResponseBean.FaceScanBean();
                    JSONObject faceObject = facesArray.optJSONObject(i);
                    // Faces whose pos array does not have exactly 106 entries are skipped. The
                    // face entry is still added below even if every face was skipped, leaving it
                    // with an empty list.
                    if (faceObject.optJSONArray("pos").length() != 106) {
                        continue;
                    }
                    // rect_detect fills faceRect and rect fills faceRectDisplay; each is optional,
                    // and missing edges read as 0.
                    JSONObject rectObject = faceObject.optJSONObject("rect_detect");
                    if (rectObject != null) {
                        float x = Float.valueOf(rectObject.optString("l", "0"));
                        float y = Float.valueOf(rectObject.optString("t", "0"));
                        float x1 = Float.valueOf(rectObject.optString("r", "0"));
                        float y1 = Float.valueOf(rectObject.optString("b", "0"));
                        faceScanBean.faceRect = new RectF(x, y, x1, y1);
                    }
                    rectObject = faceObject.optJSONObject("rect");
                    if (rectObject != null) {
                        float x = Float.valueOf(rectObject.optString("l", "0"));
                        float y = Float.valueOf(rectObject.optString("t", "0"));
                        float x1 = Float.valueOf(rectObject.optString("r", "0"));
                        float y1 = Float.valueOf(rectObject.optString("b", "0"));
                        faceScanBean.faceRectDisplay = new RectF(x, y, x1, y1);
                    }
                    // A missing ID reads as 0.
                    faceScanBean.faceId = faceObject.optInt("ID", 0);
                    responseBean.faceScanBeans.add(faceScanBean);
                }
                response.add(responseBean);
            }

            JSONArray scanArrays = root.optJSONArray("scans");
            // Only a scans array with exactly one element is used; zero or several elements add
            // nothing here or in the next block.
            if (scanArrays != null && scanArrays.length() == 1) {
                responseBean = new ResponseBean();
                responseBean.feature = DetectionFeature.QYAR_SCAN;
                JSONObject scanObject = scanArrays.getJSONObject(0);
                String score = scanObject.optString("score", "0");
                responseBean.classificationBean.score = Float.valueOf(score);
                responseBean.classificationBean.classId = scanObject.optInt("classId", -1);
                response.add(responseBean);
            }

            // The same single scan element is parsed again into a QYAR_SCENE_IMAGE2D entry, so one
            // element yields two entries with equal values. Example: [{score 0.8, classId 3}]
            // gives a QYAR_SCAN classification and an image2D, both with 0.8 and 3.
            scanArrays = root.optJSONArray("scans");
            if (scanArrays != null && scanArrays.length() == 1) {
                responseBean = new ResponseBean();
                responseBean.feature = DetectionFeature.QYAR_SCENE_IMAGE2D;
                JSONObject scanObject = scanArrays.getJSONObject(0);
                String score = scanObject.optString("score", "0");
                responseBean.image2D.score = Float.valueOf(score);
                responseBean.image2D.classId = scanObject.optInt("classId", -1);
                response.add(responseBean);
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void afterDetection() {
    }

    /**
     * Loads licence and models once the config passes checkScanConfigs. checkLicence is called for
     * its effect only, and addSubModelPath is called even when only buffers were supplied; the
     * method returns true whenever the config check passes.
     */
    private boolean initDetection() {
        if (checkScanConfigs() == false) {
            Log.e("qyar", getClass().getSimpleName() + " : initDetecgtion is null");
            return false;
        }

        mDetectionManager.checkLicence(mScanConfigs.licensePath);
        mDetectionManager.addSubModelPath(mScanConfigs.modelPath, mScanConfigs.feature);
        if (mScanConfigs.modelBuffer!= null) {
            Set<DetectionFeature> tmpFeatureSet = mScanConfigs.modelBuffer.keySet();
            for (DetectionFeature feature : tmpFeatureSet) {
                List<ByteBuffer> modeBuffer = mScanConfigs.modelBuffer.get(feature);
                // Empty buffer lists are skipped. QYAR_SCENE_IMAGE2D loads every buffer, while any
                // other feature loads only its first buffer and logs an error if more were given.
                // Example: three buffers for a face feature load one and log size 3.
                if (modeBuffer.size() == 0) {
                    continue;
                }
                if (feature != DetectionFeature.QYAR_SCENE_IMAGE2D) {
                    if (modeBuffer.size() > 1) {
                        LogUtil.LogE("QYAR", "feature = " + feature.getName() + " has mutil buffer size = " + modeBuffer.size());
                    }
                    mDetectionManager.addSubModelBuffer(mContext, modeBuffer.get(0), feature);

                } else {
                    for (int i = 0; i < modeBuffer.size(); i++) {
                        mDetectionManager.addSubModelBuffer(mContext, modeBuffer.get(i), feature);
                    }
                }
            }
        }
        return true;
    }


    /**
     * The config is valid when there is a non-empty model buffer map, or both a feature and a
     * non-empty model path, and in either case a non-empty licence path. Example: buffers present,
     * no path and a licence set gives true; a path set with a null feature and no buffers gives
     * false.
     */
    private boolean checkScanConfigs() {
        if (mScanConfigs == null) {
            return false;
        }

        boolean hasBuffer = false;
        boolean hasPath = false;
        if (mScanConfigs.modelBuffer != null) {
            if (mScanConfigs.modelBuffer.size() > 0) {
                hasBuffer = true;
            }
        }
        if (mScanConfigs.feature != null) {
            if (!TextUtils.isEmpty(mScanConfigs.modelPath)) {
                hasPath = true;
            }
        }
        if (!hasBuffer && !hasPath) {
            return false;
        }

        if (TextUtils.isEmpty(mScanConfigs.licensePath)) {
            return false;
        }

        return true;
    }

}
