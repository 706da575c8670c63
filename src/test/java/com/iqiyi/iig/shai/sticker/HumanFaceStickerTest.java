/*
 * Places stickers on the faces that HumanFaceSticker finds in a bitmap, and checks how sticker
 * JSON is parsed. The first test readies DetectionManager for face detection and detects two faces
 * in the two-shape image. It then feeds them, with a JSON of two parts, hat and glasses, to
 * analyseStickerPosition, which returns a list per face index ordered by zPosition. The second
 * test checks StickerJsonBean defaults, a key that is absent, and key listing.
 */
package com.iqiyi.iig.shai.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iqiyi.iig.shai.Frames;
import com.iqiyi.iig.shai.detect.DetectionFeature;
import com.iqiyi.iig.shai.detect.DetectionManager;
import com.iqiyi.iig.shai.detect.bean.Face106Bean;
import com.iqiyi.iig.shai.sticker.bean.StickerJsonBean;
import com.iqiyi.iig.shai.sticker.bean.StickerPositionBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HumanFaceStickerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * hat lies above glasses by zPosition and rotates about landmark 74, with an x offset of 10
     * from it. glasses rotate about landmark 77 and have no position.
     */
    private static final String STICKERS = "{\"parts\":{"
            + "\"hat\":{\"zPosition\":2,\"rotateCenter\":[{\"index\":74}],\"position\":{\"positionX\":[{\"index\":74,\"x\":10,\"y\":0}]}},"
            + "\"glasses\":{\"zPosition\":1,\"rotateCenter\":[{\"index\":77}]}}}";

    @Test
    public void stickersArePlacedOnEachFaceOfABitmap() throws Exception {
        DetectionManager manager = DetectionManager.getInstance();
        manager.initLibrary(null);
        manager.Open(RuntimeEnvironment.getApplication());
        manager.setModelDir(folder.getRoot().getPath());
        // The manager is readied in this order before faces are looked for.
        manager.addDetectFeatures(DetectionFeature.QYAR_HUMAN_FACE_BASE);

        List<Face106Bean> faces = HumanFaceSticker.getInstance().detectImageFace(Frames.twoShapes());
        assertEquals(2, faces.size());
        File json = folder.newFile("stickers.json");
        Files.write(json.toPath(), STICKERS.getBytes(StandardCharsets.UTF_8));

        Map<String, List<StickerPositionBean>> placed = HumanFaceSticker.getInstance()
                .analyseStickerPosition(faces, Frames.W, Frames.H, json.getPath(), null);
        // Keys are face indexes as strings, "0" and "1".
        assertEquals(2, placed.size());
        List<StickerPositionBean> left = placed.get("0");
        // The lower zPosition comes first, so glasses precede hat.
        assertEquals("glasses", left.get(0).stickerKeys);
        assertEquals("hat", left.get(1).stickerKeys);
        // Landmarks 74 and 77 of the 40 px wide left shape lie 12 px apart.
        assertEquals(12 / 207f, left.get(1).scale, 1e-6);
        assertEquals(faces.get(0).landmark[74], left.get(1).roateCenter);
        // The offset 10 is scaled and negated. 12/207 is about 0.058, so -10 times it is about
        // -0.58, which the cast turns into 0.
        assertEquals((int) (-10 * left.get(1).scale), left.get(1).position.x);
        assertEquals(faces.get(1).landmark[77], placed.get("1").get(0).roateCenter);

        // Passing keys limits placement to those parts, so with only hat, face 1 gets a single
        // sticker.
        assertEquals(1, HumanFaceSticker.getInstance().analyseStickerPositionByContent(faces, Frames.W, Frames.H, STICKERS,
                new String[]{"hat"}).get("1").size());
        // A missing JSON file yields an empty map, and a null bitmap gives an empty face list.
        assertTrue(HumanFaceSticker.getInstance().analyseStickerPosition(faces, Frames.W, Frames.H,
                folder.getRoot() + "/missing.json", null).isEmpty());
        assertTrue(HumanFaceSticker.getInstance().detectImageFace(null).isEmpty());
    }

    @Test
    public void stickerJsonDefaultsAndKeys() {
        // With a null key the string is read as one part, and unset fields take defaults:
        // positionType and positionRelationType 1, frameCount 0, and empty lists rather than null.
        StickerJsonBean bean = StickerJsonBean.getBeanFromJson("{\"zPosition\":3}", null);
        assertEquals(3, bean.zPosition);
        assertEquals(1, bean.positionType);
        assertEquals(1, bean.positionRelationType);
        assertEquals(0, bean.frameCount);
        assertTrue(bean.rotateCenter.isEmpty());
        assertTrue(bean.scale.scaleX.pointA.isEmpty());
        // A key that is not among the parts gives a bean whose fields stay unset, as 0 and null.
        StickerJsonBean missing = StickerJsonBean.getBeanFromJson(STICKERS, "nothing");
        assertEquals(0, missing.positionType);
        assertNull(missing.rotateCenter);
        // Keys are the names under parts, two here, and a JSON without parts gives none.
        assertEquals(2, StickerJsonBean.getKeysFromJson(STICKERS).length);
        assertEquals(0, StickerJsonBean.getKeysFromJson("{}").length);
    }
}
