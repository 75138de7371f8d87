/*
 * Stand-in for the native BarcodeXpress engine, which is outside code that cannot be had here.
 * It implements BarcodeReader._analyze over zbar: the DIB that Dib.fromBufferedImage writes
 * becomes a grey image, zbar scans it with the reader's settings, and each symbol it finds
 * becomes a Result.  The additional reading pass, the Code 39 start/stop patterns and Royal Mail
 * variable length decoding have no counterpart in zbar, so those settings are not read.
 */
#include <jni.h>
#include <stdlib.h>
#include <zbar.h>

#define STATUS_BAD_DIB     1
#define STATUS_NO_MEMORY   2
#define STATUS_SCAN_FAILED 3

#define PKG "com/wellaza/barcodexpress/"

/* The zbar symbologies, each with the BarcodeType it is enabled by and reported as. */
static const struct { zbar_symbol_type_t zbar; const char *type; } TYPES[] = {
    { ZBAR_EAN2, "ADD2" }, { ZBAR_EAN5, "ADD5" }, { ZBAR_EAN8, "EAN8" },
    { ZBAR_UPCE, "UPCE" }, { ZBAR_UPCA, "UPCA" }, { ZBAR_EAN13, "EAN13" },
    { ZBAR_DATABAR, "GS1DATABAR" }, { ZBAR_DATABAR_EXP, "GS1DATABAR" },
    { ZBAR_CODABAR, "CODABAR" }, { ZBAR_I25, "INTERLEAVED2OF5" }, { ZBAR_CODE39, "CODE39" },
    { ZBAR_CODE93, "CODE93" }, { ZBAR_CODE128, "CODE128" }, { ZBAR_PDF417, "PDF417" },
    { ZBAR_QRCODE, "QRCODE" },
};
#define NUM_TYPES (int) (sizeof(TYPES) / sizeof(TYPES[0]))

static void raise(JNIEnv *env, int status, const char *message)
{
    jclass cls = (*env)->FindClass(env, PKG "BarcodeException");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    (*env)->Throw(env, (*env)->NewObject(env, cls, init, status,
                                         (*env)->NewStringUTF(env, message)));
}

static jobject getSetting(JNIEnv *env, jobject reader, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, reader);
    return (*env)->CallObjectMethod(env, reader, (*env)->GetMethodID(env, cls, name, sig));
}

static jobject barcodeType(JNIEnv *env, jclass typeCls, const char *name)
{
    return (*env)->GetStaticObjectField(env, typeCls,
        (*env)->GetStaticFieldID(env, typeCls, name, "L" PKG "BarcodeType;"));
}

