/*
 * Java front end to a native human-analysis library. It loads the native code, keeps the requested
 * feature set and model directory, and forwards commands, frames and model buffers to a
 * DetectionModule as JSON strings. A caller loads the library (initLibrary, or lazily through any
 * guarded method), calls Open to create the native object and load the detection plugin, then sets
 * the model directory and features, which sends a feature mask to native code. Frames go through
 * detect, Detect or detectSync; a successful frame's result is fetched from native code and,
 * except in detectSync, handed to weakly held callbacks. Close tears down native state only when
 * no live callback remains.
 */
package com.iqiyi.iig.shai.detect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.iig.shai.report.ReportHelper;
import com.iqiyi.iig.shai.detect.bean.DetectionConfig;
import com.iqiyi.iig.shai.detect.bean.HumanDetectResult;
import com.iqiyi.iig.shai.util.AppInfoUtil;
import com.iqiyi.iig.shai.util.AppVersion;
import com.iqiyi.iig.shai.util.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetectionManager {
    private String tag = "QYAR";
    /**
     * The instance returned by getInstance. The public constructor still allows separate managers,
     * each with its own load flags and DetectionModule.
     */
    private static final DetectionManager instance = new DetectionManager();
    /**
     * libraryLoaded records a successful load. loadAttempted stops isNativeUnavailable from
     * retrying after a failed attempt. closed starts true, so detectInternal refuses frames until
     * Open succeeds.
     */
    private boolean libraryLoaded = false;
    private boolean loadAttempted = false;
    private boolean closed = true;
    private Context context;
    private DetectionModule module = new DetectionModule();

    public static String getSDKVersion() {
        return AppVersion.version;
    }

    @Deprecated
    public static DetectionManager getInstance() {
        return instance;
    }

    public DetectionManager() {
        Log.e(tag, "human sdk version = " + getSDKVersion());
    }

    /**
     * Tries System.loadLibrary at most once, and only on API levels above 19. It then reports
     * unavailable on API levels below 19 or when nothing has loaded. On API 19 itself no load is
     * tried here, so only initLibrary can load the library there.
     */
    private boolean isNativeUnavailable() {
        if (!loadAttempted && !libraryLoaded) {
            if (Build.VERSION.SDK_INT > 19) {
                loadAttempted = true;
                try {
                    System.loadLibrary("qyar_human_analysis");
                    libraryLoaded = true;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        return Build.VERSION.SDK_INT < 19 || !libraryLoaded;
    }

    /**
     * Weak references, so registration does not keep callback objects alive; cleared entries stay
     * in the list and are skipped when callbacks are notified.
     */
    List<WeakReference<IDetectionCallBack>> callbacks = new ArrayList<>();
    /**
     * Features currently requested; initFeatures and createSingleFeaturesByBuffer OR their bits
     * into the mask sent to native code.
     */
    Set<DetectionFeature> features = new HashSet<>();

    public Set<DetectionFeature> getFeature() {
        return features;
    }

    /**
     * Empty until setModelDir accepts a directory, and initFeatures refuses to run while it is
     * empty.
     */
    String modelDir = "";

    /**
     * With a null or empty param the library is loaded by name. Otherwise param must be JSON with
     * a "files" array, and every entry that has a "path" is loaded by absolute path, in order.
     * Example: {"files":[{"name":"a","path":"/data/libx.so"}]} loads /data/libx.so. Any exception,
     * including a missing "files" key, returns false, and libraries loaded before the failing
     * entry stay loaded.
     */
    public boolean initLibrary(String param) {
        Log.d("QYAR", "DetectionManager initLibrary: " + param);

        if (Build.VERSION.SDK_INT < 19) {
            Log.e("QYAR", "initLibrary is false sdk level is lower than 19");
            return false;
        }
        if (libraryLoaded) {
            Log.e("QYAR", "has init libraray");
            return true;
        }
        // Set before loading, so a later isNativeUnavailable call does not retry a load by name
        // after an explicit attempt here.
        loadAttempted = true;

        if (null == param || param.isEmpty()) {
            try {
                System.loadLibrary("qyar_human_analysis");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                Log.e("QYAR", "initLibrary false");
                libraryLoaded = false;
                return false;
            }

            libraryLoaded = true;
            Log.d("QYAR", "initLibrary succeed with loadLibrary");
        } else {
            try {
                JSONObject json = new JSONObject(param);
                JSONArray array = json.getJSONArray("files");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if(obj.has("path") && obj.has("name")) {
                        Log.i("QYAR", "Try load " + obj.getString("name") + ": " + obj.getString("path"));
                    }
                    if (obj.has("path")) {
                        System.load(obj.getString("path"));
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                Log.e("QYAR", "initLibrary false");
                libraryLoaded = false;
                return false;
            }
            libraryLoaded = true;
            Log.d("QYAR", "initLibrary succeed");
        }
        return true;
    }

    /**
     * Sends the minimum face scale and the number of faces to track. It returns true once the
     * command is issued, whatever native code replies, even when runCommand only returns its
     * not-open message.
     */
    public boolean setDetectionConfig(DetectionConfig config) {
        if (config == null)
            return false;

        Log.e("QYAR", "mini face scale = " + config.faceScale);

        JSONObject json = new JSONObject();
        try {
            json.put("face_scale", config.faceScale);
            json.put("track_faceNum", config.faceTrackNum);
        } catch (Exception e) {
            Log.e("QYAR", "setDetectionConfig exception ");
            e.printStackTrace();
            return false;
        }

        String value = runCommand("dt_set_detectconfig", json.toString());
        LogUtil.LogI(tag, "dt_set_detectconfig with retvalue :" + value);

        return true;
    }

    /**
     * Sends the mode's integer (0 video, 1 image, 2 video box); the native reply is only logged.
     */
    public boolean setDetectionMode(DetectionMode mode) {
        if (mode == null)
            return false;

        JSONObject json = new JSONObject();
        try {
            json.put("mode", mode.value);
        } catch (Exception e) {
            Log.e("QYAR", "setDetectionMode exception ");
            e.printStackTrace();
            return false;
        }
        String value = runCommand("dt_set_detectmode", json.toString());
        LogUtil.LogI(tag, "dt_set_detectmode with retvalue :" + value);
        return true;
    }

    public boolean clearCache() {
        JSONObject json = new JSONObject();
        String value = runCommand("dt_clear_cache", json.toString());
        LogUtil.LogI(tag, "dt_clear_cache with retvalue :" + value);
        return true;
    }

    /**
     * Accepts only an existing directory, and only while native code is available. A rejected path
     * leaves the previous modelDir in place.
     */
    public boolean setModelDir(String modir) {
        if (modir == null || modir.isEmpty()) {
            Log.e("QYAR", "modir is null");
            return false;
        }

        if (isNativeUnavailable()) {
            Log.e("QYAR", "modir is null");
            return false;
        }

        File dirs = new File(modir);

        if (dirs == null || !dirs.isDirectory() || !dirs.exists()) {
            Log.e("QYAR", "modir is not correct modeldir=" + modir);
            return false;
        }
        modelDir = modir;
        return true;
    }


    //注册回调
    public void registerCallback(IDetectionCallBack callBack) {
        // An equal callback is stored only once; the comparison calls equals on each still-live
        // referent.
        if (isNativeUnavailable()) {
            return;
        }

        for (int i = 0; i < callbacks.size(); i++) {
            if (callbacks.get(i).get() != null && callbacks.get(i).get().equals(callBack)) {
                return;
            }
        }
        WeakReference<IDetectionCallBack> weakReference = new WeakReference<>(callBack);
        callbacks.add(weakReference);
    }

    //取消注册
    public void unregisterCallback(IDetectionCallBack callBack) {
        if (isNativeUnavailable()) {
            return;
        }

        // Removes entries whose live referent equals callBack; entries whose referent has been
        // cleared stay in the list.
        for (int i = 0; i < callbacks.size(); i++) {
            if (callbacks.get(i).get() != null && callbacks.get(i).get().equals(callBack)) {
                callbacks.remove(callbacks.get(i));
            }
        }
    }

    /**
     * Clears the current set and then keeps the caller's set object itself as the new set, so
     * later changes to that object change the mask. With null the set stays empty and initFeatures
     * returns false.
     */
    public boolean setDetectionFeatures(Set<DetectionFeature> features) {
        if (isNativeUnavailable()) {
            return false;
        }

        this.features.clear();
        if (features != null) {
            this.features = features;
        }
        return initFeatures();
    }

    public DetectionModule getDetectionModule() {
        return module;
    }

    //增加算法的模块
    public boolean addDetectFeatures(DetectionFeature feature) {
        if (isNativeUnavailable()) {
            return false;
        }
        return addDetectFeatures(feature, true);
    }

    /**
     * A feature that is already present returns true without reinitialising. With init false the
     * set only grows, and the native side learns of it later through initFeatures or a buffer
     * load.
     */
    public boolean addDetectFeatures(DetectionFeature feature, boolean init) {
        if (isNativeUnavailable()) {
            return false;
        }
        if (!features.contains(feature)) {
            features.add(feature);
            if (init)
                return initFeatures();
        }
        return true;
    }

    /**
     * Needs both a model directory and at least one feature. It reports the feature set, then
     * sends the mask together with the directory. The native reply is only logged, so true means
     * only that the command was issued.
     */
    private boolean initFeatures() {
        if (modelDir.isEmpty() || features.isEmpty()) {
            Log.e("QYAR", "mModelDir = " + modelDir + "  mFeatures size = " + features.size());
            return false;
        }

        ReportHelper.setAppInfo(AppInfoUtil.getAppInfo(context));
        ReportHelper.getInstance().reportFeatures(features, "", true);
        JSONObject json = new JSONObject();
        try {
            json.put("features", getFeatureMask());
            json.put("model_dir", modelDir);
        } catch (Exception e) {
            Log.e("QYAR", "initSdk exception ");
            e.printStackTrace();
            return false;
        }
        String value = runCommand("dt_init_features", json.toString());
        LogUtil.LogI(tag, "dt_init_features with retvalue :" + value);

        return true;
    }

    /**
     * ORs the bit of each stored feature; for example FACE_DETECT and FACE_LANDMARK give 2 | 4 =
     * 6, and an empty set gives 0.
     */
    private int getFeatureMask() {
        int featureMask = 0;
        if (features != null && features.size() > 0) {
            Iterator<DetectionFeature> featureIterator = features.iterator();
            while (featureIterator != null && featureIterator.hasNext()) {
                DetectionFeature feature = featureIterator.next();
                featureMask |= feature.value;
            }
        }
        return featureMask;
    }

    /**
     * Same OR as getFeatureMask but over the given set, so addSubModelPath can send only the bits
     * of the features it adds.
     */
    private int toFeatureMask(Set<DetectionFeature> featureSet) {
        int featureMask = 0;
        if (featureSet != null && featureSet.size() > 0) {
            Iterator<DetectionFeature> featureIterator = featureSet.iterator();
            while (featureIterator != null && featureIterator.hasNext()) {
                DetectionFeature feature = featureIterator.next();
                featureMask |= feature.value;
            }
        }
        return featureMask;
    }

    //视频检测模式下是否开始
    public boolean start(boolean asyn) {
        return true;
    }

    /**
     * Fetches the result once and passes the same string to each live callback in registration
     * order; a null or empty result notifies no one.
     */
    private void notifyCallbacks() {
        String result = fetchDetectResult();

        if (result == null || result.isEmpty()) {
            return;
        }

        for (int i = 0; i < callbacks.size(); i++) {
            IDetectionCallBack callBack = callbacks.get(i).get();

            if (callBack == null)
                continue;

            callBack.OnDetect(result);
        }
    }

    /**
     * jsonPara goes to native code unchanged. On success the callbacks run synchronously on the
     * caller's thread before this returns.
     */
    public boolean Detect(byte[] Data, String jsonPara) {
        if (isNativeUnavailable()) {
            return false;
        }
        boolean result = detectInternal(Data, jsonPara);
        if (result) {
            notifyCallbacks();
        }

        return result;
    }

    public boolean detect(byte[] pImageData, boolean isMirror, boolean isFlip, int rotationDegree, int orientationMode, boolean isDetectAsyn) {
        if (isNativeUnavailable()) {
            return false;
        }
        String strparam = DetectionHelper.buildParamJson(rotationDegree, orientationMode, isMirror, isFlip, isDetectAsyn);
        boolean result = detectInternal(pImageData, strparam);
        if (result) {
            notifyCallbacks();
        }
        return result;
    }

    /**
     * Returns the result string directly and notifies no callbacks; "{}" covers unavailable native
     * code, a closed manager and a failed detection alike.
     */
    public String detectSync(byte[] pImageData, String strparam) {
        if (isNativeUnavailable()) {
            return "{}";
        }
        boolean result = detectInternal(pImageData, strparam);
        if (result) {
            return fetchDetectResult();
        } else {
            return "{}";
        }
    }

    /**
     * Copies the bitmap's pixels into a byte array and runs detectSync up to detectCount times,
     * returning the first non-empty parsed result. A detectCount below 1 is raised to 1, so 0
     * still gives one attempt.
     */
    public HumanDetectResult detectImage(Bitmap bmp, int detectCount, boolean mirror_x, boolean flip_y) {
        HumanDetectResult result = new HumanDetectResult();
        if (bmp == null || isNativeUnavailable()) {
            Log.e("QYAR", "detectImage bitmap = null");
            return result;
        }

        if (detectCount < 1) {
            detectCount = 1;
        }

        String param = DetectionHelper.buildParamJson(bmp.getWidth(), bmp.getHeight(), mirror_x, flip_y, true);

        // rowBytes × height covers every row including padding; ByteBuffer.allocate gives a heap
        // buffer whose array() holds the pixels in the bitmap's own format.
        ByteBuffer converBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight()); //存储转换后的bitmap大小

        bmp.copyPixelsToBuffer(converBuffer);

        byte[] byteValue = converBuffer.array();
        if (byteValue == null) {
            Log.e("QYAR", "detectImage byteValue = null");
            return result;
        }

        // Each attempt reruns detection on the same pixels, and a null or empty parse leads to
        // another try until the count runs out.
        for (int i = 0; i < detectCount; i++) {
            result = ParseDetectResult.getHuamDetectResult(detectSync(byteValue, param));
            if (result != null && !result.isEmpty()) {
                return result;
            }
        }
        return result;
    }

    /**
     * Order matters here. The context is stored, the native object is created if none exists, the
     * detection plugin is loaded through it, and reporting is set up. Only then is closed cleared,
     * so detectInternal accepts frames.
     */
    public boolean Open(Context ctx) {
        if (ctx == null) {
            LogUtil.LogE("QYAR", "DetectionManager Open ctx isn ull");
            return false;
        }

        if (isNativeUnavailable()) {
            return false;
        }

        context = ctx;
        openNative(ctx);
        loadDetectPlugin();

        ReportHelper.getInstance().init(ctx);
        ReportHelper.setChannel("");
        ReportHelper.setAppInfo("");
        closed = false;
        return true;
    }

    public boolean isHasClosed() {
        return closed;
    }

    public boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    /**
     * Stops without closing while any callback referent is still reachable, so callers must
     * unregister or release their callbacks first. closed is set even when no native object
     * existed.
     */
    public void Close() {
        if (isNativeUnavailable()) {
            return;
        }

        if (callbacks != null && callbacks.size() > 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                if (callbacks.get(i).get() != null) {
                    Log.e("QYAR", "still has callback, so stop close");
                    return;
                }
            }
        }
        Log.e("QYAR", "close sucess");
        closeNative();
        closed = true;
    }

    /**
     * Uses asynchronous mode.
     */
    public String enable(boolean enable) {
        if (isNativeUnavailable()) {
            return "";
        }
        return enable(enable, true);
    }


    /**
     * Sends both flags as 1 or 0 and returns the native reply, or an empty string when native code
     * is unavailable.
     */
    public String enable(boolean enable, boolean asyn) {
        if (isNativeUnavailable()) {
            return "";
        }
        LogUtil.LogI(tag, "dt_enable call: " + enable);
        JSONObject json = new JSONObject();

        try {
            json.put("enable", enable ? 1 : 0);
            json.put("isAsync", asyn ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String value = runCommand("dt_enable_detection", json.toString());
        LogUtil.LogI(tag, "dt_enable with retvalue :" + value);
        return value;
    }

    private String loadDetectPlugin() {
        LogUtil.LogI(tag, "dt_loadDetectPlugin call");
        JSONObject json = new JSONObject();
        String value = runCommand("dt_load_detection", json.toString());
        LogUtil.LogI(tag, "dt_loadDetectPlugin with retvalue :" + value);
        return value;
    }


    /**
     * Replaces the feature set with one decoded from the bits of configInfo, resends the mask,
     * enables detection asynchronously, and returns {"ret":true} or {"ret":false}. The value
     * reflects only whether initFeatures passed its checks.
     */
    public String changeDetectAction(long configInfo) {
        if (isNativeUnavailable()) {
            return "";
        }

        JSONObject json = new JSONObject();
        features = DetectionHelper.toFeatureSet(configInfo);
        boolean reInit = initFeatures();
        enable(true);
        try {
            json.put("ret", reInit);

        } catch (Exception e) {
        }
        return json.toString();
    }

    /**
     * Clamps level to Android's VERBOSE..ERROR range (2 to 6), so 9 becomes 6 and 0 becomes 2. The
     * same level is then applied to the Java logger and sent to native code.
     */
    public void setLogLevel(int level) {
        if (isNativeUnavailable()) {
            return;
        }
        if (level > Log.ERROR) {
            level = Log.ERROR;
        }

        if (level < Log.VERBOSE) {
            level = Log.VERBOSE;
        }

        LogUtil.setLogLevel(level);
        JSONObject json = new JSONObject();
        try {
            json.put("loglevel", level);
        } catch (Exception e) {
            e.printStackTrace();
        }
        runCommand("dt_set_loglevel", json.toString());
    }

    /**
     * Only checks that the path is a readable regular file before passing it to native code. The
     * native reply is not read, so true does not mean the licence was accepted.
     */
    public boolean checkLicence(String filePath) {
        LogUtil.LogD(tag, "filePath = " + filePath);
        if (filePath == null || filePath.isEmpty()) {
            LogUtil.LogE(tag, "checkLicence is null ");
            return false;
        }

        File file = new File(filePath);
        if (file == null || !file.isFile() || !file.canRead()) {
            LogUtil.LogE(tag, "checkLicence file is not valid ");
            return false;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("licence", filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        runCommand("dt_init_licence", json.toString());
        return true;

    }

    public boolean createSingleFeaturesByBuffer(Context ctx, ByteBuffer buffer, DetectionFeature feature, int logLevel) {
        return createSingleFeaturesByBuffer(ctx, buffer, feature, logLevel, true);
    }

    /**
     * With clean true the set ends up holding only this feature. "features" carries this feature's
     * bit and "featuresTotal" the mask of everything now requested. Example: adding FACE_LANDMARK
     * (4) without clean to a set holding FACE_DETECT (2) sends 4 and 6.
     */
    public boolean createSingleFeaturesByBuffer(Context ctx, ByteBuffer buffer, DetectionFeature feature, int logLevel, boolean clean) {
        if (ctx == null || buffer == null || feature == null || isNativeUnavailable()) {
            return false;
        }

        if (clean) {
            this.features.clear();
        }
        setLogLevel(logLevel);
        // init is false, so no model-directory command is sent; the buffer below supplies the
        // model instead.
        addDetectFeatures(feature, false);
        ReportHelper.setAppInfo(AppInfoUtil.getAppInfo(ctx));
        ReportHelper.getInstance().reportFeatures(features, "", true);
        JSONObject json = new JSONObject();
        try {
            json.put("features", feature.value);
            json.put("featuresTotal", getFeatureMask());
        } catch (Exception e) {
            Log.e("QYAR", "createSingleFeaturesByBuffer exception ");
            return false;
        }

        boolean result = createModelFromBuffer(buffer, json.toString());

        if (!result) {
            Log.e("QYAR", "createModelWithBuffer fail");
        }
        return result;
    }

    /**
     * frameCounter counts fetched results between timing queries, and QOS_INTERVAL sets their
     * spacing.
     */
    int frameCounter = 0;
    final int QOS_INTERVAL = 15;

    /**
     * The first call queries at once (0 % 15 == 0) and resets the counter to 1. The counter then
     * climbs to 15 over the next 14 calls, so queries run on calls 1, 16, 31 and so on. The reply
     * is read as a JSON array of {key, value} items; keys that match no feature are skipped, and a
     * malformed reply is ignored.
     */
    private void updateQos() {
        if (frameCounter % QOS_INTERVAL != 0) {
            frameCounter++;
            return;
        }
        frameCounter = 1;

        String qoses = runCommand("dt_getqos", "{}");
        try {
            JSONArray timeArray = new JSONArray(qoses);
            if (timeArray != null && timeArray.length() > 0) {
                for (int i = 0; i < timeArray.length(); i++) {
                    JSONObject timeItem = timeArray.getJSONObject(i);
                    int key = timeItem.optInt("key", 0);
                    DetectionFeature feature = DetectionHelper.featureForCode(key);
                    if (feature != null) {
                        int val = timeItem.optInt("value", -1);
                        ReportHelper.getInstance().reportFeatureTime(feature, val);
                    }
                }
            }
        } catch (Exception e) {
        }
        LogUtil.LogV(tag, "getProcessTime with retvalue :" + qoses);
    }

    /**
     * Returns the native reply, "ret == error" for an empty, missing or unreadable path, or
     * "error" if building or sending the request throws.
     */
    public String setBodyActionConfigFile(String file) {
        LogUtil.LogE("QYAR", "setBodyActionConfigFile file = " + file);

        if (TextUtils.isEmpty(file)) {
            LogUtil.LogE("QYAR", "setBodyActionConfigFile is null");
            return "ret == error";
        }

        try {
            File xmlFile = new File(file);
            if (xmlFile == null || !xmlFile.canRead() || !xmlFile.exists()) {
                LogUtil.LogE("QYAR", "setBodyActionConfigFile exist ?" + xmlFile.exists() + "  can read?" + xmlFile.canRead());
                return "ret == error";
            }

            JSONObject json = new JSONObject();
            json.put("path", file);

            return module.nativeCommand("dt_set_bodyaction_config", json.toString());
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * setModelDir also makes folder the model directory, so a later initFeatures uses it. The
     * given features join the stored set, but only their own bits are sent with the path.
     */
    public boolean addSubModelPath(String folder, Set<DetectionFeature> features) {
        if (!setModelDir(folder) || features == null || features.size() == 0) {
            LogUtil.LogE("QYAR", "addSubModelPath is not exist path = " + folder);
            return false;
        }

        this.features.addAll(features);
        return addSubModelFromPath(folder, toFeatureMask(features));
    }

    /**
     * The feature joins the stored set before native loading and stays there even if loading
     * fails.
     */
    public boolean addSubModelBuffer(Context ctx, ByteBuffer buffer, DetectionFeature feature) {
        if (ctx == null || buffer == null || feature == null || isNativeUnavailable()) {
            return false;
        }

        features.add(feature);
        boolean result = addSubModelFromBuffer(buffer, feature.value);

        if (!result) {
            Log.e("QYAR", "addSubModelBuffer fail");
        }
        return result;
    }

    /**
     * Refuses frames until Open clears closed, and again after a successful Close.
     */
    private boolean detectInternal(byte[] bytes, String jsonpara) {
        if (closed) {
            LogUtil.LogE("qyar", "detecgtion has closed");
            return false;
        }
        return module.nativeDetect(bytes, jsonpara);
    }

    /**
     * A native handle of 0 means no native object exists, so a second Open keeps the existing one.
     */
    private void openNative(Context ctx) {
        if (module.getNativeObject() != 0) {
            return;
        }
        module.nativeOpen(ctx);
    }

    private void closeNative() {
        if (module.getNativeObject() != 0) {
            module.nativeClose();
        }
    }

    /**
     * Every command goes through here. Without a native object the command is not sent and a fixed
     * message string is returned instead, which most callers only log.
     */
    private String runCommand(String cmd, String jsonpara) {
        if (module.getNativeObject() == 0) {
            Log.e("QYAR", "commad=" + cmd + "  jsonpara = " + jsonpara);
            return "not open the detection ";
        }

        return module.nativeCommand(cmd, jsonpara);
    }


    /**
     * Only a non-empty result advances the timing-query counter in updateQos.
     */
    private String fetchDetectResult() {
        if (module.getNativeObject() == 0) {
            Log.e("QYAR", "commad= callNativeGetDetectResult");
            return "{}";
        }

        String result = module.nativeGetDetectResult();

        if (result != null && !result.isEmpty()) {
            updateQos();
        }

        return result;
    }

    /**
     * This wrapper and the two below share one guard: with no native object they log and return
     * false instead of calling into native code.
     */
    private boolean createModelFromBuffer(ByteBuffer buffer, String param) {
        if (module.getNativeObject() == 0) {
            Log.e("QYAR", "commad= callNativeqyCreateModelWithBuffer");
            return false;
        }

        return module.qyCreateModelWithBuffer(buffer, param);
    }

    private boolean addSubModelFromPath(String path, int featureCode) {
        if (module.getNativeObject() == 0) {
            Log.e("QYAR", "detection module == null commad= callNativeAddSubModelPath");
            return false;
        }

        return module.nativeAddSubModelPath(path, featureCode);
    }

    private boolean addSubModelFromBuffer(ByteBuffer buffer, int featureCode) {
        if (module.getNativeObject() == 0) {
            Log.e("QYAR", "detection module == null commad= callNativeAddSubModelBuffer");
            return false;
        }

        return module.nativeAddSubModelBuffer(buffer, featureCode);
    }
}
