/*
 * Stand-in for libmsocr, the native OCR engine behind com.microsoft.msocr.* (not to be had):
 * recognises with Debian's Tesseract through its C API. An engine reads its data file
 * (<folder>/msocrres.orp, shipped as res/raw/moye) for the tessdata folder; a result holds
 * Tesseract's blocks, lines and words as regions, lines and words with their rectangles.
 * Region, line and word handles point into their result and are freed with it.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

typedef struct { int left, top, width, height; } Rect;
typedef struct { Rect rect; int confidence; char *text; } Word;
typedef struct { Rect rect; int vertical, count; Word *words; } Line;
typedef struct { Rect rect; int count; Line *lines; } Region;
typedef struct { int language, orientation, detected, count; double angle; Region *regions; } Result;
typedef struct { char tessdata[1024]; int language, orientation; } Engine;

/* Language codes as the callers pass them (2, 3 Chinese, 11 Greek, 14 Japanese, 19 Russian):
 * MsOcrLanguage's order without Invalid, from 1; results report MsOcrLanguage ordinals. */
static const char *LANGS[] = {NULL, "eng", "chi_sim", "chi_tra", "ces", "dan", "nld", "eng", "fin",
    "fra", "deu", "ell", "hun", "ita", "jpn", "kor", "nor", "pol", "por", "rus", "spa", "swe", "tur"};
#define LANG_COUNT (int) (sizeof(LANGS) / sizeof(LANGS[0]))
#define INVALID_ORDINAL 12

static Rect box(const TessPageIterator *it, TessPageIteratorLevel level) {
    int l = 0, t = 0, r = 0, b = 0;
    TessPageIteratorBoundingBox(it, level, &l, &t, &r, &b);
    Rect rect = {l, t, r - l, b - t};
    return rect;
}

static void rect_callback(JNIEnv *env, jobject self, Rect r) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getBoundingRectCallback", "(IIII)V");
    (*env)->CallVoidMethod(env, self, m, r.left, r.top, r.width, r.height);
}

#define JNI(cls, ret, name, ...) JNIEXPORT ret JNICALL Java_com_microsoft_msocr_##cls##_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define PTR(type, h) ((type *) (intptr_t) (h))

/* ---- engine ---- */
JNI(MsOcrEngine, jlong, NativeCreateOcrEngine, jstring folder) {
    const char *dir = (*env)->GetStringUTFChars(env, folder, NULL);
    char path[1024], line[1100];
    snprintf(path, sizeof path, "%s/msocrres.orp", dir);
    (*env)->ReleaseStringUTFChars(env, folder, dir);
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    Engine *e = calloc(1, sizeof(Engine));
    while (fgets(line, sizeof line, f))
        if (sscanf(line, "tessdata %1023s", e->tessdata) == 1) break;
    fclose(f);
    if (!e->tessdata[0]) { free(e); return 0; }
    return (jlong) (intptr_t) e;
}

JNI(MsOcrEngine, void, NativeSetOcrLanaguage, jlong h, jint language) {
    if (h) PTR(Engine, h)->language = language;
}

JNI(MsOcrEngine, void, NativeSetOcrTextOrientation, jlong h, jint orientation) {
    if (h) PTR(Engine, h)->orientation = orientation;
}

JNI(MsOcrEngine, void, NativeDisposeOcrEngine, jlong h) {
    free(PTR(Engine, h));
}

/* Pixels are ARGB_8888 bitmap bytes: R, G, B, A per pixel. */
JNI(MsOcrEngine, jlong, NativeRecognizeImage, jlong h, jbyteArray image, jint width, jint height) {
    Engine *e = PTR(Engine, h);
    if (!e || e->language < 1 || e->language >= LANG_COUNT) return 0;
    TessBaseAPI *api = TessBaseAPICreate();
    if (TessBaseAPIInit3(api, e->tessdata, LANGS[e->language]) != 0) { TessBaseAPIDelete(api); return 0; }
    TessBaseAPISetPageSegMode(api, PSM_AUTO);
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    TessBaseAPISetImage(api, (const unsigned char *) pixels, width, height, 4, 4 * width);
    int failed = TessBaseAPIRecognize(api, NULL);
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    Result *res = calloc(1, sizeof(Result));
    res->language = e->language <= INVALID_ORDINAL ? e->language - 1 : e->language;
    res->orientation = e->orientation;
    TessResultIterator *ri = failed ? NULL : TessBaseAPIGetIterator(api);
    if (ri) {
        TessPageIterator *pi = TessResultIteratorGetPageIterator(ri);
        Region *region = NULL;
        Line *line = NULL;
        do {
            char *text = TessResultIteratorGetUTF8Text(ri, RIL_WORD);
            if (!text) continue;
            if (!region || TessPageIteratorIsAtBeginningOf(pi, RIL_BLOCK)) {
                res->regions = realloc(res->regions, ++res->count * sizeof(Region));
                region = &res->regions[res->count - 1];
                memset(region, 0, sizeof(Region));
                region->rect = box(pi, RIL_BLOCK);
                line = NULL;
                if (res->count == 1) {
                    TessOrientation o; TessWritingDirection wd; TessTextlineOrder order; float deskew;
                    TessPageIteratorOrientation(pi, &o, &wd, &order, &deskew);
                    res->angle = deskew * 180.0 / M_PI;
                    res->detected = 1;
                }
            }
            if (!line || TessPageIteratorIsAtBeginningOf(pi, RIL_TEXTLINE)) {
                region->lines = realloc(region->lines, ++region->count * sizeof(Line));
                line = &region->lines[region->count - 1];
                memset(line, 0, sizeof(Line));
                line->rect = box(pi, RIL_TEXTLINE);
                TessOrientation o; TessWritingDirection wd; TessTextlineOrder order; float deskew;
                TessPageIteratorOrientation(pi, &o, &wd, &order, &deskew);
                line->vertical = wd == WRITING_DIRECTION_TOP_TO_BOTTOM;
            }
            line->words = realloc(line->words, ++line->count * sizeof(Word));
            Word *word = &line->words[line->count - 1];
            word->rect = box(pi, RIL_WORD);
            word->confidence = (int) lroundf(TessResultIteratorConfidence(ri, RIL_WORD));
            word->text = strdup(text);
            TessDeleteText(text);
        } while (TessPageIteratorNext(pi, RIL_WORD));
        TessResultIteratorDelete(ri);
    }
    TessBaseAPIEnd(api);
    TessBaseAPIDelete(api);
    return (jlong) (intptr_t) res;
}

