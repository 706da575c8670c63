/*
 * Exercises DetectionManager through its public calls against the native engine, using the
 * two-rectangle frame from Frames. The tests expect that frame to come back as two faces. Most
 * tests build a fresh manager through open, which follows the required order: load the library,
 * call Open with a context, set a model directory, then choose features. Detections then go
 * through detectSync, whose JSON is checked for counts, rectangle edges and which result arrays
 * appear. Other tests cover library loading, the open and close lifecycle, settings, model
 * loading, callbacks, NV21 input, bitmap detection and the time report on every fifteenth result.
 */
package com.iqiyi.iig.shai.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.iqiyi.iig.shai.Frames;
import com.iqiyi.iig.shai.detect.bean.DetectionConfig;
import com.iqiyi.iig.shai.detect.bean.HumanDetectResult;
import com.iqiyi.iig.shai.report.collect.FeatureTimeCollector;
import com.iqiyi.iig.shai.report.model.FeatureReport;
import com.iqiyi.iig.shai.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectionManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One RGBA frame is shared by every test and paired with formatType 1; NV21 input uses
     * formatType 0 instead.
     */
    private final byte[] frame = Frames.rgba(Frames.twoShapes());
    private final String param = Frames.param(Frames.W, Frames.H, 1);

    private DetectionManager open(DetectionFeature... features) throws Exception {
        DetectionManager manager = new DetectionManager();
        // initLibrary accepts an empty string here, just as it accepts null.
        assertTrue(manager.initLibrary(""));
        assertTrue(manager.Open(context));
        // Each manager gets a new temporary subfolder; setModelDir refuses a plain file, as
        // settingsCheckTheirFilesAndClampTheLogLevel shows.
        assertTrue(manager.setModelDir(folder.newFolder().getPath()));
        manager.setDetectionFeatures(new HashSet<>(Arrays.asList(features)));
        return manager;
    }

    private JSONObject detect(DetectionManager manager) throws Exception {
        return new JSONObject(manager.detectSync(frame, param));
    }

    @Test
    public void libraryLoadsByNameOrFromFileList() {
        DetectionManager byName = new DetectionManager();
        assertTrue(byName.initLibrary(null));
        assertTrue(byName.isLibraryLoaded());

        // The same engine loads by absolute path through a JSON file list, while a path that does
        // not exist makes initLibrary false and Open refuse.
        String path = new File(System.getProperty("java.library.path"), "libqyar_human_analysis.so").getPath();
        DetectionManager byFile = new DetectionManager();
        assertTrue(byFile.initLibrary("{\"files\":[{\"path\":\"" + path + "\",\"name\":\"engine\"}]}"));
        assertTrue(byFile.isLibraryLoaded());

        DetectionManager bad = new DetectionManager();
        assertFalse(bad.initLibrary("{\"files\":[{\"path\":\"/nowhere/libnone.so\",\"name\":\"none\"}]}"));
        assertFalse(bad.isLibraryLoaded());
        assertFalse(bad.Open(context));
    }

    @Test
    public void detectionRunsOnlyBetweenOpenAndClose() {
        DetectionManager manager = new DetectionManager();
        manager.initLibrary(null);
        // The version can be read once the library is loaded; before Open the manager counts as
        // closed and Detect returns false.
        assertEquals("3.1.0", DetectionManager.getSDKVersion());
        assertTrue(manager.isHasClosed());
        assertFalse(manager.Detect(frame, param));

        assertTrue(manager.Open(context));
        assertFalse(manager.isHasClosed());
        assertTrue(manager.Detect(frame, param));

        IDetectionCallBack callBack = result -> { };
        manager.registerCallback(callBack);
        // With a callback still registered, Close leaves the manager open. Only after
        // unregistering does the second Close take effect, after which Detect gives false and
        // detectSync gives {}.
        manager.Close();
        assertFalse(manager.isHasClosed());
        manager.unregisterCallback(callBack);
        manager.Close();
        assertTrue(manager.isHasClosed());
        assertFalse(manager.Detect(frame, param));
        assertEquals("{}", manager.detectSync(frame, param));
    }

    @Test
    public void featureMaskAndSettingsShapeTheResult() throws Exception {
        DetectionManager manager = open(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        assertEquals(2, detect(manager).getJSONArray("faces").length());

        DetectionConfig config = new DetectionConfig();
        // With faceTrackNum set to 1, a single face remains, the one whose left edge equals
        // Frames.LEFT.left, 20.
        config.faceTrackNum = 1;
        assertTrue(manager.setDetectionConfig(config));
        JSONArray largest = detect(manager).getJSONArray("faces");
        assertEquals(1, largest.length());
        assertEquals(Frames.LEFT.left, largest.getJSONObject(0).getJSONObject("rect").getInt("l"));
        config.faceTrackNum = 3;
        manager.setDetectionConfig(config);
        assertTrue(manager.setDetectionMode(DetectionMode.IMAGE));

        // Switching to scanning alone drops the faces array, and the first scan entry reports
        // classId 2.
        manager.setDetectionFeatures(Collections.singleton(DetectionFeature.QYAR_SCAN));
        JSONObject scan = detect(manager);
        assertFalse(scan.has("faces"));
        assertEquals(2, scan.getJSONArray("scans").getJSONObject(0).getInt("classId"));

        // After enable(false), detection yields an empty object until enable(true) is called.
        manager.enable(false);
        assertEquals("{}", detect(manager).toString());
        manager.enable(true);

        // Bit 0x4 returns {"ret":true} and sets the features to expression plus face base, so
        // faces appear again.
        assertEquals("{\"ret\":true}", manager.changeDetectAction(0x4));
        assertEquals(new HashSet<>(Arrays.asList(DetectionFeature.QYAR_HUMAN_FACE_EXPRESSION,
                DetectionFeature.QYAR_HUMAN_FACE_BASE)), manager.getFeature());
        assertEquals(2, detect(manager).getJSONArray("faces").length());
        assertTrue(manager.clearCache());
        manager.Close();
    }

    @Test
    public void settingsCheckTheirFilesAndClampTheLogLevel() throws Exception {
        DetectionManager manager = open(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        File file = folder.newFile("licence.lic");
        // An existing empty file is accepted as a licence, while a missing path or an empty string
        // is not.
        assertTrue(manager.checkLicence(file.getPath()));
        assertFalse(manager.checkLicence(folder.getRoot() + "/missing.lic"));
        assertFalse(manager.checkLicence(""));
        // The body-action file answers {"ret":0} on success but the plain string "ret == error"
        // for a missing file.
        assertEquals("{\"ret\":0}", manager.setBodyActionConfigFile(file.getPath()));
        assertEquals("ret == error", manager.setBodyActionConfigFile(folder.getRoot() + "/missing.xml"));
        assertFalse(manager.setModelDir(file.getPath()));
        assertFalse(manager.setDetectionConfig(null));

        // Log levels are clamped to 2..6, so 9 becomes 6 and 0 becomes 2; the last line sets the
        // global LogUtil level back to 6 for later tests.
        manager.setLogLevel(9);
        assertEquals(6, LogUtil.LOG_LEVEL);
        manager.setLogLevel(0);
        assertEquals(2, LogUtil.LOG_LEVEL);
        LogUtil.setLogLevel(6);
    }

    @Test
    public void modelsLoadFromMemoryOrFolders() throws Exception {
        DetectionManager manager = new DetectionManager();
        manager.initLibrary(null);
        manager.Open(context);
        // An empty model buffer is refused, but a two-byte buffer is enough to create face
        // detection; faces are then found and no hands key appears.
        assertFalse(manager.createSingleFeaturesByBuffer(context, ByteBuffer.allocate(0), DetectionFeature.QYAR_HUMAN_FACE_BASE, 6));
        assertTrue(manager.createSingleFeaturesByBuffer(context, ByteBuffer.wrap(new byte[]{1, 2}), DetectionFeature.QYAR_HUMAN_FACE_BASE, 6));
        JSONObject faces = detect(manager);
        assertEquals(2, faces.getJSONArray("faces").length());
        assertFalse(faces.has("hands"));

        // A missing folder is refused for a sub-model. An existing empty folder adds hand gestures
        // and a one-byte buffer adds object detection, and each brings its own result array with
        // two entries.
        assertFalse(manager.addSubModelPath(folder.getRoot() + "/missing",
                Collections.singleton(DetectionFeature.QYAR_HUMAN_HAND_STATIC_GESTURE)));
        assertTrue(manager.addSubModelPath(folder.newFolder().getPath(),
                Collections.singleton(DetectionFeature.QYAR_HUMAN_HAND_STATIC_GESTURE)));
        assertTrue(manager.addSubModelBuffer(context, ByteBuffer.wrap(new byte[]{3}), DetectionFeature.QYAR_OBJECT_DETECTION));
        JSONObject all = detect(manager);
        assertEquals(2, all.getJSONArray("hands").length());
        assertEquals(2, all.getJSONArray("objects").length());
        assertTrue(manager.getFeature().contains(DetectionFeature.QYAR_OBJECT_DETECTION));
    }

    @Test
    public void registeredCallbacksReceiveEachResult() throws Exception {
        DetectionManager manager = open(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        List<String> results = new ArrayList<>();
        // Registering the same callback twice still delivers each result once, so the list grows
        // by one per detection.
        IDetectionCallBack callBack = results::add;
        manager.registerCallback(callBack);
        manager.registerCallback(callBack);

        assertTrue(manager.Detect(frame, param));
        assertEquals(1, results.size());
        assertEquals(2, new JSONObject(results.get(0)).getJSONArray("faces").length());
        // The six-argument detect also reports through the registered callbacks.
        assertTrue(manager.detect(frame, false, false, 0, 0, true));
        assertEquals(2, results.size());

        // After unregistering, Detect still runs but no longer adds to the list.
        manager.unregisterCallback(callBack);
        manager.Detect(frame, param);
        assertEquals(2, results.size());
    }

    @Test
    public void detectSyncReturnsTheRegionsOfAnNv21Frame() throws Exception {
        DetectionManager manager = open(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        // With formatType 0 for NV21, the second face has ID 2, the right rectangle's left and
        // bottom edges, and 106 landmark points.
        byte[] nv21 = Frames.nv21(Frames.twoShapes());
        JSONArray faces = new JSONObject(manager.detectSync(nv21, Frames.param(Frames.W, Frames.H, 0))).getJSONArray("faces");
        assertEquals(2, faces.length());
        JSONObject right = faces.getJSONObject(1);
        assertEquals(2, right.getInt("ID"));
        assertEquals(Frames.RIGHT.left, right.getJSONObject("rect").getInt("l"));
        assertEquals(Frames.RIGHT.bottom, right.getJSONObject("rect_detect").getInt("b"));
        assertEquals(106, right.getJSONArray("pos").length());
        // A frame cut to 100 bytes, far below the 28800 that a 160 x 120 NV21 frame needs, yields
        // {}.
        assertEquals("{}", manager.detectSync(Arrays.copyOf(nv21, 100), Frames.param(Frames.W, Frames.H, 0)));
    }

    @Test
    public void detectImageGivesFaceBeans() throws Exception {
        DetectionManager manager = open(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        Bitmap bitmap = Frames.twoShapes();
        // The first face's top is LEFT.top, 30, and the second face has all 106 landmarks; a
        // manager that was never opened returns an empty result.
        HumanDetectResult result = manager.detectImage(bitmap, 3, false, false);
        assertEquals(2, result.faces.size());
        assertEquals(Frames.LEFT.top, (int) result.faces.get(0).rect.top);
        assertNotNull(result.faces.get(1).landmark[105]);
        assertTrue(new DetectionManager().detectImage(bitmap, 1, false, false).isEmpty());
    }

    @Test
    public void everyFifteenthResultReportsTheDetectionTime() throws Exception {
        DetectionManager manager = open(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        FeatureTimeCollector collector = FeatureTimeCollector.getInstance();
        // Reading the reports empties them, as the later isEmpty check relies on, so this call
        // clears whatever earlier tests left.
        collector.getReports();
        // The first detection reports at once with an average time of at least 1; detections 2 to
        // 15 add nothing, and the 16th reports again.
        detect(manager);
        List<FeatureReport> first = collector.getReports();
        assertEquals(1, first.size());
        assertEquals(DetectionFeature.QYAR_HUMAN_FACE_BASE, first.get(0).feature);
        assertTrue(first.get(0).avgTime >= 1);
        for (int i = 2; i <= 15; i++) {
            detect(manager);
        }
        assertTrue(collector.getReports().isEmpty());
        detect(manager);
        assertEquals(1, collector.getReports().size());
    }
}
