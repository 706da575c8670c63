/*
 * Feeds hand-written JSON strings to ParseDetectResult's static parsers and checks the beans they
 * build. It covers entries that are short, missing fields or not JSON at all. points and face
 * generate the inputs: points(n, d) makes n arrays whose first value is the index i and whose
 * other d-1 values are 2i. face wraps such points in a face object with rect, visibility and
 * attribute fields.
 */
package com.iqiyi.iig.shai.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iqiyi.iig.shai.detect.bean.BodySegmentBean;
import com.iqiyi.iig.shai.detect.bean.Face106Bean;
import com.iqiyi.iig.shai.detect.bean.HumanDetectResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseDetectResultTest {

    /**
     * For example, points(3, 2) gives [[0,0],[1,2],[2,4]], so point i is (i, 2i).
     */
    private static String points(int count, int dims) {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            text.append(i == 0 ? "" : ",").append("[").append(i);
            for (int d = 1; d < dims; d++) {
                text.append(",").append(i * 2);
            }
            text.append("]");
        }
        return text.append("]").toString();
    }

    private static String face(int id, int count) {
        // Score and age are written as strings and vis as [1,0.2], so the parser has to convert
        // them; 0.2 becomes a false visibility flag.
        return "{\"ID\":" + id + ",\"score\":\"0.9\",\"rect\":{\"l\":1,\"t\":2,\"r\":30,\"b\":40},\"pos\":"
                + points(count, 2) + ",\"vis\":[1,0.2],\"attribute\":{\"age\":\"31\",\"gender\":1}}";
    }

    @Test
    public void facesNeed106PointsAndAFaultyEntryKeepsTheEarlierOnes() {
        // Face 2 has only 5 points and is skipped, while entry 4 lacks every field and stops
        // parsing, so face 5 is lost and faces 1 and 3 remain.
        List<Face106Bean> faces = ParseDetectResult.getFaceBean("{\"faces\":[" + face(1, 106) + "," + face(2, 5) + ","
                + face(3, 106) + ",{\"ID\":4}," + face(5, 106) + "]}");
        assertEquals(2, faces.size());
        Face106Bean first = faces.get(0);
        assertEquals(1, first.faceId);
        // By the points pattern, landmark 7 is (7, 14); face240 is filled even though only 106
        // points are given, while faceMesh stays null.
        assertEquals(7, first.landmark[7].x);
        assertEquals(14, first.landmark[7].y);
        assertTrue(first.visibility[0]);
        assertFalse(first.visibility[1]);
        assertEquals(30f, first.rect.right, 0);
        assertEquals(31f, first.attribuate.age, 0);
        assertNotNull(first.face240);
        assertNull(first.faceMesh);
        assertEquals(3, faces.get(1).faceId);
        // Input that is not JSON yields an empty list rather than an exception.
        assertTrue(ParseDetectResult.getFaceBean("not json").isEmpty());
    }

    @Test
    public void bodiesNeed14JointsAndScores() {
        // Fourteen joints with scores 0..13 parse, so joint 13 has x 13 and score 13, while the
        // 13-joint body is dropped.
        String good = "{\"ID\":1,\"actionId\":4,\"skeleton_positions\":" + points(14, 2) + ",\"skeleton_scores\":"
                + "[0,1,2,3,4,5,6,7,8,9,10,11,12,13]}";
        String shortBody = "{\"ID\":2,\"skeleton_positions\":" + points(13, 2) + ",\"skeleton_scores\":[1]}";
        List<com.iqiyi.iig.shai.detect.bean.BodySkeletonBean> bodies =
                ParseDetectResult.getBodySkeleton("{\"bodies\":[" + good + "," + shortBody + "]}");
        assertEquals(1, bodies.size());
        assertEquals(4, bodies.get(0).actionId);
        assertEquals(13f, bodies.get(0).positions[13].position.x, 0);
        assertEquals(13f, bodies.get(0).positions[13].score, 0);
    }

    @Test
    public void segmentsAreNullWithoutSizeOrData() {
        assertNull(ParseDetectResult.getBodySegment("{}"));
        // Width 0 or missing data gives null. A non-JSON string gives a non-null bean, unlike the
        // empty object {}.
        assertNull(ParseDetectResult.getBodySegment("{\"body_segment\":{\"width\":0,\"height\":4,\"data\":9}}"));
        BodySegmentBean body = ParseDetectResult.getBodySegment("{\"body_segment\":{\"width\":3,\"height\":4,\"data\":9,\"vflip\":1}}");
        assertEquals(1, body.vflip);
        assertNull(ParseDetectResult.getHeadSegment("{\"head_segment\":{\"width\":3,\"height\":4}}"));
        // Head segments also carry id and left.
        BodySegmentBean head = ParseDetectResult.getHeadSegment("{\"head_segment\":{\"width\":3,\"height\":4,\"data\":9,\"id\":2,\"left\":5}}");
        assertEquals(2, head.id);
        assertEquals(5, head.left);
        assertNotNull(ParseDetectResult.getBodySegment("not json"));
    }

    @Test
    public void listsKeepWhatWasReadBeforeABadValue() {
        // Only [1,2] survives as a key point of the first hand, and the second hand's score "bad"
        // ends the list after the first hand.
        String hands = "{\"hands\":[{\"ID\":1,\"score\":\"0.5\",\"key_points\":[[1,2],[3]],\"rect\":{\"l\":1,\"t\":1,\"r\":5,\"b\":5}},"
                + "{\"ID\":2,\"score\":\"bad\"}]}";
        assertEquals(1, ParseDetectResult.getHandStaticGesture(hands).size());
        assertEquals(1, ParseDetectResult.getHandStaticGesture(hands).get(0).keyPoints.size());
        // A scan without classId gets -1, while an object ID is read as given.
        assertEquals(-1, ParseDetectResult.getScans("{\"scans\":[{\"score\":\"0.3\"}]}").get(0).classId);
        assertEquals(7, ParseDetectResult.getObjectDetection("{\"objects\":[{\"ID\":7,\"score\":1}]}").get(0).id);

        // One string fills both faces and scans, and bodySegment stays null when absent; non-JSON
        // input gives an empty result.
        HumanDetectResult whole = ParseDetectResult.getHuamDetectResult("{\"faces\":[" + face(1, 106) + "],\"scans\":[{\"score\":1}]}");
        assertEquals(1, whole.faces.size());
        assertEquals(1, whole.scanBeans.size());
        assertNull(whole.bodySegment);
        assertFalse(whole.isEmpty());
        assertTrue(ParseDetectResult.getHuamDetectResult("not json").isEmpty());
    }
}
