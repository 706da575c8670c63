/*
 * Stateless singleton that finds faces in a bitmap and works out where each configured sticker
 * should be drawn on each face. detectImageFace runs the detector and reports feature use and
 * time. analyseStickerPosition reads a JSON config file and hands its text to
 * analyseStickerPositionByContent, which parses the sticker entries, sorts them by zPosition and
 * calls buildStickerPosition once per face per sticker. The results are keyed by face index as a
 * string. Landmark indices come from the config and are used only when below 106; otherwise the
 * defaults are used.
 */
package com.iqiyi.iig.shai.sticker;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.iig.shai.report.ReportHelper;
import com.iqiyi.iig.shai.detect.DetectionFeature;
import com.iqiyi.iig.shai.detect.DetectionManager;
import com.iqiyi.iig.shai.detect.bean.Face106Bean;
import com.iqiyi.iig.shai.detect.bean.HumanDetectResult;
import com.iqiyi.iig.shai.sticker.bean.StickerJsonBean;
import com.iqiyi.iig.shai.sticker.bean.StickerPositionBean;
import com.iqiyi.iig.shai.util.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HumanFaceSticker {
    /**
     * Created eagerly; the class has no fields, so the shared instance holds no state between
     * calls.
     */
    private static final HumanFaceSticker INSTANCE = new HumanFaceSticker();

    public static HumanFaceSticker getInstance() {
        return INSTANCE;
    }

    private HumanFaceSticker() {

    }

    /**
     * Returns an empty list, never null, for a null bitmap or when the detector returns null;
     * otherwise it returns the detector's own face list.
     */
    public List<Face106Bean> detectImageFace(Bitmap b) {
        List<Face106Bean> faces = new ArrayList<>();
        if (b == null) {
            return faces;
        }

        Set<DetectionFeature> features = new HashSet<>();
        features.add(DetectionFeature.QYAR_HUMAN_FACE_BASE_NONE);
        // Feature use is reported before detection, so it is counted even when detection finds
        // nothing.
        ReportHelper.getInstance().reportFeatures(features, "", true);

        long startTime = System.currentTimeMillis();
        HumanDetectResult result = DetectionManager.getInstance().detectImage(b, 5, false, false);
        if (result != null) {
            // Time is reported only when detection returned a result.
            long costTime = System.currentTimeMillis() - startTime;
            ReportHelper.getInstance().reportFeatureTime(DetectionFeature.QYAR_HUMAN_FACE_BASE_NONE, (int)costTime);
            return result.faces;
        }
        return faces;
    }

    /**
     * Empty faces or empty content give an empty map; when no sticker keys are passed, all keys
     * are taken from the JSON content itself.
     */
    public Map<String, List<StickerPositionBean>> analyseStickerPositionByContent(List<Face106Bean> faces, int canvasWidth, int canvasHeight, String content, String[] stickers) {
        Map<String, List<StickerPositionBean>> stickerPositionMap = new HashMap<>();
        if (faces == null || faces.size() == 0) {
            return stickerPositionMap;
        }

        if (TextUtils.isEmpty(content)) {
            return stickerPositionMap;
        }
        if (stickers == null || stickers.length == 0) {
            stickers = StickerJsonBean.getKeysFromJson(content);
        }

        if (stickers == null || stickers.length == 0) {
            return stickerPositionMap;
        }

        // 待列出的所有贴图消息
        final List<StickerJsonBean> stickerJsonBeans = new ArrayList<>();
        for (int i = 0; i < stickers.length; i++) {
            StickerJsonBean stickerJsonBean = StickerJsonBean.getBeanFromJson(content, stickers[i]);
            // Only entries with a rotateCenter are kept; the key is stored on the bean so each
            // result can name its sticker.
            if (stickerJsonBean.rotateCenter != null) {
                stickerJsonBean.key = stickers[i];
                stickerJsonBeans.add(stickerJsonBean);
            }
        }

        // Sorts ascending by zPosition so lower layers come first in each face's list;
        // Collections.sort is stable, so entries with equal zPosition keep their key order.
        Collections.sort(stickerJsonBeans, new Comparator<StickerJsonBean>() {
            @Override
            public int compare(StickerJsonBean o1, StickerJsonBean o2) {
                return Integer.compare(o1.zPosition, o2.zPosition);
            }
        });

        // 人脸的个数就是每个人脸可以找到人脸贴图
        for (int i = 0; i < faces.size(); i++) {
            // 当前人脸的所有贴图
            List<StickerPositionBean> stickersList = new ArrayList<>();
            // 给当前人脸找到贴图
            for (int j = 0; j < stickerJsonBeans.size(); j++) {
                StickerJsonBean st = stickerJsonBeans.get(j);

                if (st.rotateCenter != null) {
                    StickerPositionBean stickerPositionBean = buildStickerPosition(faces.get(i), st, canvasWidth);
                    stickerPositionBean.stickerKeys = st.key;
                    stickersList.add(stickerPositionBean);
                }

            }
            // Keys are face indices as strings, e.g. three faces give "0", "1", "2", each with the
            // same sticker order.
            stickerPositionMap.put(i + "", stickersList);
        }
        return stickerPositionMap;
    }

    public Map<String, List<StickerPositionBean>> analyseStickerPosition(List<Face106Bean> faces, int canvasWidth, int canvasHeight, String jsonFilePath, String[] stickers) {
        Map<String, List<StickerPositionBean>> stickerPositionMap = new HashMap<>();
        if (faces == null || faces.size() == 0) {
            return stickerPositionMap;
        }

        // 读贴图配置文件, 不同人脸都可以贴上配置上的贴图
        String content = FileUtil.readFile(jsonFilePath);
        if (TextUtils.isEmpty(content)) {
            return stickerPositionMap;
        }
        return analyseStickerPositionByContent(faces, canvasWidth, canvasHeight, content, stickers);
    }



    /**
     * Defaults to landmarks 74 and 77; with exactly two configured points each index overrides
     * only when below 106, e.g. [52, 200] gives (52, 77).
     */
    private Point getScalePoint(StickerJsonBean stickerJsonBean) {
        Point point = new Point(74,77);
        if (stickerJsonBean != null && stickerJsonBean.scale != null && stickerJsonBean.scale.scaleX != null && stickerJsonBean.scale.scaleX.pointA != null) {
            List<StickerJsonBean.PointEntity> points = stickerJsonBean.scale.scaleX.pointA;
            if (points != null && points.size() == 2) {
                if (points.get(0).index < 106) {
                    point.x = points.get(0).index;
                }
                if (points.get(1).index < 106) {
                    point.y = points.get(1).index;
                }
            }
        }
        return point;
    }

    /**
     * Returns the whole first positionX entry, so its x and y offsets are used too; with no valid
     * entry a new default PointEntity is returned.
     */
    private StickerJsonBean.PointEntity getPositionPoint(StickerJsonBean stickerJsonBean) {
        StickerJsonBean.PointEntity point = new StickerJsonBean.PointEntity();
        if (stickerJsonBean != null && stickerJsonBean.position != null && stickerJsonBean.position.positionX != null) {
            List<StickerJsonBean.PointEntity> points = stickerJsonBean.position.positionX;
            if (points != null && points.size() >= 1) {
                if (points.get(0).index < 106) {
                    point = points.get(0);
                }
            }
        }
        return point;
    }

    /**
     * Same rule as getPositionPoint, applied to the first rotateCenter entry.
     */
    private StickerJsonBean.PointEntity getRotateCenterPoint(StickerJsonBean stickerJsonBean) {
        StickerJsonBean.PointEntity point = new StickerJsonBean.PointEntity();
        if (stickerJsonBean != null && stickerJsonBean.rotateCenter != null) {
            List<StickerJsonBean.PointEntity> points = stickerJsonBean.rotateCenter;
            if (points != null && points.size() >= 1) {
                if (points.get(0).index < 106) {
                    point = points.get(0);
                }
            }
        }
        return point;
    }

    private StickerPositionBean buildStickerPosition(Face106Bean face106Bean, StickerJsonBean stickerJsonBean, int canvasW) {
        StickerPositionBean stickerPositionBean = new StickerPositionBean();
        // Sticker rotations are the negated face angles: pitch, yaw and roll.
        stickerPositionBean.xRotation = -face106Bean.pitch;
        stickerPositionBean.yRotation = -face106Bean.yaw;
        stickerPositionBean.zRotation = -face106Bean.roll;

        Point scalePoint = getScalePoint(stickerJsonBean);
        StickerJsonBean.PointEntity positionPoint = getPositionPoint(stickerJsonBean);
        StickerJsonBean.PointEntity rotateCenterPoint = getRotateCenterPoint(stickerJsonBean);

        // Scale is the pixel distance between the two scale landmarks divided by 207, e.g.
        // landmarks 414 px apart give 2.0.
        stickerPositionBean.scale = (float) distance(face106Bean.landmark[scalePoint.x], face106Bean.landmark[scalePoint.y]) / 207.0f;

        Log.e("eye_dist", face106Bean.eyeDist + " sene");
        Log.e("eye_dist", "74x = " + face106Bean.landmark[74].x + " y = " + face106Bean.landmark[74].y);
        Log.e("eye_dist", "77x = " + face106Bean.landmark[77].x + " y = " + face106Bean.landmark[77].y);

        Log.e("eye_dist", stickerPositionBean.scale * 207 + " cal");

        double tan = Math.atan2(-(face106Bean.landmark[77].y - face106Bean.landmark[74].y), face106Bean.landmark[77].x - face106Bean.landmark[74].x);
        Log.e("roate", " tan = " + tan * 180 / Math.PI);

        // Folds the roll into [-90, 90] with one shift of 180, e.g. -150 becomes 30 and 120
        // becomes -60.
        if (stickerPositionBean.zRotation < -90) {
            stickerPositionBean.zRotation += 180;
        }
        if (stickerPositionBean.zRotation > 90) {
            stickerPositionBean.zRotation -= 180;
        }

        Log.e("roate", " cal tanx = " + stickerPositionBean.xRotation);
        Log.e("roate", " cal tany = " + stickerPositionBean.yRotation);
        Log.e("roate", " cal tanz = " + stickerPositionBean.zRotation);
        Log.e("roate", " cal roll = " + face106Bean.roll);

        stickerPositionBean.position.x = (int)(face106Bean.landmark[positionPoint.index].x - positionPoint.x * stickerPositionBean.scale);
        stickerPositionBean.position.y = (int)(face106Bean.landmark[positionPoint.index].y - positionPoint.y * stickerPositionBean.scale);

        // Vector from the rotation-center landmark to the position landmark, in integer pixels.
        Point xyVec = new Point(face106Bean.landmark[positionPoint.index].x - face106Bean.landmark[rotateCenterPoint.index].x, face106Bean.landmark[positionPoint.index].y - face106Bean.landmark[rotateCenterPoint.index].y);
        Vector3D v = new Vector3D(positionPoint.x, positionPoint.y, 0);
        Vector3D xyV = new Vector3D(xyVec.x, xyVec.y, 0);
        // The sticker's configured offset is tilted by the pitch only, while the face vector is
        // turned in-plane by the folded roll.
        Vector3D tv = rotate(v, stickerPositionBean.xRotation, 0, 0);
        Vector3D txyV = rotate(xyV, 0, 0, stickerPositionBean.zRotation);

        // The position is relative to the rotation center: -(rotated offset) times scale plus
        // rotated face vector, e.g. offset (10,0), scale 2, no rotation and face vector (30,40)
        // give (10,40).
        stickerPositionBean.position.x = (int)(-tv.x * stickerPositionBean.scale + txyV.x);
        stickerPositionBean.position.y = (int)(-tv.y * stickerPositionBean.scale + txyV.y);
        // This is the landmark's own Point object, not a copy, so a change to either one shows in
        // both.
        stickerPositionBean.roateCenter = face106Bean.landmark[rotateCenterPoint.index];

        Log.e("scale ", "x = " + stickerPositionBean.scale);
        Log.e("scale ", "x1 = " + stickerPositionBean.position.x);
        Log.e("scale ", "y1 = " + stickerPositionBean.position.y);

        return stickerPositionBean;
    }

    private double distance(Point a, Point b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    /**
     * Angles are in degrees and are applied about Z first, then Y, then X; changing the order
     * changes the result because rotations do not commute.
     */
    private Vector3D rotate(Vector3D vector, float x, float y, float z) {
        return rotateX(rotateY(rotateZ(vector, z), y), x);
    }

    /**
     * Turns about the X axis with x unchanged; degrees become radians via /180*PI, e.g. 90 maps
     * (0,1,0) to (0,0,1).
     */
    private Vector3D rotateX(Vector3D vector, float x) {

        Vector3D v = new Vector3D();
        v.x = vector.x;
        v.y = vector.y * Math.cos(x / 180 * Math.PI) - vector.z * Math.sin(x / 180 * Math.PI);
        v.z = vector.y * Math.sin(x / 180 * Math.PI) + vector.z * Math.cos(x / 180 * Math.PI);

        return v;
    }

    /**
     * Turns about the Y axis with y unchanged, e.g. 90 maps (1,0,0) to (0,0,-1).
     */
    private Vector3D rotateY(Vector3D vector, float y) {
        Vector3D v = new Vector3D();

        v.x = vector.x * Math.cos(y / 180 * Math.PI) + vector.z * Math.sin(y / 180 * Math.PI);
        v.y = vector.y;
        v.z = - vector.x * Math.sin(y / 180 * Math.PI) + vector.z * Math.cos(y / 180 * Math.PI);

        return v;
    }

    /**
     * Turns about the Z axis with z unchanged, e.g. 90 maps (1,0,0) to (0,1,0).
     */
    private Vector3D rotateZ(Vector3D vector, float z) {
        Vector3D v = new Vector3D();

        v.x = vector.x * Math.cos(z / 180 * Math.PI) - vector.y * Math.sin(z / 180 * Math.PI);
        v.y = vector.x * Math.sin(z / 180 * Math.PI) + vector.y * Math.cos(z / 180 * Math.PI);
        v.z = vector.z;

        return v;
    }

    /**
     * Plain mutable vector; its fields are package-private, so only code in this package reads
     * them directly.
     */
    public static class Vector3D {
         double x;
         double y;
         double z;

        public Vector3D(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public Vector3D() {

        }
    }
}