static int readInt(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static unsigned int le(const unsigned char *p, int n)
{
    unsigned int v = 0;
    while (n-- > 0)
        v = (v << 8) | p[n];
    return v;
}

static unsigned char grey(const unsigned char *bgr)
{
    return (unsigned char) ((bgr[2] * 299 + bgr[1] * 587 + bgr[0] * 114) / 1000);
}

/* Copies the part [x0, x1) x [y0, y1) of the DIB, top row first, into a grey image. */
static unsigned char *toGrey(const unsigned char *dib, int x0, int y0, int x1, int y1)
{
    int height = (int) le(dib + 8, 4), bpp = (int) le(dib + 14, 2);
    int colors = (int) le(dib + 32, 4);
    long stride = ((long) le(dib + 4, 4) * bpp + 31) / 32 * 4;
    unsigned char palette[256] = { 0 };
    unsigned char *out = malloc((size_t) (x1 - x0) * (y1 - y0)), *o = out;
    int i, x, y;

    for (i = 0; i < colors && i < 256; i++)
        palette[i] = grey(dib + 40 + 4 * i);
    for (y = y0; out && y < y1; y++) {
        const unsigned char *row = dib + 40 + 4L * colors + (height - 1 - y) * stride;
        for (x = x0; x < x1; x++) {
            switch (bpp) {
            case 1:  *o++ = palette[(row[x >> 3] >> (7 - (x & 7))) & 1]; break;
            case 8:  *o++ = palette[row[x]]; break;
            default: *o++ = grey(row + (long) x * (bpp / 8)); break;
            }
        }
    }
    return out;
}

static jobject newResult(JNIEnv *env, const zbar_symbol_t *symbol, jobject type, int dx, int dy)
{
    jclass cls = (*env)->FindClass(env, PKG "Result");
    jclass pointCls = (*env)->FindClass(env, "java/awt/Point");
    jclass rectCls = (*env)->FindClass(env, "java/awt/Rectangle");
    jclass stringCls = (*env)->FindClass(env, "java/lang/String");
    jmethodID newPoint = (*env)->GetMethodID(env, pointCls, "<init>", "(II)V");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    unsigned int length = zbar_symbol_get_data_length(symbol);
    jbyteArray data = (*env)->NewByteArray(env, (jsize) length);
    int n = (int) zbar_symbol_get_loc_size(symbol), orientation, i;
    int left = 0, top = 0, right = -1, bottom = -1;

    /* The bounding box of the points zbar located the symbol by. */
    for (i = 0; i < n; i++) {
        int x = zbar_symbol_get_loc_x(symbol, i), y = zbar_symbol_get_loc_y(symbol, i);
        if (i == 0 || x < left)   left = x;
        if (i == 0 || y < top)    top = y;
        if (i == 0 || x > right)  right = x;
        if (i == 0 || y > bottom) bottom = y;
    }
    left += dx; right += dx; top += dy; bottom += dy;
    (*env)->SetByteArrayRegion(env, data, 0, (jsize) length,
                               (const jbyte *) zbar_symbol_get_data(symbol));

    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "area", "Ljava/awt/Rectangle;"),
        (*env)->NewObject(env, rectCls, (*env)->GetMethodID(env, rectCls, "<init>", "(IIII)V"),
                          left, top, right - left + 1, bottom - top + 1));
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "point1", "Ljava/awt/Point;"),
        (*env)->NewObject(env, pointCls, newPoint, left, top));
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "point2", "Ljava/awt/Point;"),
        (*env)->NewObject(env, pointCls, newPoint, left, bottom));
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "point3", "Ljava/awt/Point;"),
        (*env)->NewObject(env, pointCls, newPoint, right, bottom));
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "point4", "Ljava/awt/Point;"),
        (*env)->NewObject(env, pointCls, newPoint, right, top));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "confidence", "I"),
                        zbar_symbol_get_quality(symbol));
    orientation = zbar_symbol_get_orientation(symbol);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "skew", "I"),
                        orientation > 0 ? orientation * 90 : 0);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "value", "Ljava/lang/String;"),
        (*env)->NewObject(env, stringCls,
                          (*env)->GetMethodID(env, stringCls, "<init>", "([BLjava/lang/String;)V"),
                          data, (*env)->NewStringUTF(env, "UTF-8")));
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "valueAsByte", "[B"), data);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "type", "L" PKG "BarcodeType;"),
                           type);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_wellaza_barcodexpress_BarcodeReader__1analyze(JNIEnv *env, jobject reader, jbyteArray dib)
{
    jclass typeCls = (*env)->FindClass(env, PKG "BarcodeType");
    jmethodID getMask = (*env)->GetStaticMethodID(env, typeCls, "getMask", "(L" PKG "BarcodeType;)J");
    jobjectArray types = getSetting(env, reader, "getBarcodeTypes", "()[L" PKG "BarcodeType;");
    jobject area = getSetting(env, reader, "getArea", "()Ljava/awt/Rectangle;");
    jobject orientation = getSetting(env, reader, "getOrientation", "()L" PKG "Orientation;");
    int distance = (*env)->CallIntMethod(env, reader,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, reader), "getScanDistance", "()I"));
    jsize length = (*env)->GetArrayLength(env, dib);
    jlong mask = 0;
    int i, way, width, height, bpp, colors, x0, y0, x1, y1, found;
    unsigned char *pixels;
    jbyte *bytes;
    zbar_image_scanner_t *scanner;
    zbar_image_t *image;
    const zbar_symbol_t *symbol;
    jobjectArray results;

    if (types == NULL || orientation == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"),
                         types == NULL ? "barcode types" : "orientation");
        return NULL;
    }
    /* HORIZONTALVERTICAL, HORIZONTAL, VERTICAL, HORIZONTALVERTICALDIAGONAL */
    way = (*env)->CallIntMethod(env, orientation,
        (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Enum"), "ordinal", "()I"));
    for (i = 0; i < (*env)->GetArrayLength(env, types); i++) {
        mask |= (*env)->CallStaticLongMethod(env, typeCls, getMask,
                                             (*env)->GetObjectArrayElement(env, types, i));
        if ((*env)->ExceptionCheck(env))
            return NULL;
    }

    bytes = (*env)->GetByteArrayElements(env, dib, NULL);
    if (length < 40) {
        (*env)->ReleaseByteArrayElements(env, dib, bytes, JNI_ABORT);
        raise(env, STATUS_BAD_DIB, "The DIB is shorter than its header");
        return NULL;
    }
    width = (int) le((unsigned char *) bytes + 4, 4);
    height = (int) le((unsigned char *) bytes + 8, 4);
    bpp = (int) le((unsigned char *) bytes + 14, 2);
    colors = (int) le((unsigned char *) bytes + 32, 4);
    if (width <= 0 || height <= 0 || colors < 0 || colors > 256
        || (bpp != 1 && bpp != 8 && bpp != 24 && bpp != 32)
        || length < 40 + 4L * colors + ((long) width * bpp + 31) / 32 * 4 * height) {
        (*env)->ReleaseByteArrayElements(env, dib, bytes, JNI_ABORT);
        raise(env, STATUS_BAD_DIB, "The DIB is not a 1, 8, 24 or 32 bpp image of its given size");
        return NULL;
    }

    /* An empty area is the whole image; any other is searched where it overlaps the image. */
    x0 = 0; y0 = 0; x1 = width; y1 = height;
    if (area != NULL) {
        int ax = readInt(env, area, "x"), ay = readInt(env, area, "y");
        int aw = readInt(env, area, "width"), ah = readInt(env, area, "height");
        if (aw > 0 && ah > 0) {
            if (ax > x0) x0 = ax;
            if (ay > y0) y0 = ay;
            if (ax + aw < x1) x1 = ax + aw;
            if (ay + ah < y1) y1 = ay + ah;
        }
    }
    if (x1 <= x0 || y1 <= y0) {
        (*env)->ReleaseByteArrayElements(env, dib, bytes, JNI_ABORT);
        return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, PKG "Result"), NULL);
    }
    pixels = toGrey((unsigned char *) bytes, x0, y0, x1, y1);
    (*env)->ReleaseByteArrayElements(env, dib, bytes, JNI_ABORT);
    if (pixels == NULL) {
        raise(env, STATUS_NO_MEMORY, "Out of memory for the image");
        return NULL;
    }

    scanner = zbar_image_scanner_create();
    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 0);
    for (i = 0; i < NUM_TYPES; i++) {
        jlong bit = (*env)->CallStaticLongMethod(env, typeCls, getMask,
                                                 barcodeType(env, typeCls, TYPES[i].type));
        if (mask & bit)
            zbar_image_scanner_set_config(scanner, TYPES[i].zbar, ZBAR_CFG_ENABLE, 1);
    }
    /* Y density spaces the rows scanned, X density the columns. */
    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_Y_DENSITY, way == 2 ? 0 : distance);
    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_X_DENSITY, way == 1 ? 0 : distance);

    image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, (unsigned) (x1 - x0), (unsigned) (y1 - y0));
    zbar_image_set_data(image, pixels, (unsigned long) (x1 - x0) * (y1 - y0), zbar_image_free_data);
    if (zbar_scan_image(scanner, image) < 0) {
        zbar_image_destroy(image);
        zbar_image_scanner_destroy(scanner);
        raise(env, STATUS_SCAN_FAILED, "zbar could not scan the image");
        return NULL;
    }

    found = 0;
    for (symbol = zbar_image_first_symbol(image); symbol; symbol = zbar_symbol_next(symbol))
        for (i = 0; i < NUM_TYPES; i++)
            if (TYPES[i].zbar == zbar_symbol_get_type(symbol))
                found++;
    results = (*env)->NewObjectArray(env, found, (*env)->FindClass(env, PKG "Result"), NULL);
    found = 0;
    for (symbol = zbar_image_first_symbol(image); symbol; symbol = zbar_symbol_next(symbol))
        for (i = 0; i < NUM_TYPES; i++)
            if (TYPES[i].zbar == zbar_symbol_get_type(symbol)) {
                (*env)->PushLocalFrame(env, 32);
                (*env)->SetObjectArrayElement(env, results, found++,
                    newResult(env, symbol, barcodeType(env, typeCls, TYPES[i].type), x0, y0));
                (*env)->PopLocalFrame(env, NULL);
            }
    zbar_image_destroy(image);
    zbar_image_scanner_destroy(scanner);
    return results;
}
