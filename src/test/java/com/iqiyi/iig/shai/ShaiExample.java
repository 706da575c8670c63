/*
 * Runs the SDK end to end as a printed walkthrough, not with assertions. It reads the image named
 * by the image property and finds faces and sticker positions in it. It then feeds the same
 * picture as NV21 frames through a ScanMananger session and prints what each frame returns. Face
 * detection uses the DetectionManager singleton, which is set up in this order before
 * HumanFaceSticker uses it: load the library, open, set the model directory, add features. The
 * scan session gets a registered accelerometer and one sensor event before any frame. The last
 * step advances the Robolectric clock and waits so the usage reports can go out.
 */
package com.iqiyi.iig.shai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;

import com.iqiyi.iig.shai.detect.DetectionFeature;
import com.iqiyi.iig.shai.detect.DetectionManager;
import com.iqiyi.iig.shai.detect.bean.Face106Bean;
import com.iqiyi.iig.shai.detect.bean.PixFormat;
import com.iqiyi.iig.shai.scan.CameraHelper;
import com.iqiyi.iig.shai.scan.ScanMananger;
import com.iqiyi.iig.shai.scan.SensorHelper;
import com.iqiyi.iig.shai.scan.bean.ResponseBean;
import com.iqiyi.iig.shai.scan.bean.ScanConfig;
import com.iqiyi.iig.shai.sticker.HumanFaceSticker;
import com.iqiyi.iig.shai.sticker.bean.StickerPositionBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The README's example, run under Robolectric with -Dtest=ShaiExample: sticker placement on the
 * faces of -Dimage, a scan session over frames of the same image, then the usage reports. The
 * stand-in server (stubs/server) answers as the SDK's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class ShaiExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without -Dimage this fails at once, since new File rejects a null path.
        byte[] file = Files.readAllBytes(new File(System.getProperty("image")).toPath());
        Bitmap image = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The & ~1 clears the lowest bit to crop to even sides, so 641 x 481 becomes 640 x 480;
        // the NV21 frame built later stores chroma per 2 x 2 block.
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth() & ~1, image.getHeight() & ~1);
        // The temporary folder serves as the model directory and holds the licence file that the
        // scan config names.
        File work = Files.createTempDirectory("shai").toFile();

        System.out.println("== 1. sticker placement");
        DetectionManager detection = DetectionManager.getInstance();
        // As libraryLoadsByNameOrFromFileList shows, a null description loads the native library
        // by its name.
        detection.initLibrary(null);
        detection.Open(context);
        detection.setModelDir(work.getPath());
        detection.addDetectFeatures(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        List<Face106Bean> faces = HumanFaceSticker.getInstance().detectImageFace(image);
        // The sticker description comes from -Dsticker. The result is keyed by each face's index
        // as a string ("0", "1", ...), which is why the loop looks up i + "".
        Map<String, List<StickerPositionBean>> placed = HumanFaceSticker.getInstance()
                .analyseStickerPosition(faces, image.getWidth(), image.getHeight(), System.getProperty("sticker"), null);
        for (int i = 0; i < faces.size(); i++) {
            System.out.println("face " + faces.get(i).faceId + " at " + faces.get(i).rect.toShortString());
            for (StickerPositionBean sticker : placed.get(i + "")) {
                System.out.println("  " + sticker.stickerKeys + ": centre " + sticker.roateCenter + " offset " + sticker.position
                        + " scale " + sticker.scale);
            }
        }

        System.out.println("== 2. scan session");
        // Robolectric's sensor manager starts with no sensors, so an accelerometer is added before
        // SensorHelper and ScanMananger open.
        ShadowSensorManager sensors = Shadows.shadowOf((android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ScanMananger scan = new ScanMananger(context, new SensorHelper(context), new CameraHelper(front), "");
        scan.open();
        // One reading with gravity along y, (0, 9.8, 0), is sent after open so the helpers have a
        // device orientation before the first frame.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 9.8f, 0}).setTimestamp(1).build());
        ScanConfig config = new ScanConfig();
        // createTempFile leaves an empty licence file inside the work folder.
        config.licensePath = File.createTempFile("scan", ".lic", work).getPath();
        config.modelPath = work.getPath();
        // Enables the face and scan features, two of the three bean kinds the frame loop prints.
        config.feature = new HashSet<>(Arrays.asList(DetectionFeature.QYAR_HUMAN_FACE_BASE, DetectionFeature.QYAR_SCAN));
        scan.setScanConfig(config);
        scan.enableDebugServer();
        // The same NV21 bytes are reused for all twelve frames.
        byte[] frame = Frames.nv21(image);
        for (int i = 1; i <= 12; i++) {
            // Frames are spaced 250 ms apart, and only frame 4 passes true for both flags.
            Thread.sleep(250);
            boolean focused = i == 4;
            StringBuilder line = new StringBuilder("frame " + i + (focused ? " (focused)" : "") + ":");
            // Each call returns a list of ResponseBean, told apart by feature: scan
            // classification, named faces, or the upload result for a focused frame.
            for (ResponseBean bean : scan.detection(frame, PixFormat.QYAR_PIXEL_NV21, image.getWidth(), image.getHeight(), focused, focused)) {
                if (bean.feature == DetectionFeature.QYAR_SCAN) {
                    line.append(" | scan ").append(bean.classificationBean.classId).append(" regions, score ").append(bean.classificationBean.score);
                } else if (bean.feature == DetectionFeature.QYAR_HUMAN_FACE_BASE) {
                    for (ResponseBean.FaceScanBean face : bean.faceScanBeans) {
                        line.append(" | star face ").append(face.faceId).append(": ").append(face.name).append(" (").append(face.qipuId).append(")");
                    }
                } else if (bean.feature == DetectionFeature.QYAR_SCAN_UPLOAD_SERVER) {
                    line.append(" | focused: ").append(bean.uploadServer.label).append(" ").append(bean.uploadServer.confidence).append("%");
                }
            }
            System.out.println(line);
        }
        scan.close();

        System.out.println("== 3. usage reports (printed by the stand-in server)");
        // Moves Robolectric's clock 11 seconds ahead so anything scheduled within that span comes
        // due, then sleeps 2 real seconds so background threads can finish before the test
        // returns.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        Thread.sleep(2000);
    }
}
