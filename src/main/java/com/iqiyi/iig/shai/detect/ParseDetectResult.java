/*
 * Turns the detector's JSON result text into bean objects. Each section has a String overload that
 * parses the text and passes it to a JSONObject overload, which reads one top-level key: "hands",
 * "scans", "objects", "bodies", "faces", "body_segment" or "head_segment". getHuamDetectResult
 * parses the text once, hands the same JSONObject to every section parser and gathers their output
 * in one HumanDetectResult. The list parsers always return a non-null list, while the JSONObject
 * segment parsers return null when their section is absent or incomplete. Each parser catches its
 * own errors instead of throwing them to callers.
 */
package com.iqiyi.iig.shai.detect;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.iqiyi.iig.shai.detect.bean.BodySegmentBean;
import com.iqiyi.iig.shai.detect.bean.BodySkeletonBean;
import com.iqiyi.iig.shai.detect.bean.Face106Bean;
import com.iqiyi.iig.shai.detect.bean.Face240;
import com.iqiyi.iig.shai.detect.bean.FaceMesh;
import com.iqiyi.iig.shai.detect.bean.FaceShapeBean;
import com.iqiyi.iig.shai.detect.bean.HandStaticGestureBean;
import com.iqiyi.iig.shai.detect.bean.HumanAttribuate;
import com.iqiyi.iig.shai.detect.bean.HumanDetectResult;
import com.iqiyi.iig.shai.detect.bean.ObjectDetectionBean;
import com.iqiyi.iig.shai.detect.bean.ScanBean;
import com.iqiyi.iig.shai.detect.bean.Vector3f;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseDetectResult {

    /**
     * Invalid text makes the JSONObject constructor throw, and an empty list comes back, so a
     * caller cannot tell bad input from a frame with no hands.
     */
    public static List<HandStaticGestureBean> getHandStaticGesture(String jsonArrayRes) {
        List<HandStaticGestureBean> handStaticGestureBeanList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonArrayRes);
            return getHandStaticGesture(jsonObject);
        } catch (Exception e) {

        }
        return handStaticGestureBeanList;
    }

    public static List<HandStaticGestureBean> getHandStaticGesture(JSONObject result) {
        List<HandStaticGestureBean> handStaticGestureBeanList = new ArrayList<>();
        try {
            JSONArray jsonArray = result.optJSONArray("hands");
            if (jsonArray == null || jsonArray.length() == 0) {
                return handStaticGestureBeanList;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                HandStaticGestureBean handStaticGestureBean = new HandStaticGestureBean();
                JSONObject handInfo = jsonArray.getJSONObject(i);
                handStaticGestureBean.handID = handInfo.optInt("ID", 0);
                // Numbers are read with optString and then Float.valueOf, which accepts either a
                // JSON number or a numeric string. A non-numeric value throws, and the outer catch
                // ends the loop, so the list keeps only the hands parsed before that entry.
                handStaticGestureBean.score = Float.valueOf(handInfo.optString("score", "0"));
                handStaticGestureBean.keyPointCount = handInfo.optInt("key_points_count", 0);
                JSONArray keyPointsJson = handInfo.optJSONArray("key_points");
                List<PointF> keyPointList = new ArrayList<>();
                // The list is attached before it is filled, so keyPoints is never null but may be
                // empty. Its size can differ from keyPointCount, because that count is copied from
                // the JSON rather than computed.
                handStaticGestureBean.keyPoints = keyPointList;
                if (keyPointsJson != null && keyPointsJson.length() > 0) {
                    for (int j = 0; j < keyPointsJson.length(); j++) {
                        JSONArray pointJson = keyPointsJson.optJSONArray(j);
                        // Only [x, y] entries with exactly two elements are kept; other entries
                        // are skipped without an error.
                        if (pointJson != null && pointJson.length() == 2) {
                            PointF pointF = new PointF();
                            pointF.x = Float.valueOf(pointJson.optString(0));
                            pointF.y = Float.valueOf(pointJson.optString(1));
                            keyPointList.add(pointF);
                        }
                    }
                }
                // A missing "rect" leaves the bean's rect field unassigned.
                JSONObject rectJson = handInfo.optJSONObject("rect");
                if (rectJson != null) {
                    RectF rectF = new RectF();
                    rectF.left = Float.valueOf(rectJson.optString("l", "0"));
                    rectF.top = Float.valueOf(rectJson.optString("t", "0"));
                    rectF.right = Float.valueOf(rectJson.optString("r", "0"));
                    rectF.bottom = Float.valueOf(rectJson.optString("b", "0"));
                    handStaticGestureBean.rect = rectF;
                }
                handStaticGestureBean.handAction = handInfo.optLong("hand_action", 0);
                handStaticGestureBean.classId = handInfo.optInt("classId", -1);
                handStaticGestureBeanList.add(handStaticGestureBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handStaticGestureBeanList;
    }

    public static List<ScanBean> getScans(String jsonArrayRes) {
        List<ScanBean> scans = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonArrayRes);
            return getScans(jsonObject);
        } catch (Exception e) {

        }
        return scans;
    }

    public static List<ObjectDetectionBean> getObjectDetection(String jsonArrayRes) {
        List<ObjectDetectionBean> objects = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonArrayRes);
            return getObjectDetection(jsonObject);
        } catch (Exception e) {

        }
        return objects;
    }

    /**
     * Each scan supplies only a score and a classId, which defaults to -1. As in the other list
     * parsers, an exception ends the loop but keeps the entries already added.
     */
    public static List<ScanBean> getScans(JSONObject result) {
        List<ScanBean> scans = new ArrayList<>();
        try {
            JSONArray scansArray = result.optJSONArray("scans");
            if (scansArray == null || scansArray.length() == 0) {
                return scans;
            }
            for (int i = 0; i < scansArray.length(); i++) {
                ScanBean scanBean = new ScanBean();
                JSONObject scanInfo = scansArray.getJSONObject(i);
                scanBean.score = Float.valueOf(scanInfo.optString("score", "0"));
                scanBean.classId = scanInfo.optInt("classId", -1);
                scans.add(scanBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scans;
    }

    /**
     * Each entry has the same layout as a hand entry, without key points. Example:
     * {"objects":[{"ID":3,"score":"0.9"}]} gives one bean with id 3, score 0.9f, classId -1 and no
     * rect.
     */
    public static List<ObjectDetectionBean> getObjectDetection(JSONObject result) {
        List<ObjectDetectionBean> objects = new ArrayList<>();
        try {
            JSONArray objectsArray = result.optJSONArray("objects");
            if (objectsArray == null || objectsArray.length() == 0) {
                return objects;
            }
            for (int i = 0; i < objectsArray.length(); i++) {
                ObjectDetectionBean objectBean = new ObjectDetectionBean();
                JSONObject objectInfo = objectsArray.getJSONObject(i);
                objectBean.id = objectInfo.optInt("ID", 0);
                objectBean.score = Float.valueOf(objectInfo.optString("score", "0"));

                JSONObject rectJson = objectInfo.optJSONObject("rect");
                if (rectJson != null) {
                    RectF rectF = new RectF();
                    rectF.left = Float.valueOf(rectJson.optString("l", "0"));
                    rectF.top = Float.valueOf(rectJson.optString("t", "0"));
                    rectF.right = Float.valueOf(rectJson.optString("r", "0"));
                    rectF.bottom = Float.valueOf(rectJson.optString("b", "0"));
                    objectBean.rect = rectF;
                }
                objectBean.classId = objectInfo.optInt("classId", -1);
                objects.add(objectBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objects;
    }



    public static List<BodySkeletonBean> getBodySkeleton(String jsonArrayRes) {
        List<BodySkeletonBean> skeletonList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonArrayRes);
            return getBodySkeleton(jsonObject);
        } catch (Exception e) {

        }
        return skeletonList;
    }

    public static List<BodySkeletonBean> getBodySkeleton(JSONObject result) {
        List<BodySkeletonBean> skeletonList = new ArrayList<>();
        try {
            JSONArray jsonArray = result.optJSONArray("bodies");
            if (jsonArray == null || jsonArray.length() == 0) {
                return skeletonList;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                BodySkeletonBean skeletonBean = new BodySkeletonBean();
                JSONObject skeletonJson = jsonArray.optJSONObject(i);

                skeletonBean.id = skeletonJson.optInt("ID", 0);
                skeletonBean.actionId = skeletonJson.optInt("actionId",-1);
                JSONArray position = skeletonJson.optJSONArray("skeleton_positions");
                JSONArray score = skeletonJson.optJSONArray("skeleton_scores");
                // A body is kept only when both arrays have exactly 14 entries; otherwise the
                // whole body is dropped rather than partly filled.
                if(position!= null && position.length() == 14 && score != null && score.length() == 14){
                    skeletonBean.positions = new BodySkeletonBean.SkeletonPosition[14];
                    for(int j=0; j< 14 ; j++){
                        JSONArray positionArray = position.optJSONArray(j);
                        // Every one of the 14 slots gets a SkeletonPosition. Its position and
                        // score are set only when the entry is an [x, y] pair, so a slot for a
                        // malformed entry keeps the object's defaults.
                        skeletonBean.positions[j] = new BodySkeletonBean.SkeletonPosition();
                        if(positionArray != null && positionArray.length() == 2){
                            skeletonBean.positions[j].position = new PointF(Float.valueOf(positionArray.optString(0,"0")),
                                    Float.valueOf(positionArray.optString(1,"0")));
                            // The score at index j goes with the position at index j; a missing
                            // score becomes 0.
                            skeletonBean.positions[j].score = Float.valueOf(score.optString(j, "0"));
                        }
                    }
                    skeletonList.add(skeletonBean);
                }
            }
        }catch (Exception e){}
        // The same list is returned on success and after an exception. This parser prints nothing
        // when it fails, unlike the hand, scan, object and face parsers.
        return skeletonList;
    }

    public static List<Face106Bean> getFaceBean(String jsonArrayRes) {
        List<Face106Bean> faceBeanList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonArrayRes);
            return getFaceBean(jsonObject);
        } catch (Exception e) {
        }
        return faceBeanList;
    }

    public static List<Face106Bean> getFaceBean(JSONObject result){
        List<Face106Bean> faceBeanList = new ArrayList<>();
        try {
            JSONArray jsonArray = result.optJSONArray("faces");
            if (jsonArray == null || jsonArray.length() == 0) {
                return faceBeanList;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                Face106Bean faceBean = new Face106Bean();
                JSONObject faceJson = jsonArray.getJSONObject(i);
                JSONArray posJson = faceJson.optJSONArray("pos");
                JSONArray visJson = faceJson.optJSONArray("vis");
                // A face is added only when "pos" holds exactly 106 points, and faces with any
                // other count are skipped. The loop indexes the preallocated landmark and
                // visibility arrays of Face106Bean directly.
                if (posJson.length() == 106) {
                    for (int j = 0; j < posJson.length(); j++) {
                        faceBean.landmark[j] = new Point();
                        // getInt cuts fractional coordinates toward zero, so 12.8 becomes 12. It
                        // throws on a non-numeric value, which ends the loop over faces.
                        int x = posJson.getJSONArray(j).getInt(0);
                        faceBean.landmark[j].x = x;
                        int y = posJson.getJSONArray(j).getInt(1);
                        faceBean.landmark[j].y = y;
                        // A visibility score above 0.5 counts as visible: 0.7 gives true, while
                        // exactly 0.5 or a missing entry gives false.
                        faceBean.visibility[j] = (visJson.optDouble(j, 0) > 0.5);
                    }
                    JSONObject rectJson = faceJson.optJSONObject("rect");
                    if (rectJson != null) {
                        RectF rectF = new RectF();
                        rectF.left = Float.valueOf(rectJson.optString("l", "0"));
                        rectF.top = Float.valueOf(rectJson.optString("t", "0"));
                        rectF.right = Float.valueOf(rectJson.optString("r", "0"));
                        rectF.bottom = Float.valueOf(rectJson.optString("b", "0"));
                        faceBean.rect = rectF;
                    }
                    faceBean.eyeDist = Float.valueOf(faceJson.optString("eye_dist", "0"));
                    faceBean.yaw = Float.valueOf(faceJson.optString("yaw", "0"));
                    faceBean.pitch = Float.valueOf(faceJson.optString("pitch", "0"));
                    faceBean.roll = Float.valueOf(faceJson.optString("roll", "0"));
                    faceBean.score = Float.valueOf(faceJson.optString("score", "0"));

                    faceBean.faceId = faceJson.optInt("ID", 0);
                    faceBean.action = faceJson.optInt("face_action", 0);

                    JSONObject attri = faceJson.optJSONObject("attribute");
                    if (attri != null) {
                        HumanAttribuate att = new HumanAttribuate();
                        // Age is parsed as a float and gender as an int, both with default -1, so
                        // -1 appears when a key is absent.
                        att.age = Float.valueOf(attri.optString("age", "-1"));
                        att.gender = attri.optInt("gender", -1);
                        faceBean.attribuate = att;
                    }

                    JSONArray posJson240 = faceJson.optJSONArray("pos240");
                    JSONArray visJson240 = faceJson.optJSONArray("vis240");

                    // face240 is always created, even when there is no "pos240". Its landmarks are
                    // filled only when the array length equals extra_face_points_count, so
                    // consumers can get an unfilled Face240 but not null.
                    faceBean.face240 = new Face240();
                    if(posJson240!= null && posJson240.length() == faceBean.face240.extra_face_points_count){
                        for(int j=0; j<posJson240.length(); j++){
                            faceBean.face240.landmark[j] = new Point();
                            int x = posJson240.getJSONArray(j).getInt(0);
                            faceBean.face240.landmark[j].x = x;
                            int y = posJson240.getJSONArray(j).getInt(1);
                            faceBean.face240.landmark[j].y = y;
                            faceBean.face240.visibility[j] = (visJson240.optDouble(j, 0) > 0.5);
                        }
                    }

                    JSONArray faceMeshJson = faceJson.optJSONArray("facemesh");
                    // faceMesh, by contrast, stays unassigned unless "facemesh" has exactly 568
                    // entries, each read as integer x, y and z.
                    if(faceMeshJson != null && faceMeshJson.length() == 568){
                        faceBean.faceMesh = new FaceMesh();
                        for(int j=0; j<568; j++){
                            faceBean.faceMesh.face568[j] = new Vector3f();
                            int x = faceMeshJson.getJSONArray(j).getInt(0);
                            faceBean.faceMesh.face568[j].x = x;
                            int y = faceMeshJson.getJSONArray(j).getInt(1);
                            faceBean.faceMesh.face568[j].y = y;
                            int z = faceMeshJson.getJSONArray(j).getInt(2);
                            faceBean.faceMesh.face568[j].z = z;
                        }
                    }
                    JSONArray faceShape = faceJson.optJSONArray("faceshape");
                    // The shape vector must hold one value per entry of FaceShapeBean.SHAPE_KEY.
                    // shapeCount records that length, and a value that is not present becomes 0.
                    if(faceShape != null && faceShape.length() == FaceShapeBean.SHAPE_KEY.length){
                        faceBean.faceShape = new FaceShapeBean();
                        faceBean.faceShape.shapeCount = faceShape.length();
                        for(int j=0; j<faceBean.faceShape.shapeCount; j++){
                            faceBean.faceShape.shape[j] = Float.valueOf(faceShape.optString(j,"0"));
                        }
                    }

                    faceBeanList.add(faceBean);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            }
         return faceBeanList;
    }

    public static BodySegmentBean getBodySegment(String jsonArrayRes) {
        BodySegmentBean segmentBean = new BodySegmentBean();
        try {
            JSONObject jsonObject = new JSONObject(jsonArrayRes);
            return getBodySegment(jsonObject);
        } catch (Exception e) {

        }
        // On invalid text this overload returns a new, empty BodySegmentBean, while the JSONObject
        // overload returns null for a missing section, so callers must handle both results.
        return segmentBean;
    }

    public static BodySegmentBean getBodySegment(JSONObject result){
        BodySegmentBean segmentBean = new BodySegmentBean();
        try {
            JSONObject outJson = result.optJSONObject("body_segment");
            if (outJson == null) {
                return null;
            }
            segmentBean.width = outJson.optInt("width", 0);
            segmentBean.height = outJson.optInt("height", 0);
            segmentBean.dataPtr = outJson.optLong("data", 0);

            segmentBean.pixelFormat = outJson.optInt("pixel_format", 0);
            segmentBean.stride = outJson.optInt("stride", 0);
            segmentBean.rotation = outJson.optInt("rotation", 0);
            // vflip and hflip are narrowed from int to short.
            segmentBean.vflip = (short) outJson.optInt("vflip", 0);
            segmentBean.hflip = (short) outJson.optInt("hflip", 0);
            // A segment counts as present only when width, height and the "data" value are all
            // non-zero. Any zero, a missing "body_segment" key or an exception gives null.
            if (segmentBean.width == 0 || segmentBean.height == 0 || segmentBean.dataPtr == 0) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return segmentBean;
    }

    public static BodySegmentBean getHeadSegment(String jsonArrayRes) {
        BodySegmentBean segmentBean = new BodySegmentBean();
        try {
           JSONObject jsonObject = new JSONObject(jsonArrayRes);
            return getHeadSegment(jsonObject);
        } catch (Exception e) {

        }
        return segmentBean;
    }

    public static BodySegmentBean getHeadSegment(JSONObject result) {
        BodySegmentBean segmentBean = new BodySegmentBean();
        try {
            JSONObject outJson = result.optJSONObject("head_segment");
            if (outJson == null) {
                return null;
            }
            segmentBean.width = outJson.optInt("width", 0);
            segmentBean.height = outJson.optInt("height", 0);
            segmentBean.dataPtr = outJson.optLong("data", 0);

            segmentBean.pixelFormat = outJson.optInt("pixel_format", 0);
            segmentBean.stride = outJson.optInt("stride", 0);
            segmentBean.rotation = outJson.optInt("rotation", 0);
            segmentBean.vflip = (short) outJson.optInt("vflip", 0);
            segmentBean.hflip = (short) outJson.optInt("hflip", 0);
            // Besides the body-segment fields, a head segment carries an id and left, right,
            // bottom and top edges, each defaulting to 0.
            segmentBean.id = outJson.optInt("id", 0);
            segmentBean.left = outJson.optInt("left", 0);
            segmentBean.right = outJson.optInt("right", 0);
            segmentBean.bottom = outJson.optInt("bottom", 0);
            segmentBean.top = outJson.optInt("top", 0);
            // The presence rule matches the body segment: a zero width, height or data gives null.
            if (segmentBean.width == 0 || segmentBean.height == 0 || segmentBean.dataPtr == 0) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return segmentBean;
    }


    /**
     * All seven section parsers share one JSONObject. Each of them catches its own errors, so the
     * outer catch is reached only when JSONObject rejects the text, and the result then keeps
     * HumanDetectResult's initial field values. Even on success, bodySegment and headSegment may
     * be null.
     */
    public static HumanDetectResult getHuamDetectResult(String result){
        HumanDetectResult humanDetectResult = new HumanDetectResult();
        try{
            JSONObject ret = new JSONObject(result);
            humanDetectResult.faces = getFaceBean(ret);
            humanDetectResult.bodySkeletons = getBodySkeleton(ret);
            humanDetectResult.handStaticGestures = getHandStaticGesture(ret);

            humanDetectResult.bodySegment = getBodySegment(ret);
            humanDetectResult.headSegment = getHeadSegment(ret);

            humanDetectResult.scanBeans = getScans(ret);
            humanDetectResult.objectDetections = getObjectDetection(ret);
        }catch (Exception e){

        }
        return humanDetectResult;
    }

}
