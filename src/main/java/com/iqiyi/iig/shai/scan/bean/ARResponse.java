/*
 * Turns the gateway's JSON reply into one ARResponse per entry of data.people, in array order. It
 * returns null instead of a list when the code field is not "A00000" (case is ignored), when data
 * or people is missing or empty, or when any parse step throws. An entry without a result object
 * is still added, with only filename set and recognizeCode forced to CODE_ERROR. Fields left
 * absent in the JSON keep the defaults declared below.
 */
package com.iqiyi.iig.shai.scan.bean;

import com.iqiyi.iig.shai.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ARResponse {
    public String id = "";
    public String name = "";
    public int type = TYPE_PEOPLE;
    public String image = "";
    public String birthday = "";
    public String occupation = "";
    public String circleId = "";
    public String relatedVideos = "";
    public float confidence = 0.0f;
    public String filename;
    public String result;
    /**
     * Stays CODE_ERROR unless the entry supplies its own recognizeCode.
     */
    public int recognizeCode = CODE_ERROR;


    /**
     * recognizeCode values; compare parsed codes against these.
     */
    public static int CODE_SUCCESS = 0;
    public static int CODE_ERROR = -1;
    public static int CODE_EMPTY = 11;
    public static int CODE_PEOPLE = 12;
    public static int CODE_LOW = 13;

    /**
     * Values for type; entries without a type field get TYPE_PEOPLE.
     */
    public static int TYPE_STAR = 1;
    public static int TYPE_PEOPLE = 2;

    public static List<ARResponse> getArResponse(String result) {
        List<ARResponse> arResponses = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(result);
            String code = object.optString("code", "");
            if (!"A00000".equalsIgnoreCase(code)) {
                LogUtil.LogE("QYAR", "response code == " + code + " result = " + result);
                return null;
            }
            JSONObject data = object.optJSONObject("data");
            if (data == null) {
                return null;
            }
            JSONArray array = data.optJSONArray("people");
            if (array == null || array.length() == 0) {
                return null;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject personJson = array.getJSONObject(i);
                ARResponse response = new ARResponse();
                response.recognizeCode = personJson.optInt("recognizeCode", CODE_ERROR);
                response.filename = personJson.optString("fileName", "");
                JSONObject resultJson = personJson.optJSONObject("result");
                if (resultJson == null) {
                    response.recognizeCode = ARResponse.CODE_ERROR;
                    arResponses.add(response);
                    continue;
                }
                // Keeps the whole result object as JSON text alongside the parsed fields.
                response.result = resultJson.toString();
                response.id = resultJson.optString("id", "");
                response.name = resultJson.optString("name", "");
                response.type = resultJson.optInt("type", TYPE_PEOPLE);
                response.image = resultJson.optString("image","");
                response.birthday = resultJson.optString("birthday","");
                response.circleId = resultJson.optString("circleId","");
                response.occupation = resultJson.optString("occupation","");
                response.relatedVideos = resultJson.optString("relatedVideos","");
                // Confidence is read as a string and then parsed, e.g. "0.87" gives 0.87f and a
                // missing value gives 0.0f; text that is not a number throws, and the catch below
                // then makes the whole call return null, not a partial list.
                response.confidence = Float.valueOf(resultJson.optString("confidence","0"));
                arResponses.add(response);
            }
            return arResponses;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
