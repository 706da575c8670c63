/*
 * Parses a sticker's JSON configuration into plain data objects. getKeysFromJson lists the names
 * under the top-level "parts" object. getBeanFromJson reads either the root object or one named
 * part into the fields, using fixed defaults for absent values, and fills every point list through
 * addPoints. Parsing errors are caught rather than thrown, so callers always get a result, though
 * it may be only partly filled.
 */
package com.iqiyi.iig.shai.sticker.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * describe：【json贴纸】配置文件实体类
 */
public class StickerJsonBean {

    public int positionRelationType;
    public int zPosition;           // 贴纸层级
    public int positionType;
    public int width;
    public int height;
    public int frameCount;          // 素材帧数

    public int triggerType;
    public int triggerLoop;         // 触发后是否循环
    public int triggerDelay;        // 触发延迟的时间
    public boolean triggerStop;     // 是否停止时保持

    public PositionEntity position;
    public ScaleEntity scale;
    public List<PointEntity> rotateCenter;
    public String key;

    /**
     * Point lists read from the "positionX" and "positionY" arrays of the "position" object.
     */
    public static class PositionEntity {
        public List<PointEntity> positionX;
        public List<PointEntity> positionY;
    }

    /**
     * Holds the two point lists, "pointA" and "pointB", read for each of the "scaleX" and "scaleY"
     * objects under "scale".
     */
    public static class ScaleEntity {
        public ScaleBeanEntity scaleX;
        public ScaleBeanEntity scaleY;

        public static class ScaleBeanEntity {
            public List<PointEntity> pointA;
            public List<PointEntity> pointB;
        }
    }

    /**
     * Built only by addPoints, which sets index, x or y to 0 when the key is missing.
     */
    public static class PointEntity {
        public int index;
        public double x;
        public double y;
    }

    /**
     * Returns the names under "parts" in the order JSONObject.keys() yields them. Malformed JSON,
     * a missing "parts" object or an empty one all give an empty array, never null.
     */
    public static String[] getKeysFromJson(String source) {
        List<String> keys = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(source);
            JSONObject parts = root.getJSONObject("parts");
            Iterator<String> partKeys = parts.keys();
            while (partKeys.hasNext()){
                String pKey = partKeys.next();
                keys.add(pKey);
            }
        }catch (Exception e){
            return new String[0];
        }

        int length = keys.size();
        if (length == 0) return new String[0];

        String[] result = new String[length];
        keys.toArray(result);
        return result;
    }

    /**
     * A null or empty partName reads the fields from the root object itself; otherwise they come
     * from parts[partName]. If "parts" or the named part is missing, getJSONObject throws and the
     * trace is printed. The bean then keeps Java defaults (0, false, null lists), so
     * positionRelationType is 0 there rather than the JSON default of 1.
     */
    public static StickerJsonBean getBeanFromJson(String source, String partName) {
        StickerJsonBean stickerJsonBean = new StickerJsonBean();
        try {
            JSONObject root = new JSONObject(source);
            if (!TextUtils.isEmpty(partName)){
                JSONObject parts = root.getJSONObject("parts");
                root = parts.getJSONObject(partName);
            }

            stickerJsonBean.frameCount = root.optInt("frameCount", 0);
            stickerJsonBean.height = root.optInt("height", 0);
            stickerJsonBean.width = root.optInt("width", 0);
            stickerJsonBean.zPosition = root.optInt("zPosition", 0);

            // These two fields default to 1 when absent, while the other int fields default to 0.
            stickerJsonBean.positionRelationType = root.optInt("positionRelationType", 1);
            stickerJsonBean.positionType = root.optInt("positionType", 1);

            stickerJsonBean.triggerDelay = root.optInt("triggerDelay", 0);
            stickerJsonBean.triggerLoop = root.optInt("triggerLoop", 0);
            stickerJsonBean.triggerType = root.optInt("triggerType", 0);
            stickerJsonBean.triggerStop = root.optBoolean("triggerStop", false);

            // The lists are created before "position" is read, so they end up empty rather than
            // null when the key is missing.
            stickerJsonBean.position = new PositionEntity();
            stickerJsonBean.position.positionX = new ArrayList<>();
            stickerJsonBean.position.positionY = new ArrayList<>();

            JSONObject positionObj = root.optJSONObject("position");
            if (null != positionObj) {
                addPoints(positionObj.optJSONArray("positionX"), stickerJsonBean.position.positionX);
                addPoints(positionObj.optJSONArray("positionY"), stickerJsonBean.position.positionY);
            }

            // All four scale lists are allocated up front, so callers can iterate them without
            // null checks even when "scale", "scaleX" or "scaleY" is absent.
            stickerJsonBean.scale = new ScaleEntity();
            stickerJsonBean.scale.scaleX = new ScaleEntity.ScaleBeanEntity();
            stickerJsonBean.scale.scaleY = new ScaleEntity.ScaleBeanEntity();
            stickerJsonBean.scale.scaleX.pointA = new ArrayList<>();
            stickerJsonBean.scale.scaleY.pointA = new ArrayList<>();
            stickerJsonBean.scale.scaleX.pointB = new ArrayList<>();
            stickerJsonBean.scale.scaleY.pointB = new ArrayList<>();

            JSONObject scaleObj = root.optJSONObject("scale");
            if (null != scaleObj) {
                JSONObject scaleXObj = scaleObj.optJSONObject("scaleX");
                if (null != scaleXObj) {
                    addPoints(scaleXObj.optJSONArray("pointA"), stickerJsonBean.scale.scaleX.pointA);
                    addPoints(scaleXObj.optJSONArray("pointB"), stickerJsonBean.scale.scaleX.pointB);
                }

                JSONObject scaleYObj = scaleObj.optJSONObject("scaleY");
                if (null != scaleYObj) {
                    addPoints(scaleYObj.optJSONArray("pointA"), stickerJsonBean.scale.scaleY.pointA);
                    addPoints(scaleYObj.optJSONArray("pointB"), stickerJsonBean.scale.scaleY.pointB);
                }
            }

            // Allocated last, so this list stays null when an exception is thrown earlier in the
            // block.
            stickerJsonBean.rotateCenter = new ArrayList<>();
            addPoints(root.optJSONArray("rotateCenter"), stickerJsonBean.rotateCenter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stickerJsonBean;
    }

    /**
     * Appends to points without clearing them. A null array adds nothing, elements that are not
     * objects are skipped, and a missing index, x or y becomes 0.
     */
    private static void addPoints(JSONArray jsonArray, List<PointEntity> points) {
        if (null == jsonArray) return;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject pointJson = jsonArray.optJSONObject(i);
            if (null == pointJson) continue;

            PointEntity entity = new PointEntity();
            entity.index = pointJson.optInt("index", 0);
            entity.x = pointJson.optDouble("x", 0);
            entity.y = pointJson.optDouble("y", 0);
            points.add(entity);
        }
    }
}