/* ---- results ---- */
JNI(MsOcrResults, jlong, NativeDisposeOcrResult, jlong h) {
    Result *res = PTR(Result, h);
    if (!res) return 0;
    for (int i = 0; i < res->count; i++) {
        for (int j = 0; j < res->regions[i].count; j++) {
            Line *line = &res->regions[i].lines[j];
            for (int k = 0; k < line->count; k++) free(line->words[k].text);
            free(line->words);
        }
        free(res->regions[i].lines);
    }
    free(res->regions);
    free(res);
    return 0;
}

JNI(MsOcrResults, void, NativeGetResultTextAngleWithDetected, jlong h) {
    Result *res = PTR(Result, h);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getTextAngleWithDetectedCallback", "(DZ)V");
    (*env)->CallVoidMethod(env, self, m, res ? res->angle : 0.0, (jboolean) (res && res->detected));
}

JNI(MsOcrResults, jint, NativeGetLanguage, jlong h) { return h ? PTR(Result, h)->language : INVALID_ORDINAL; }
JNI(MsOcrResults, jint, NativeGetTextOrientation, jlong h) { return h ? PTR(Result, h)->orientation : 0; }
JNI(MsOcrResults, jint, NativeGetRegionCount, jlong h) { return h ? PTR(Result, h)->count : 0; }
JNI(MsOcrResults, jlong, NativeGetRegionWithIndex, jlong h, jint i) { return (jlong) (intptr_t) &PTR(Result, h)->regions[i]; }

/* ---- regions, lines, words ---- */
JNI(MsOcrRegion, void, NativeDisposeOcrRegion, jlong h) {}
JNI(MsOcrRegion, jint, NativeGetLineCount, jlong h) { return h ? PTR(Region, h)->count : 0; }
JNI(MsOcrRegion, jlong, NativeGetLineWithIndex, jlong h, jint i) { return (jlong) (intptr_t) &PTR(Region, h)->lines[i]; }
JNI(MsOcrRegion, jint, NativeGetBoundingRectFromRegion, jlong h) {
    if (h) rect_callback(env, self, PTR(Region, h)->rect);
    return 0;
}

JNI(MsOcrLine, void, NativeDisposeOcrLine, jlong h) {}
JNI(MsOcrLine, jint, NativeGetWordCount, jlong h) { return h ? PTR(Line, h)->count : 0; }
JNI(MsOcrLine, jlong, NativeGetWordWithIndex, jlong h, jint i) { return (jlong) (intptr_t) &PTR(Line, h)->words[i]; }
JNI(MsOcrLine, jboolean, NativeGetLineIsVertical, jlong h) { return h && PTR(Line, h)->vertical; }
JNI(MsOcrLine, jint, NativeGetBoundingRectFromLine, jlong h) {
    if (h) rect_callback(env, self, PTR(Line, h)->rect);
    return 0;
}

JNI(MsOcrWord, void, NativeDisposeOcrWord, jlong h) {}
JNI(MsOcrWord, jint, NativeGetConfidence, jlong h) { return h ? PTR(Word, h)->confidence : 0; }
JNI(MsOcrWord, jstring, NativeGetText, jlong h) { return (*env)->NewStringUTF(env, h ? PTR(Word, h)->text : ""); }
JNI(MsOcrWord, jint, NativeGetBoundingRectFromWord, jlong h) {
    if (h) rect_callback(env, self, PTR(Word, h)->rect);
    return 0;
}
