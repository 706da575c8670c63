/*
 * Checks the rules behind star recognition outside a full session. FaceTrackHelper keeps tracked
 * faces in mTrackFace, keyed by upload file name, and moves each through IS_PROCESSING, NOT_SURE,
 * NO and YES as answers, errors and focus resets arrive. ARResponse.getArResponse turns a gateway
 * body into answers only for the success code. ServerTask keeps the latest focused recognition,
 * and UploadHelper refuses a second upload whose flag is already in flight. The network tests run
 * against a LocalServer whose handler scripts the gateway's answers.
 */
package com.iqiyi.iig.shai.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iqiyi.iig.shai.Frames;
import com.iqiyi.iig.shai.LocalServer;
import com.iqiyi.iig.shai.detect.DetectionManager;
import com.iqiyi.iig.shai.scan.bean.ARResponse;
import com.iqiyi.iig.shai.scan.bean.RequestBean;
import com.iqiyi.iig.shai.scan.bean.RequestPara;
import com.iqiyi.iig.shai.scan.bean.ResponseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A gateway body with one person for fileName, the given recognizeCode and an empty id.
     */
    private static String people(String fileName, int code) {
        return "{\"code\":\"A00000\",\"data\":{\"people\":[{\"fileName\":\"" + fileName + "\",\"recognizeCode\":" + code
                + ",\"result\":{\"id\":\"\"}}]}}";
    }

    @Test
    public void facesTurnNoAfterTooManyEmptyAnswersAndErrorsOnlyResetThem() {
        FaceTrackHelper helper = new FaceTrackHelper(context, new UploadHelper(context));
        ResponseBean.FaceScanBean face = new ResponseBean.FaceScanBean();
        helper.mTrackFace.put("1", face);
        // Each empty answer adds one retry. The first four leave the face NOT_SURE, and the fifth
        // turns it NO.
        for (int answer = 1; answer <= 5; answer++) {
            // Every answer is given to a face that has been put back into IS_PROCESSING first.
            face.isStar = ResponseBean.SCAN_STATU.IS_PROCESSING;
            helper.onSucess(people("1", ARResponse.CODE_EMPTY), null);
            assertEquals(answer, face.retryNum);
            assertEquals(answer < 5 ? ResponseBean.SCAN_STATU.NOT_SURE : ResponseBean.SCAN_STATU.NO, face.isStar);
        }

        ResponseBean.FaceScanBean other = new ResponseBean.FaceScanBean();
        other.isStar = ResponseBean.SCAN_STATU.IS_PROCESSING;
        helper.mTrackFace.put("2", other);
        // A failed request returns a processing face to NOT_SURE without adding a retry.
        helper.onError();
        assertEquals(ResponseBean.SCAN_STATU.NOT_SURE, other.isStar);
        assertEquals(0, other.retryNum);

        other.isStar = ResponseBean.SCAN_STATU.IS_PROCESSING;
        // A success body with no people counts as one empty answer for the processing face.
        helper.onSucess("{\"code\":\"A00000\",\"data\":{}}", null);
        assertEquals(1, other.retryNum);
        // An error code makes the face NO at once, although only one retry has been counted.
        helper.onSucess(people("2", ARResponse.CODE_ERROR), null);
        assertEquals(ResponseBean.SCAN_STATU.NO, other.isStar);

        // A focus reset returns the face that had turned NO to NOT_SURE and zeroes its retries.
        helper.clearUnsureFaceWhenFocuse();
        assertEquals(ResponseBean.SCAN_STATU.NOT_SURE, face.isStar);
        assertEquals(0, face.retryNum);

        // One answer for two faces counts a single retry for the empty one.
        face.isStar = ResponseBean.SCAN_STATU.IS_PROCESSING;
        other.isStar = ResponseBean.SCAN_STATU.IS_PROCESSING;
        helper.onSucess("{\"code\":\"A00000\",\"data\":{\"people\":[{\"fileName\":\"1\",\"recognizeCode\":0,"
                + "\"result\":{\"id\":\"q1\"}},{\"fileName\":\"2\",\"recognizeCode\":" + ARResponse.CODE_EMPTY + ",\"result\":{\"id\":\"\"}}]}}", null);
        assertEquals(ResponseBean.SCAN_STATU.YES, face.isStar);
        assertEquals(1, other.retryNum);
    }

    @Test
    public void gatewayAnswersParseOnlyWithCodeA00000() {
        // A code other than A00000 gives null even when people are present.
        assertNull(ARResponse.getArResponse("{\"code\":\"E00001\",\"data\":{\"people\":[{}]}}"));
        // Lower-case a00000 with an empty people array also gives null.
        assertNull(ARResponse.getArResponse("{\"code\":\"a00000\",\"data\":{\"people\":[]}}"));
        // One unreadable value, here a non-numeric confidence, makes the whole answer null rather
        // than a partial list.
        assertNull(ARResponse.getArResponse("{\"code\":\"A00000\",\"data\":{\"people\":[{\"result\":{\"confidence\":\"high\"}}]}}"));
        // Two people: the first fully filled, the second with no fileName and no result.
        List<ARResponse> answers = ARResponse.getArResponse("{\"code\":\"A00000\",\"data\":{\"people\":[{\"fileName\":\"3\","
                + "\"recognizeCode\":0,\"result\":{\"id\":\"q9\",\"name\":\"N\",\"type\":1,\"confidence\":\"0.75\"}},{\"recognizeCode\":0}]}}");
        assertEquals(2, answers.size());
        assertEquals("3", answers.get(0).filename);
        // type 1 reads as TYPE_STAR, and the confidence string "0.75" becomes a float.
        assertEquals(ARResponse.TYPE_STAR, answers.get(0).type);
        assertEquals(0.75f, answers.get(0).confidence, 0);
        // The person without a result is kept but gets CODE_ERROR in place of its recognizeCode of
        // 0.
        assertEquals(ARResponse.CODE_ERROR, answers.get(1).recognizeCode);
    }

    @Test
    public void focusedResultsAreDroppedOnAnotherCode() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The first request is answered with a recognition labelled L, and every later one with
        // code E00001.
        try (LocalServer gateway = new LocalServer(request -> calls.incrementAndGet() == 1
                ? "{\"code\":\"A00000\",\"data\":{\"recognization\":[{\"label\":\"L\",\"result\":[\"q\"]}]}}"
                : "{\"code\":\"E00001\",\"data\":{\"recognization\":[{\"label\":\"L\"}]}}")) {
            new DetectionManager().initLibrary(null);
            ServerTask task = new ServerTask(context);
            task.enableDebugServer();
            byte[] frame = Frames.nv21(Frames.twoShapes());
            String param = Frames.param(Frames.W, Frames.H, 0);
            Thread.sleep(510);
            task.request(frame, param);
            assertNotNull(gateway.next("/apis/public/gateway/ar/focused", 10));
            // The result is stored in the background, so up to 50 polls of 50 ms wait about 2.5 s
            // for it.
            for (int i = 0; i < 50 && task.getmServerResult().isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals("L", task.getmServerResult().get(0).label);

            Thread.sleep(510);
            task.request(frame, param);
            assertNotNull(gateway.next("/apis/public/gateway/ar/focused", 10));
            // The E00001 answer must clear the stored result, and the same 2.5 s of polling waits
            // for it to go.
            for (int i = 0; i < 50 && !task.getmServerResult().isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertTrue(task.getmServerResult().isEmpty());
        }
    }

    @Test
    public void uploadWithAFlagInFlightIsDropped() throws Exception {
        // Holds every gateway answer until released, so the first upload stays in flight while the
        // others are sent.
        CountDownLatch release = new CountDownLatch(1);
        try (LocalServer gateway = new LocalServer(request -> {
            release.await(10, TimeUnit.SECONDS);
            return "{\"code\":\"A00000\"}";
        })) {
            UploadHelper upload = new UploadHelper(context);
            upload.enableDebugServer();
            RequestPara para = new RequestPara();
            // para and other differ in flag, 5 and 6, and each carries one file of the same name.
            para.flag = "5";
            RequestBean file = new RequestBean();
            file.fileName = "5";
            file.fileContent = new byte[]{1, 2, 3};
            para.fileInfo.add(file);
            RequestPara other = new RequestPara();
            other.flag = "6";
            RequestBean otherFile = new RequestBean();
            otherFile.fileName = "6";
            otherFile.fileContent = new byte[]{4};
            other.fileInfo.add(otherFile);
            List<List<String>> answers = Collections.synchronizedList(new ArrayList<>());
            // Three requests would give three answers, so a dropped one leaves the count at 1.
            CountDownLatch answered = new CountDownLatch(3);
            IScanCallBack callBack = new IScanCallBack() {
                @Override
                public void onSucess(String result, List<String> trackIds) {
                    answers.add(trackIds);
                    answered.countDown();
                }

                @Override
                public void onError() {
                }
            };
            // Sent twice with flag 5 while the first is blocked, then once with flag 6.
            upload.request(para, callBack);
            upload.request(para, callBack);
            upload.request(other, callBack);
            release.countDown();
            assertNotNull(gateway.next("/apis/public/gateway/ar", 10));
            assertNotNull(gateway.next("/apis/public/gateway/ar", 10));
            // await returns false after 1 s because only two of the three answers came.
            assertTrue(!answered.await(1, TimeUnit.SECONDS));
            assertEquals(1, answered.getCount());
            // No third request reached the gateway, so the repeat with flag 5 was never sent.
            assertTrue(gateway.received.isEmpty());
            // Each answer lists its request's id, 5 or 6; flag and file name are equal here.
            assertTrue(answers.contains(Collections.singletonList("5")));
            assertTrue(answers.contains(Collections.singletonList("6")));
        }
    }
}
