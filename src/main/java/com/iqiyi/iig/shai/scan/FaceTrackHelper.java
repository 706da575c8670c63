/*
 * Tracks faces across frames, sends crops of unresolved faces through UploadHelper, and records
 * each reply as a per-face status in mTrackFace. updateTrackFace syncs the map with the current
 * frame's faces, then handleStarPost decides whether to upload: only one request may be in flight,
 * it must come at least 400 ms after the last reply, and a reset fires after 50 s. Queued faces
 * are marked IS_PROCESSING, cropped by native code and JPEG-encoded on a new thread. onSucess and
 * onError map the replies back to YES, NO or NOT_SURE with retry counting, and getStarFace reads
 * out faces that hold a qipuId.
 */
package com.iqiyi.iig.shai.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;

import com.iqiyi.iig.shai.detect.DetectionModule;
import com.iqiyi.iig.shai.scan.bean.ARResponse;
import com.iqiyi.iig.shai.scan.bean.ClipImageParam;
import com.iqiyi.iig.shai.scan.bean.RequestBean;
import com.iqiyi.iig.shai.scan.bean.RequestPara;
import com.iqiyi.iig.shai.scan.bean.ResponseBean;
import com.iqiyi.iig.shai.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 扫星上传数据处理部分
 */
public class FaceTrackHelper implements IScanCallBack {
    private UploadHelper mUploadHelper;
    /**
     * A face is marked NO once its retryNum exceeds this value, that is, from 5 on.
     */
    private static int MAX_RETRY = 4;//最大不确认次数
    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Tracked faces keyed by the string form of faceId. Each entry keeps the face's latest rects,
     * recognition status, retry count and recognition data between frames.
     */
    Map<String,ResponseBean.FaceScanBean> mTrackFace = new HashMap<>();
    /**
     * True while an upload is in flight. It blocks new uploads until a callback, a failed crop or
     * the 50 s reset clears it.
     */
    private boolean isProcess = false;
    /**
     * Time of the last reply or error. A new upload must wait 400 ms after it.
     */
    long lastUploadTime = System.currentTimeMillis();
    /**
     * Set when an upload starts or when the 50 s reset fires, and checked by that reset.
     */
    long lastTime = System.currentTimeMillis();
    public FaceTrackHelper(Context context,UploadHelper uploadhelper){
        mUploadHelper= uploadhelper;
    }
    //获取已识别出qipuId的人脸
    List<ResponseBean.FaceScanBean> getStarFace(){
        // The list holds the tracked objects themselves, not copies, in HashMap iteration order,
        // which is unspecified.
        List<ResponseBean.FaceScanBean> result = new ArrayList<>();
        if(mTrackFace != null){
            Iterator<String> iterator =mTrackFace.keySet().iterator();
            String key = null;
            while (iterator.hasNext()){
                key = iterator.next();
                ResponseBean.FaceScanBean faceScanBean =mTrackFace.get(key);
                if(faceScanBean != null && !TextUtils.isEmpty(faceScanBean.qipuId))
                    result.add(faceScanBean);
            }

        }
        return result;
    }
    //更新track face，就是将track到的人脸拿下来
    void  updateTrackFace(List<ResponseBean.FaceScanBean> resultFaceRect, byte[] bytes, final String jsonPara) {
        // When the frame has no faces, all tracking state is dropped and the upload step is
        // skipped, including its 50 s reset check.
        if (resultFaceRect == null || resultFaceRect.size() == 0) {
            mTrackFace.clear();
            return;
        }
        Set<String> curFaceId = new HashSet<>();
        for (int i = 0; i < resultFaceRect.size(); i++) {
            ResponseBean.FaceScanBean cur = resultFaceRect.get(i);
            // Keys are the string form of faceId, so they match the fileName sent in uploads and
            // the filename returned in responses.
            String keyValue = cur.faceId+"";
            curFaceId.add(keyValue);
            if (mTrackFace.containsKey(keyValue)) {
                // A known face only gets fresh copies of its rects and score, so its status,
                // qipuId and retry count carry over.
                mTrackFace.get(keyValue).faceRect = new RectF(cur.faceRect);
                mTrackFace.get(keyValue).faceRectDisplay = new RectF(cur.faceRectDisplay);
                mTrackFace.get(keyValue).score = cur.score;
            } else {
                // A new face is stored as given and queued for recognition.
                cur.isStar = ResponseBean.SCAN_STATU.NOT_SURE;
                mTrackFace.put(keyValue, cur);
            }

        }
        //将track中的历史信息清除，只保留当前帧的人脸
        for (Iterator<Map.Entry<String, ResponseBean.FaceScanBean>> it = mTrackFace.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ResponseBean.FaceScanBean> item = it.next();
            if (!curFaceId.contains(item.getKey()))
                it.remove();
        }
        //准备上传的元素数据
        handleStarPost(bytes, jsonPara);
    }

