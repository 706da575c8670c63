/*
 * Stand-in of the maker's native detection engine libqyar_human_analysis.so (face, hand and body
 * models), which can't be had. It implements the JNI methods of
 * com.iqiyi.iig.shai.detect.DetectionModule so that the SDK runs: it keeps the engine's settings,
 * and its "detections" are the bright or dark regions of each frame it is given (pixels whose
 * brightness differs by more than 64 from the mean of the frame's border), reported as faces,
 * hands, objects and scans for the active feature mask. It has no licence to check against, so
 * dt_init_licence always refuses.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FACE_BITS ((1 << 0) | (1 << 1) | (1 << 2) | (1 << 3) | (1 << 13) | (1 << 17))
#define HAND_BIT (1 << 4)
#define OBJECT_BIT (1 << 15)
#define SCAN_BITS ((1 << 14) | (1 << 25))
#define LANDMARKS 106

typedef struct {
    int features;
    int enabled;
    int face_scale;
    int track_num;
    int mode;
    int log_level;
    double last_ms;
    char *result;
} Engine;

typedef struct {
    int l, t, r, b;
    long count;
} Region;

typedef struct {
    char *data;
    size_t len, cap;
} Buf;

static void buf_printf(Buf *buf, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    int n = vsnprintf(NULL, 0, fmt, args);
    va_end(args);
    if (buf->len + n + 1 > buf->cap) {
        buf->cap = (buf->len + n + 1) * 2;
        buf->data = realloc(buf->data, buf->cap);
    }
    va_start(args, fmt);
    vsnprintf(buf->data + buf->len, n + 1, fmt, args);
    va_end(args);
    buf->len += n;
}

static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "_nativeObject", "J");
}

static Engine *engine_of(JNIEnv *env, jobject self) {
    return (Engine *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

/* Finds "key": in a flat JSON object and returns the text after the colon, or NULL. */
static const char *json_value(const char *json, const char *key) {
    char pattern[128];
    snprintf(pattern, sizeof(pattern), "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (p == NULL) {
        return NULL;
    }
    p += strlen(pattern);
    while (*p == ' ' || *p == ':') {
        p++;
    }
    return p;
}

static long json_long(const char *json, const char *key, long def) {
    const char *p = json_value(json, key);
    if (p == NULL) {
        return def;
    }
    char *end;
    double v = strtod(p, &end);
    return end == p ? def : (long) v;
}

/* Copies a JSON string value, undoing the escapes that org.json writes (\/ among them). */
static int json_string(const char *json, const char *key, char *out, size_t size) {
    const char *p = json_value(json, key);
    if (p == NULL || *p != '"') {
        return 0;
    }
    size_t n = 0;
    for (p++; *p && *p != '"' && n + 1 < size; p++) {
        if (*p == '\\' && p[1]) {
            p++;
        }
        out[n++] = *p;
    }
    out[n] = 0;
    return 1;
}

