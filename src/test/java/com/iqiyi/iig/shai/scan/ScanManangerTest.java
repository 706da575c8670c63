/*
 * Drives ScanMananger through whole sessions against a LocalServer that plays the recognition
 * gateway. The frame is built by Frames.twoShapes from STAR and OTHER. recognise answers by
 * measuring how much of each uploaded image lies near STAR, so only the STAR crop, or a frame
 * holding enough STAR, comes back as "Star One" with id q1. openSession registers an
 * accelerometer, opens the manager with a front camera, applies a config and sends uploads to the
 * local server. The tests then feed frames through detect and check both the returned beans and
 * the requests the gateway received; tearDown closes whatever is left open.
 */
package com.iqiyi.iig.shai.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;

import com.iqiyi.iig.shai.Frames;
import com.iqiyi.iig.shai.LocalServer;
import com.iqiyi.iig.shai.detect.DetectionFeature;
import com.iqiyi.iig.shai.detect.bean.PixFormat;
import com.iqiyi.iig.shai.scan.bean.ResponseBean;
import com.iqiyi.iig.shai.scan.bean.ScanConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSensor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScanManangerTest {
    /**
     * The two shape colours differ far more than the tolerance of 60 used in share: 170 + 10 + 200
     * = 380.
     */
    static final int STAR = Color.rgb(230, 200, 40);
    static final int OTHER = Color.rgb(60, 190, 240);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One NV21 frame is reused by every detect call of a test.
     */
    private final byte[] frame = Frames.nv21(Frames.twoShapes(STAR, OTHER));
    private LocalServer gateway;
    private ScanMananger scan;
    private SensorHelper sensor;

    @After
    public void tearDown() {
        // scan is null when a test has already closed it, and close is then not repeated.
        if (scan != null) {
            scan.close();
        }
        if (gateway != null) {
            gateway.close();
        }
    }

    /** The share of the image's pixels whose colour lies near the given one. */
    static double share(byte[] jpeg, int colour) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        int near = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getRGB(x, y);
                // A pixel counts as near when its summed absolute channel differences stay below
                // 60. For example, (235, 195, 45) against STAR gives 5 + 5 + 5 = 15 and counts,
                // while OTHER itself gives 380 and does not.
                near += Math.abs(Color.red(c) - Color.red(colour)) + Math.abs(Color.green(c) - Color.green(colour))
                        + Math.abs(Color.blue(c) - Color.blue(colour)) < 60 ? 1 : 0;
            }
        }
        // The cast to double keeps the division from truncating to 0 or 1.
        return near / (double) (image.getWidth() * image.getHeight());
    }

    /** Recognises the STAR colour: a crop that is mostly STAR, or a frame with some STAR in it. */
    static String recognise(LocalServer.Received request) throws Exception {
        JSONObject data = new JSONObject();
        for (LocalServer.Part part : request.parts()) {
            // The whole frame arrives as part "image" and needs only 2% STAR pixels to be
            // recognised. Face crops arrive as "images" and must be more than half STAR.
            if ("image".equals(part.name) && share(part.content, STAR) >= 0.02) {
                data.put("recognization", new JSONArray().put(new JSONObject().put("feature", 1).put("label", "Star One")
                        .put("confidence", 12).put("result", new JSONArray().put("q1"))));
            } else if ("images".equals(part.name)) {
                boolean star = share(part.content, STAR) > 0.5;
                // recognizeCode 0 with an id and a name marks a star, and 11 with an empty result
                // marks a face that is not one. fileName is echoed back so each answer can be
                // matched to its face.
                JSONObject person = new JSONObject().put("fileName", part.fileName).put("recognizeCode", star ? 0 : 11)
                        .put("result", star ? new JSONObject().put("id", "q1").put("name", "Star One") : new JSONObject());
                // Each crop appends to the same people array, which is created on the first one.
                data.put("people", (data.has("people") ? data.getJSONArray("people") : new JSONArray()).put(person));
            }
        }
        // A00000 is the code that ScanRulesTest shows the client accepts as success.
        return new JSONObject().put("code", "A00000").put("data", data).toString();
    }

    private void openSession(boolean withLicence) throws Exception {
        // An accelerometer is added to Robolectric's sensor manager so that SensorHelper has a
        // sensor to work with.
        Shadows.shadowOf((android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        gateway = new LocalServer(ScanManangerTest::recognise);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        sensor = new SensorHelper(context);
        scan = new ScanMananger(context, sensor, new CameraHelper(front), "");
        assertTrue(scan.open());
        ScanConfig config = new ScanConfig();
        // Only an actual licence file makes setScanConfig return true. With null it returns false,
        // as the assertion below expects.
        config.licensePath = withLicence ? folder.newFile("scan.lic").getPath() : null;
        config.modelPath = folder.newFolder("models").getPath();
        config.feature = new HashSet<>(Arrays.asList(DetectionFeature.QYAR_HUMAN_FACE_BASE, DetectionFeature.QYAR_SCAN));
        config.devicesId = "device-1";
        assertEquals(withLicence, scan.setScanConfig(config));
        // After this call the gateway requests arrive at the local server, as the later tests
        // assert.
        scan.enableDebugServer();
    }

    private List<ResponseBean> detect(boolean focused) {
        // The focused flag is passed for both of the manager's boolean arguments.
        return scan.detection(frame, PixFormat.QYAR_PIXEL_NV21, Frames.W, Frames.H, focused, focused);
    }

    private static List<ResponseBean> entries(List<ResponseBean> result, DetectionFeature feature) {
        List<ResponseBean> found = new ArrayList<>();
        for (ResponseBean bean : result) {
            if (bean.feature == feature) {
                found.add(bean);
            }
        }
        return found;
    }

    /** Camera frames every 100 ms until one returns the feature, at most 10 s. */
    private List<ResponseBean> framesUntil(DetectionFeature feature) throws InterruptedException {
        // 100 tries with 100 ms sleeps bound the wait at about 10 s, which gives the background
        // uploads time to answer.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            List<ResponseBean> found = entries(detect(false), feature);
            if (!found.isEmpty()) {
                return found;
            }
        }
        // An empty list, never null, so a timeout fails on the size assertions.
        return new ArrayList<>();
    }

    @Test
    public void scanSessionReturnsScansUntilClosed() throws Exception {
        openSession(true);
        List<ResponseBean> first = detect(false);
        // The first frame already yields one QYAR_SCAN bean of class 2 and one scene bean. Faces
        // need a gateway round trip, so none are present yet.
        assertEquals(1, entries(first, DetectionFeature.QYAR_SCAN).size());
        assertEquals(2, entries(first, DetectionFeature.QYAR_SCAN).get(0).classificationBean.classId);
        assertEquals(1, entries(first, DetectionFeature.QYAR_SCENE_IMAGE2D).size());
        assertTrue(entries(first, DetectionFeature.QYAR_HUMAN_FACE_BASE).isEmpty());

        // close stops the sensor, and later frames give nothing.
        assertTrue(scan.close());
        assertFalse(sensor.isWorking());
        assertTrue(detect(false).isEmpty());
        // Already closed, so tearDown must skip it.
        scan = null;
    }

    @Test
    public void trackedFacesComeBackAsRecognisedStars() throws Exception {
        openSession(true);
        // Only the STAR shape's crop is more than half STAR, so exactly one face comes back as a
        // star.
        List<ResponseBean> stars = framesUntil(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        assertEquals(1, stars.size());
        assertEquals(1, stars.get(0).faceScanBeans.size());
        ResponseBean.FaceScanBean star = stars.get(0).faceScanBeans.get(0);
        assertEquals("q1", star.qipuId);
        assertEquals("Star One", star.name);
        assertEquals(ResponseBean.SCAN_STATU.YES, star.isStar);
        // The star's rect starts where Frames puts the left shape.
        assertEquals(Frames.LEFT.left, (int) star.faceRect.left);

        // Both faces went up in one request as files 1 and 2, and the device id from the config
        // rides in the query string.
        LocalServer.Received upload = gateway.next("/apis/public/gateway/ar", 5);
        List<String> files = new ArrayList<>();
        for (LocalServer.Part part : upload.parts()) {
            if ("images".equals(part.name)) {
                files.add(part.fileName);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), new HashSet<>(files));
        assertTrue(upload.query.contains("deviceid=device-1"));
    }

    @Test
    public void focusedFrameRecognitionsComeBackUntilCleared() throws Exception {
        openSession(true);
        Thread.sleep(500);
        // The focused frame goes to the focused endpoint as part "image", which recognise answers
        // from its image branch.
        detect(true);
        List<ResponseBean> recognised = framesUntil(DetectionFeature.QYAR_SCAN_UPLOAD_SERVER);
        assertEquals(1, recognised.size());
        // label, result and confidence are the values recognise puts into the recognization entry.
        assertEquals("Star One", recognised.get(0).uploadServer.label);
        assertEquals(Arrays.asList("q1"), recognised.get(0).uploadServer.result);
        assertEquals(12, recognised.get(0).uploadServer.confidence);

        // clearData drops the stored recognition, so the next frame no longer reports it.
        scan.clearData();
        assertTrue(entries(detect(false), DetectionFeature.QYAR_SCAN_UPLOAD_SERVER).isEmpty());
    }

    @Test
    public void debugServerTakesBothUploads() throws Exception {
        openSession(true);
        Thread.sleep(500);
        detect(true);
        detect(false);
        // The focused frame and the plain frame reach two different paths, and each is awaited
        // separately.
        LocalServer.Received focused = gateway.next("/apis/public/gateway/ar/focused", 10);
        LocalServer.Received faces = gateway.next("/apis/public/gateway/ar", 10);
        assertNotNull(focused);
        assertNotNull(faces);
        assertEquals("203.0.113.10", focused.host);
        assertEquals("203.0.113.10", faces.host);
    }

    @Test
    public void configWithoutLicenceFindsNothing() throws Exception {
        openSession(false);
        // Without a licence, setScanConfig returned false in openSession, and frames then yield no
        // beans at all.
        assertTrue(detect(false).isEmpty());
    }
}