    //处理扫星上传的逻辑
    private void  handleStarPost(final byte[] bytes, final String jsonPara){
        // lastTime changes only when an upload starts or this branch runs, so the branch also
        // fires after 50 s with no upload at all. onError then returns any IS_PROCESSING face to
        // NOT_SURE without counting a retry.
        if(System.currentTimeMillis() - lastTime >50*1000){//超过50s就重来
            lastTime = System.currentTimeMillis();
            isProcess = false;
            onError();
            return;
        }
        // Only one request runs at a time. The callbacks or a failed crop clear this flag.
        if(isProcess ){
            return ;
        }
        // Uploads are spaced from the last reply: a reply at t=1000 ms lets the next upload start
        // at t=1400 ms.
        if(System.currentTimeMillis() - lastUploadTime <400){
            LogUtil.LogE("QYAR", "interl is less 400,det=" + (System.currentTimeMillis() - lastUploadTime));
            return ;
        }
        // The flag is set before anything else, so a later frame cannot start a second upload.
        // Each early return below clears it again.
        isProcess = true;
        lastTime = System.currentTimeMillis();
        final List<ResponseBean.FaceScanBean> result  = new ArrayList<>();
        final ClipImageParam clipImageParam = new ClipImageParam();
        try {
            //解析jsonPara中的检测参数
            JSONObject paramJson = new JSONObject(jsonPara);
            // Missing keys fall back to -1, or to 0 for displayOrientation and the sensors. A
            // sensor string that is not a number makes Float.valueOf throw, and the catch below
            // ends the attempt.
            clipImageParam.detectionParam.orientation = paramJson.optInt("orientation", -1);
            clipImageParam.detectionParam.front = paramJson.optInt("front", -1);
            clipImageParam.detectionParam.formatType = paramJson.optInt("formatType", -1);
            clipImageParam.detectionParam.cameraOrientation = paramJson.optInt("camera_orientation", -1);
            clipImageParam.detectionParam.sensorX = Float.valueOf(paramJson.optString("sensorX", "0"));
            clipImageParam.detectionParam.sensorY = Float.valueOf(paramJson.optString("sensorY", "0"));
            clipImageParam.detectionParam.sensorZ = Float.valueOf(paramJson.optString("sensorZ", "0"));
            clipImageParam.detectionParam.displayOrientation = paramJson.optInt("displayOrientation", 0);
            clipImageParam.detectionParam.width = paramJson.optInt("w", -1);
            clipImageParam.detectionParam.height = paramJson.optInt("h", -1);
            //挑出没处理过的人脸
            String key;
            Iterator<String> iterator = mTrackFace.keySet().iterator();
            while (iterator.hasNext()){
                key = iterator.next();
                // Moving a face to IS_PROCESSING keeps later frames from queueing it again and
                // lets clearStatus find it after the reply.
                if(mTrackFace.get(key).isStar == ResponseBean.SCAN_STATU.NOT_SURE){
                    mTrackFace.get(key).isStar = ResponseBean.SCAN_STATU.IS_PROCESSING ;
                    result.add(mTrackFace.get(key));
                }
            }
            // With nothing new to check, the flag is released without uploading, so NO faces alone
            // never trigger a request.
            if(result == null || result.size() ==0)
            {
                isProcess = false;
                return ;
            }
            //有待确认的人脸时，已判定为非明星的人脸也一并上传
            iterator =mTrackFace.keySet().iterator();
            while (iterator.hasNext()){
                key = iterator.next();
                if(mTrackFace.get(key).isStar == ResponseBean.SCAN_STATU.NO){
                    mTrackFace.get(key).isStar = ResponseBean.SCAN_STATU.IS_PROCESSING ;
                    result.add(mTrackFace.get(key));
                }
            }
        } catch (Exception e){
            // Parse errors occur before any face is marked, so only the in-flight flag needs
            // resetting here.
            isProcess = false;
            return;
        }

        // Cropping, encoding and the request run on a new thread, which captures bytes,
        // clipImageParam and result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestPara param = new RequestPara();
                // The request flag is the first queued face's id.
                param.flag = result.get(0).faceId+"";
                for(int i = 0;i<result.size();i++){
                    ResponseBean.FaceScanBean one = result.get(i);
                    // The rect size is truncated to whole pixels: left 10.7 and right 60.2 give w
                    // = 49. A width or height below 1 makes createBitmap throw in this thread,
                    // which leaves isProcess set until the 50 s reset.
                    int w = (int)(one.faceRect.right - one.faceRect.left);
                    int h = (int)(one.faceRect.bottom - one.faceRect.top);
                    int[] data = new int[w * h];
                    //获取照片抠图
                    clipImageParam.clipRectF = one.faceRect;
                    int[] clipdata = DetectionModule.nativeGetClipImage(bytes,clipImageParam);
                    //抠图失败，终止上传
                    if(clipdata == null) {
                        // A failed crop abandons the whole request and returns the queued faces to
                        // NOT_SURE without counting a retry. lastUploadTime is left alone, so the
                        // next frame can try again after the usual 400 ms checks.
                        clearStatus(true);
                        isProcess = false;
                        return ;
                    }
                    //将image图片数据压缩至请求参数中
                    RequestBean requestBean = new RequestBean();
                    requestBean.fileName = one.faceId+"";
                    requestBean.identify = "images";
                    Bitmap imgData = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
                    bitmaptest = imgData;
                    // setPixels reads w*h ARGB ints from the crop, row by row, with stride w.
                    imgData.setPixels(clipdata,0,w,0,0,w,h);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Each face becomes one JPEG at quality 100, named by its faceId.
                    imgData.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    requestBean.fileContent = baos.toByteArray();
                    param.fileInfo.add(requestBean);
                }
                // This object is passed as the IScanCallBack for the reply.
                mUploadHelper.request(param,FaceTrackHelper.this);

            }
        }).start();
    }
    static public Bitmap bitmaptest ;
    /**
     * Applies a faceId-to-qipuId map. On success, a non-empty id marks the face YES and an empty
     * one marks it NO. On failure, the face returns to NOT_SURE. Ids that are not tracked are
     * ignored.
     */
    void updateQipuId(Map<String,String> qipuData, boolean isSuccess){
        if(qipuData == null)
            return;
        String key = null;
        Iterator<String> iterator = qipuData.keySet().iterator();
        while (iterator.hasNext()){
            key = iterator.next();
            if(mTrackFace.containsKey(key+"")){
                if(isSuccess) {
                    mTrackFace.get(key).qipuId = qipuData.get(key);
                    mTrackFace.get(key).isStar =TextUtils.isEmpty(qipuData.get(key))?ResponseBean.SCAN_STATU.NO:ResponseBean.SCAN_STATU.YES;
                }else {
                    mTrackFace.get(key).isStar = ResponseBean.SCAN_STATU.NOT_SURE;
                }
            }
        }
    }

    //聚焦时清除所有的不确认的人脸
    public void clearUnsureFaceWhenFocuse(){
        // Every face that is not already YES, including in-flight IS_PROCESSING ones, is requeued
        // as NOT_SURE with its retry count cleared.
        Iterator<String> it = mTrackFace.keySet().iterator();
        String key = null;
        while (it.hasNext()){
            key = it.next();
            if(mTrackFace.get(key).isStar != ResponseBean.SCAN_STATU.YES) {
                mTrackFace.get(key).isStar = ResponseBean.SCAN_STATU.NOT_SURE;
                mTrackFace.get(key).retryNum = 0;
            }
        }
    }
    /**
     * Each response is applied to the face whose key equals its filename. clearStatus(false) then
     * counts a retry for any uploaded face that got no response and is still IS_PROCESSING.
     */
    void updateQipuId(List<ARResponse> qipuData){
        if(qipuData == null || qipuData.size() == 0){
            return;
        }
        int len  = qipuData.size();
        for(int i = 0;i<len;i++){
            ARResponse cur = qipuData.get(i);
            updateStarItem(cur.filename,cur);
        }
        clearStatus(false);

    }
    void updateStarItem(String faceid,ARResponse arResponse){
        // Responses for faces that are no longer tracked are dropped.
        if(mTrackFace.containsKey(faceid+"")){
            if(arResponse.recognizeCode == ARResponse.CODE_SUCCESS) {
                mTrackFace.get(faceid).retryNum = 0;
                mTrackFace.get(faceid).birthday =arResponse.birthday;
                mTrackFace.get(faceid).circleId = arResponse.circleId;
                mTrackFace.get(faceid).imageUrl = arResponse.image;
                // The face is NO only when the id is empty and the type is not TYPE_STAR, so a
                // TYPE_STAR answer without an id still counts as YES.
                mTrackFace.get(faceid).isStar = (TextUtils.isEmpty(arResponse.id)&&arResponse.type!=ARResponse.TYPE_STAR)? ResponseBean.SCAN_STATU.NO: ResponseBean.SCAN_STATU.YES;
                mTrackFace.get(faceid).name = arResponse.name;
                mTrackFace.get(faceid).occupation =arResponse.occupation;
                mTrackFace.get(faceid).relateVideos = arResponse.relatedVideos;
                mTrackFace.get(faceid).confidence = arResponse.confidence;
                mTrackFace.get(faceid).result = arResponse.result;
                mTrackFace.get(faceid).qipuId = arResponse.id;
            }else {
                //结果为空或置信度低时，累计重试次数，超过上限则判定为非明星
                if(arResponse.recognizeCode == ARResponse.CODE_EMPTY||arResponse.recognizeCode == ARResponse.CODE_LOW) {
                    // Counting from 0, the first four empty or low answers requeue the face, and
                    // the fifth marks it NO.
                    mTrackFace.get(faceid).retryNum++;
                    if(mTrackFace.get(faceid).retryNum > MAX_RETRY){
                        mTrackFace.get(faceid).isStar = ResponseBean.SCAN_STATU.NO;
                    }else {
                        mTrackFace.get(faceid).isStar = ResponseBean.SCAN_STATU.NOT_SURE;
                    }
                }else {
                    // Any other failure code rejects the face at once.
                    mTrackFace.get(faceid).isStar = ResponseBean.SCAN_STATU.NO;
                }
            }
        }
    }
    /**
     * Returns faces still IS_PROCESSING to NOT_SURE. With isForce true, used for errors and failed
     * crops, no retry is counted. With false, one retry is counted and the face becomes NO once it
     * passes MAX_RETRY.
     */
    void clearStatus(boolean isForce){
        Iterator<String> it = mTrackFace.keySet().iterator();
        String key = null;
        while (it.hasNext()){
            key = it.next();
            if(mTrackFace.get(key).isStar == ResponseBean.SCAN_STATU.IS_PROCESSING) {
                mTrackFace.get(key).isStar = ResponseBean.SCAN_STATU.NOT_SURE;
                if(!isForce) {
                    mTrackFace.get(key).retryNum++;
                    if(mTrackFace.get(key).retryNum > MAX_RETRY){
                        mTrackFace.get(key).isStar = ResponseBean.SCAN_STATU.NO;
                    }
                }
            }
        }
    }
    @Override
    public void onSucess(String result,List<String> trackIds) {
        // This is updated before parsing, so the 400 ms gap runs from this reply.
        lastUploadTime = System.currentTimeMillis();
        isProcess = false;
        List<ARResponse> res = ARResponse.getArResponse(result);
        // A null or empty parse result counts as one retry for every in-flight face.
        if(res == null || res.size() == 0){
            clearStatus(false);
            return;
        }
        updateQipuId(res);
    }



    @Override
    public void onError() {
        // On failure, or when the 50 s reset fires, this clears the in-flight flag, restarts the
        // 400 ms gap and requeues faces without counting a retry.
        isProcess = false;
        lastUploadTime = System.currentTimeMillis();
        clearStatus(true);

    }
}