static int is_directory(const char *path) {
    struct stat st;
    return path != NULL && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static jstring reply(JNIEnv *env, int ok, const char *message) {
    char text[256];
    if (ok) {
        snprintf(text, sizeof(text), "{\"ret\":0}");
    } else {
        snprintf(text, sizeof(text), "{\"ret\":-1,\"msg\":\"%s\"}", message);
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jboolean JNICALL
Java_com_iqiyi_iig_shai_detect_DetectionModule_nativeOpen(JNIEnv *env, jobject self, jobject context) {
    Engine *engine = calloc(1, sizeof(Engine));
    engine->enabled = 1;
    engine->face_scale = 4;
    engine->track_num = 3;
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) engine);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_iqiyi_iig_shai_detect_DetectionModule_nativeClose(JNIEnv *env, jobject self) {
    Engine *engine = engine_of(env, self);
    if (engine == NULL) {
        return JNI_FALSE;
    }
    free(engine->result);
    free(engine);
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
    return JNI_TRUE;
}

/* The feature codes that DetectionHelper.featureForCode knows. */
static const int QOS_CODES[] = {0x1, 0x2, 0x4, 0x8, 0x10, 0x100, 0x200, 0x1000, 0x2000, 0x4000, 0x8000,
                                0x10000, 0x1000000, 0x2000000, 0x4000000};

JNIEXPORT jstring JNICALL
Java_com_iqiyi_iig_shai_detect_DetectionModule_nativeCommand(JNIEnv *env, jobject self, jstring jkey, jstring jvalue) {
    Engine *engine = engine_of(env, self);
    if (engine == NULL || jkey == NULL) {
        return reply(env, 0, "engine not open");
    }
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    const char *json = jvalue == NULL ? "{}" : (*env)->GetStringUTFChars(env, jvalue, NULL);
    char path[4096];
    jstring answer;
    if (strcmp(key, "dt_load_detection") == 0) {
        answer = reply(env, 1, NULL);
    } else if (strcmp(key, "dt_set_detectconfig") == 0) {
        long scale = json_long(json, "face_scale", 0), num = json_long(json, "track_faceNum", 0);
        if (scale > 0) engine->face_scale = (int) scale;
        if (num > 0) engine->track_num = (int) num;
        answer = reply(env, 1, NULL);
    } else if (strcmp(key, "dt_set_detectmode") == 0) {
        engine->mode = (int) json_long(json, "mode", engine->mode);
        answer = reply(env, 1, NULL);
    } else if (strcmp(key, "dt_init_features") == 0) {
        if (!json_string(json, "model_dir", path, sizeof(path)) || !is_directory(path)) {
            answer = reply(env, 0, "model_dir is not a directory");
        } else {
            engine->features = (int) json_long(json, "features", 0);
            answer = reply(env, 1, NULL);
        }
    } else if (strcmp(key, "dt_enable_detection") == 0) {
        engine->enabled = json_long(json, "enable", 1) != 0;
        answer = reply(env, 1, NULL);
    } else if (strcmp(key, "dt_set_loglevel") == 0) {
        engine->log_level = (int) json_long(json, "loglevel", engine->log_level);
        answer = reply(env, 1, NULL);
    } else if (strcmp(key, "dt_clear_cache") == 0) {
        free(engine->result);
        engine->result = NULL;
        answer = reply(env, 1, NULL);
    } else if (strcmp(key, "dt_set_bodyaction_config") == 0) {
        int ok = json_string(json, "path", path, sizeof(path)) && access(path, R_OK) == 0;
        answer = reply(env, ok, "config file is not readable");
    } else if (strcmp(key, "dt_getqos") == 0) {
        Buf buf = {0};
        buf_printf(&buf, "[");
        for (size_t i = 0; i < sizeof(QOS_CODES) / sizeof(QOS_CODES[0]); i++) {
            if (engine->features & QOS_CODES[i]) {
                buf_printf(&buf, "%s{\"key\":%d,\"value\":%d}", buf.len > 1 ? "," : "", QOS_CODES[i],
                           (int) ceil(engine->last_ms));
            }
        }
        buf_printf(&buf, "]");
        answer = (*env)->NewStringUTF(env, buf.data);
        free(buf.data);
    } else if (strcmp(key, "dt_init_licence") == 0) {
        answer = reply(env, 0, "licence refused: the stand-in has no licence to check against");
    } else {
        answer = reply(env, 0, "unknown command");
    }
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    if (jvalue != NULL) {
        (*env)->ReleaseStringUTFChars(env, jvalue, json);
    }
    return answer;
}

static jboolean add_features(JNIEnv *env, jobject self, jobject buffer, int code) {
    Engine *engine = engine_of(env, self);
    if (engine == NULL || buffer == NULL) {
        return JNI_FALSE;
    }
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jint remaining = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "remaining", "()I"));
    if (remaining <= 0) {
        return JNI_FALSE;
    }
    engine->features |= code;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_iqiyi_iig_shai_detect_DetectionModule_qyCreateModelWithBuffer(JNIEnv *env, jobject self, jobject buffer, jstring jjson) {
    if (jjson == NULL) {
        return JNI_FALSE;
    }
    const char *json = (*env)->GetStringUTFChars(env, jjson, NULL);
    int total = (int) json_long(json, "featuresTotal", 0);
    (*env)->ReleaseStringUTFChars(env, jjson, json);
    return add_features(env, self, buffer, total);
}

JNIEXPORT jboolean JNICALL
Java_com_iqiyi_iig_shai_detect_DetectionModule_nativeAddSubModelBuffer(JNIEnv *env, jobject self, jobject buffer, jint code) {
    return add_features(env, self, buffer, code);
}

JNIEXPORT jboolean JNICALL
Java_com_iqiyi_iig_shai_detect_DetectionModule_nativeAddSubModelPath(JNIEnv *env, jobject self, jstring jpath, jint code) {
    Engine *engine = engine_of(env, self);
    if (engine == NULL || jpath == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int ok = is_directory(path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (ok) {
        engine->features |= code;
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

static size_t nv21_size(int w, int h) {
    return (size_t) w * h + (size_t) ((w + 1) / 2) * ((h + 1) / 2) * 2;
}

/* BT.601 (full range) of one NV21 pixel, as an ARGB int. */
static jint nv21_argb(const unsigned char *nv21, int w, int h, int x, int y) {
    const unsigned char *vu = nv21 + (size_t) w * h + (size_t) (y / 2) * ((w + 1) / 2) * 2 + (x / 2) * 2;
    double Y = nv21[(size_t) y * w + x], V = vu[0] - 128.0, U = vu[1] - 128.0;
    int rgb[3] = {(int) lround(Y + 1.402 * V), (int) lround(Y - 0.344136 * U - 0.714136 * V),
                  (int) lround(Y + 1.772 * U)};
    for (int i = 0; i < 3; i++) {
        rgb[i] = rgb[i] < 0 ? 0 : rgb[i] > 255 ? 255 : rgb[i];
    }
    return (jint) (0xFF000000u | (unsigned) rgb[0] << 16 | (unsigned) rgb[1] << 8 | (unsigned) rgb[2]);
}

static jintArray argb_of(JNIEnv *env, jbyteArray data, int W, int H, int x0, int y0, int w, int h) {
    if (data == NULL || (size_t) (*env)->GetArrayLength(env, data) < nv21_size(W, H)) {
        return NULL;
    }
    jbyte *nv21 = (*env)->GetByteArrayElements(env, data, NULL);
    jint *pixels = malloc(sizeof(jint) * (size_t) w * h);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            pixels[(size_t) y * w + x] = nv21_argb((unsigned char *) nv21, W, H, x0 + x, y0 + y);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, nv21, JNI_ABORT);
    jintArray out = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, out, 0, w * h, pixels);
    free(pixels);
    return out;
}

JNIEXPORT jintArray JNICALL
Java_com_iqiyi_iig_shai_detect_DetectionModule_nativeNv21ToRgba(JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h) {
    if (w <= 0 || h <= 0) {
        return NULL;
    }
    return argb_of(env, data, w, h, 0, 0, w, h);
}

JNIEXPORT jintArray JNICALL
Java_com_iqiyi_iig_shai_detect_DetectionModule_nativeGetClipImage(JNIEnv *env, jclass cls, jbyteArray data, jobject param) {
    if (param == NULL) {
        return NULL;
    }
    jclass paramClass = (*env)->GetObjectClass(env, param);
    jobject detection = (*env)->GetObjectField(env, param, (*env)->GetFieldID(env, paramClass, "detectionParam",
                                                                                 "Lcom/iqiyi/iig/shai/detect/bean/DetectionParam;"));
    jobject rect = (*env)->GetObjectField(env, param, (*env)->GetFieldID(env, paramClass, "clipRectF", "Landroid/graphics/RectF;"));
    if (detection == NULL || rect == NULL) {
        return NULL;
    }
    jclass detectionClass = (*env)->GetObjectClass(env, detection);
    jclass rectClass = (*env)->GetObjectClass(env, rect);
    int W = (*env)->GetIntField(env, detection, (*env)->GetFieldID(env, detectionClass, "width", "I"));
    int H = (*env)->GetIntField(env, detection, (*env)->GetFieldID(env, detectionClass, "height", "I"));
    float left = (*env)->GetFloatField(env, rect, (*env)->GetFieldID(env, rectClass, "left", "F"));
    float top = (*env)->GetFloatField(env, rect, (*env)->GetFieldID(env, rectClass, "top", "F"));
    float right = (*env)->GetFloatField(env, rect, (*env)->GetFieldID(env, rectClass, "right", "F"));
    float bottom = (*env)->GetFloatField(env, rect, (*env)->GetFieldID(env, rectClass, "bottom", "F"));
    /* Sized exactly as FaceTrackHelper sizes its bitmap. */
    int w = (int) (right - left), h = (int) (bottom - top), x0 = (int) left, y0 = (int) top;
    if (w <= 0 || h <= 0 || x0 < 0 || y0 < 0 || x0 + w > W || y0 + h > H) {
        return NULL;
    }
    return argb_of(env, data, W, H, x0, y0, w, h);
}

static int compare_size(const void *a, const void *b) {
    long ca = ((const Region *) a)->count, cb = ((const Region *) b)->count;
    return ca < cb ? 1 : ca > cb ? -1 : 0;
}

static int compare_position(const void *a, const void *b) {
    const Region *ra = a, *rb = b;
    return ra->l != rb->l ? ra->l - rb->l : ra->t - rb->t;
}

static void put_rect(Buf *buf, const char *name, const Region *region) {
    buf_printf(buf, "\"%s\":{\"l\":%d,\"t\":%d,\"r\":%d,\"b\":%d}", name, region->l, region->t, region->r, region->b);
}

/* Faces, hands, objects and scans of the regions, for the active mask. */
static char *build_result(const Engine *engine, const Region *regions, int n, int found, double share) {
    Buf buf = {0};
    buf_printf(&buf, "{");
    if (engine->enabled && (engine->features & FACE_BITS)) {
        buf_printf(&buf, "\"faces\":[");
        for (int i = 0; i < n; i++) {
            const Region *r = &regions[i];
            double bw = r->r - r->l, bh = r->b - r->t;
            buf_printf(&buf, "%s{\"ID\":%d,", i ? "," : "", i + 1);
            put_rect(&buf, "rect", r);
            buf_printf(&buf, ",");
            put_rect(&buf, "rect_detect", r);
            /* Landmarks lie on a 10 x 11 grid over the box, so 74 and 77 are 3/10 of its width apart. */
            buf_printf(&buf, ",\"score\":%.4f,\"eye_dist\":%.2f,\"yaw\":0,\"pitch\":0,\"roll\":0,\"pos\":[",
                       r->count / (bw * bh), bw * 0.3);
            for (int j = 0; j < LANDMARKS; j++) {
                buf_printf(&buf, "%s[%d,%d]", j ? "," : "", (int) (r->l + (j % 10 + 0.5) * bw / 10),
                           (int) (r->t + (j / 10 + 0.5) * bh / 11));
            }
            buf_printf(&buf, "],\"vis\":[");
            for (int j = 0; j < LANDMARKS; j++) {
                buf_printf(&buf, "%s1", j ? "," : "");
            }
            buf_printf(&buf, "]}");
        }
        buf_printf(&buf, "]");
    }
    const char *lists[2] = {"hands", "objects"};
    const int bits[2] = {HAND_BIT, OBJECT_BIT};
    for (int k = 0; k < 2; k++) {
        if (engine->enabled && (engine->features & bits[k])) {
            buf_printf(&buf, "%s\"%s\":[", buf.len > 1 ? "," : "", lists[k]);
            for (int i = 0; i < n; i++) {
                const Region *r = &regions[i];
                buf_printf(&buf, "%s{\"ID\":%d,\"score\":%.4f,", i ? "," : "", i + 1,
                           r->count / ((double) (r->r - r->l) * (r->b - r->t)));
                put_rect(&buf, "rect", r);
                buf_printf(&buf, ",\"classId\":0}");
            }
            buf_printf(&buf, "]");
        }
    }
    if (engine->enabled && (engine->features & SCAN_BITS)) {
        buf_printf(&buf, "%s\"scans\":[{\"score\":%.4f,\"classId\":%d}]", buf.len > 1 ? "," : "", share, found);
    }
    buf_printf(&buf, "}");
    return buf.data;
}

JNIEXPORT jboolean JNICALL
Java_com_iqiyi_iig_shai_detect_DetectionModule_nativeDetect(JNIEnv *env, jobject self, jbyteArray data, jstring jjson) {
    Engine *engine = engine_of(env, self);
    if (engine == NULL || data == NULL || jjson == NULL) {
        return JNI_FALSE;
    }
    struct timespec start, end;
    clock_gettime(CLOCK_MONOTONIC, &start);
    const char *json = (*env)->GetStringUTFChars(env, jjson, NULL);
    long w = json_long(json, "w", 0), h = json_long(json, "h", 0), format = json_long(json, "formatType", 0);
    (*env)->ReleaseStringUTFChars(env, jjson, json);
    size_t need = format == 1 ? (size_t) w * h * 4 : nv21_size((int) w, (int) h);
    if (w < 0 || h < 0 || (size_t) (*env)->GetArrayLength(env, data) < need) {
        return JNI_FALSE;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *pixels = (const unsigned char *) bytes;
    size_t total = (size_t) w * h;
    unsigned char *luma = malloc(total + 1);
    for (size_t i = 0; i < total; i++) {
        const unsigned char *p = pixels + i * 4;
        luma[i] = format == 1 ? (unsigned char) ((p[0] * 299 + p[1] * 587 + p[2] * 114) / 1000) : pixels[i];
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

    double border = 0;
    long border_count = 0;
    for (long y = 0; y < h; y++) {
        for (long x = 0; x < w; x++) {
            if (y == 0 || y == h - 1 || x == 0 || x == w - 1) {
                border += luma[y * w + x];
                border_count++;
            }
        }
    }
    border = border_count ? border / border_count : 0;

    /* 4-connected foreground regions; label 1 marks foreground not yet visited, 2 visited. */
    unsigned char *label = calloc(total + 1, 1);
    long foreground = 0;
    for (size_t i = 0; i < total; i++) {
        if (fabs(luma[i] - border) > 64) {
            label[i] = 1;
            foreground++;
        }
    }
    long *stack = malloc(sizeof(long) * (total + 1));
    Region *regions = NULL;
    int found = 0, capacity = 0;
    double min_side = (double) (w < h ? w : h) / (engine->face_scale > 0 ? engine->face_scale : 1);
    for (size_t i = 0; i < total; i++) {
        if (label[i] != 1) {
            continue;
        }
        Region region = {(int) (i % w), (int) (i / w), (int) (i % w), (int) (i / w), 0};
        long top = 0;
        stack[top++] = (long) i;
        label[i] = 2;
        while (top > 0) {
            long p = stack[--top], x = p % w, y = p / w;
            region.count++;
            if (x < region.l) region.l = (int) x;
            if (x > region.r) region.r = (int) x;
            if (y < region.t) region.t = (int) y;
            if (y > region.b) region.b = (int) y;
            long next[4] = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && label[next[k]] == 1) {
                    label[next[k]] = 2;
                    stack[top++] = next[k];
                }
            }
        }
        region.r++;
        region.b++;
        if (region.r - region.l >= min_side && region.b - region.t >= min_side) {
            if (found == capacity) {
                capacity = capacity ? capacity * 2 : 8;
                regions = realloc(regions, sizeof(Region) * capacity);
            }
            regions[found++] = region;
        }
    }
    free(stack);
    free(label);
    free(luma);

    int n = found;
    if (found > 0) {
        qsort(regions, found, sizeof(Region), compare_size);
        if (n > engine->track_num) n = engine->track_num;
        qsort(regions, n, sizeof(Region), compare_position);
    }
    free(engine->result);
    engine->result = build_result(engine, regions, n, found, total ? (double) foreground / total : 0);
    free(regions);
    clock_gettime(CLOCK_MONOTONIC, &end);
    engine->last_ms = (end.tv_sec - start.tv_sec) * 1000.0 + (end.tv_nsec - start.tv_nsec) / 1e6;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_com_iqiyi_iig_shai_detect_DetectionModule_nativeGetDetectResult(JNIEnv *env, jobject self) {
    Engine *engine = engine_of(env, self);
    return (*env)->NewStringUTF(env, engine == NULL || engine->result == NULL ? "" : engine->result);
}
