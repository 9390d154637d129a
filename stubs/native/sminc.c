/*
 * Stand-in for libsminc, the game's native engine (System.loadLibrary("sminc")).
 * Every JNI call that reaches it is logged as one line through android.util.Log.d
 * with tag "Engine" and message "Class.method(arg, arg, ...)". It has no game logic;
 * the only extra behaviour is that SpaceMinerIncActivity.startup calls
 * SpaceMinerIncActivity.hideSplash() afterwards, as the real engine does once loaded.
 *
 * Argument formats: jint %d, jlong %lld, jfloat/jdouble %g, jboolean true/false,
 * jstring its text or null, jbyteArray "<length>:<bytes as text>" or null,
 * other objects "object" or null. Text of a string or byte array is cut at TEXT_MAX
 * bytes (a byte array's text also ends at its first zero byte); a line is cut at
 * MSG_MAX and then ends in "...)". Bytes that are not (modified) UTF-8 become '?'.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define MSG_MAX 8192
#define TEXT_MAX 1000

typedef struct {
    char s[MSG_MAX];
    size_t n;      /* bytes used, excluding the terminating NUL */
    int args;      /* arguments appended so far */
    int cut;       /* set once something did not fit */
} Msg;

/* Appends formatted text, keeping 8 bytes free for the closing "...)". */
static void vput(Msg *m, const char *fmt, va_list ap)
{
    size_t room = MSG_MAX - 8 - m->n;
    int r = vsnprintf(m->s + m->n, room, fmt, ap);
    if (r < 0) return;
    if ((size_t)r >= room) { m->n += room - 1; m->cut = 1; }
    else m->n += (size_t)r;
}

static void __attribute__((format(printf, 2, 3))) put(Msg *m, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vput(m, fmt, ap);
    va_end(ap);
}

/* Appends one argument, preceded by ", " unless it is the first. */
static void __attribute__((format(printf, 2, 3))) arg(Msg *m, const char *fmt, ...)
{
    va_list ap;
    if (m->args++) put(m, ", ");
    va_start(ap, fmt);
    vput(m, fmt, ap);
    va_end(ap);
}

static void begin(Msg *m, const char *name)
{
    m->n = 0; m->args = 0; m->cut = 0; m->s[0] = 0;
    put(m, "%s(", name);
}

static void arg_bool(Msg *m, jboolean b) { arg(m, "%s", b ? "true" : "false"); }
static void arg_obj(Msg *m, jobject o) { arg(m, "%s", o ? "object" : "null"); }

static void arg_str(JNIEnv *env, Msg *m, jstring s)
{
    const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (!u) { arg(m, "null"); return; }
    arg(m, "%.*s", TEXT_MAX, u);
    (*env)->ReleaseStringUTFChars(env, s, u);
}

static void arg_bytes(JNIEnv *env, Msg *m, jbyteArray a)
{
    char t[TEXT_MAX];
    jsize len, k;
    if (!a) { arg(m, "null"); return; }
    len = (*env)->GetArrayLength(env, a);
    k = len < TEXT_MAX ? len : TEXT_MAX;
    (*env)->GetByteArrayRegion(env, a, 0, k, (jbyte *)t);
    arg(m, "%d:%.*s", (int)len, (int)k, t);
}

/* Replaces bytes that do not form 1-3 byte UTF-8 sequences, so NewStringUTF accepts the text. */
static void sanitize(char *s, size_t n)
{
    size_t i = 0, j, k;
    while (i < n) {
        unsigned char c = (unsigned char)s[i];
        k = c < 0x80 ? 1 : (c & 0xE0) == 0xC0 ? 2 : (c & 0xF0) == 0xE0 ? 3 : 0;
        for (j = 1; j < k && i + j < n && ((unsigned char)s[i + j] & 0xC0) == 0x80; j++)
            ;
        if (k == 0 || j < k) s[i++] = '?';
        else i += k;
    }
}

/* Closes the line and sends it to android.util.Log.d("Engine", line). */
static void finish(JNIEnv *env, Msg *m)
{
    jclass log;
    jmethodID d;
    jstring tag, msg;

    snprintf(m->s + m->n, MSG_MAX - m->n, "%s)", m->cut ? "..." : "");
    m->n += strlen(m->s + m->n);
    sanitize(m->s, m->n);
    if ((*env)->ExceptionCheck(env)) return;
    log = (*env)->FindClass(env, "android/util/Log");
    if (!log) return;
    d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (d) {
        tag = (*env)->NewStringUTF(env, "Engine");
        msg = tag ? (*env)->NewStringUTF(env, m->s) : NULL;
        if (msg) (*env)->CallStaticIntMethod(env, log, d, tag, msg);
        if (msg) (*env)->DeleteLocalRef(env, msg);
        if (tag) (*env)->DeleteLocalRef(env, tag);
    }
    (*env)->DeleteLocalRef(env, log);
}

/* Logs a call that has no arguments. */
static void log0(JNIEnv *env, const char *name)
{
    Msg m;
    begin(&m, name);
    finish(env, &m);
}

/* ---- com.evdatec.mercury.Mercury ---- */

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_startup(JNIEnv *env, jclass c, jobject activity, jstring versionName,
    jstring versionBuildId, jstring assetsPath, jstring filesPath, jstring cachePath,
    jstring apkPath, jstring externalFilesPath, jstring deviceId, jstring macAddress,
    jstring macAddressNoColon, jint displayWidth, jint displayHeight, jboolean extractFullAPK)
{
    Msg m;
    (void)c;
    begin(&m, "Mercury.startup");
    arg_obj(&m, activity);
    arg_str(env, &m, versionName);
    arg_str(env, &m, versionBuildId);
    arg_str(env, &m, assetsPath);
    arg_str(env, &m, filesPath);
    arg_str(env, &m, cachePath);
    arg_str(env, &m, apkPath);
    arg_str(env, &m, externalFilesPath);
    arg_str(env, &m, deviceId);
    arg_str(env, &m, macAddress);
    arg_str(env, &m, macAddressNoColon);
    arg(&m, "%d", (int)displayWidth);
    arg(&m, "%d", (int)displayHeight);
    arg_bool(&m, extractFullAPK);
    finish(env, &m);
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_shutdown(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "Mercury.shutdown");
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_appResumed(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "Mercury.appResumed");
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_appEnteredBackground(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "Mercury.appEnteredBackground");
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_appEnteringForeground(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "Mercury.appEnteringForeground");
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_appSuspended(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "Mercury.appSuspended");
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_systemRequestedAppExit(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "Mercury.systemRequestedAppExit");
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_systemRequestedOpenMenu(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "Mercury.systemRequestedOpenMenu");
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_initWindow(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "Mercury.initWindow");
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_initGLES20(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "Mercury.initGLES20");
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_update(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "Mercury.update");
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_setDisplaySize(JNIEnv *env, jclass c,
    jint surfaceWidth, jint surfaceHeight,
    jint displayWidth, jint displayHeight)
{
    Msg m;
    (void)c;
    begin(&m, "Mercury.setDisplaySize");
    arg(&m, "%d", (int)surfaceWidth);
    arg(&m, "%d", (int)surfaceHeight);
    arg(&m, "%d", (int)displayWidth);
    arg(&m, "%d", (int)displayHeight);
    finish(env, &m);
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_setAdvertiserInfo(JNIEnv *env, jclass c, jstring advertiserId,
    jboolean isTrackingEnabled)
{
    Msg m;
    (void)c;
    begin(&m, "Mercury.setAdvertiserInfo");
    arg_str(env, &m, advertiserId);
    arg_bool(&m, isTrackingEnabled);
    finish(env, &m);
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_Mercury_processTouchEvent(JNIEnv *env, jclass c,
    jint action, jfloat x, jfloat y, jint id)
{
    Msg m;
    (void)c;
    begin(&m, "Mercury.processTouchEvent");
    arg(&m, "%d", (int)action);
    arg(&m, "%g", (double)x);
    arg(&m, "%g", (double)y);
    arg(&m, "%d", (int)id);
    finish(env, &m);
}

/* ---- com.evdatec.sminc.SpaceMinerIncActivity ---- */

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_SpaceMinerIncActivity_handleADMRegistration(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "SpaceMinerIncActivity.handleADMRegistration");
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_SpaceMinerIncActivity_handleGCMRegistration(JNIEnv *env, jclass c)
{
    (void)c;
    log0(env, "SpaceMinerIncActivity.handleGCMRegistration");
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_SpaceMinerIncActivity_initBreakpad(JNIEnv *env, jclass c, jstring path)
{
    Msg m;
    (void)c;
    begin(&m, "SpaceMinerIncActivity.initBreakpad");
    arg_str(env, &m, path);
    finish(env, &m);
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_SpaceMinerIncActivity_startup(JNIEnv *env, jclass c)
{
    jmethodID hide;
    log0(env, "SpaceMinerIncActivity.startup");
    if ((*env)->ExceptionCheck(env)) return;
    hide = (*env)->GetStaticMethodID(env, c, "hideSplash", "()V");
    if (hide) (*env)->CallStaticVoidMethod(env, c, hide);
}

/* ---- com.evdatec.mercury.HGJavaHTTPConnection ---- */

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_HGJavaHTTPConnection_handleConnectionComplete(JNIEnv *env, jclass c,
    jlong pointer,
    jboolean success, jint code, jbyteArray data)
{
    Msg m;
    (void)c;
    begin(&m, "HGJavaHTTPConnection.handleConnectionComplete");
    arg(&m, "%lld", (long long)pointer);
    arg_bool(&m, success);
    arg(&m, "%d", (int)code);
    arg_bytes(env, &m, data);
    finish(env, &m);
}

/* ---- com.evdatec.mercury.HGAndroidHTTPFileDownloader ---- */

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_HGAndroidHTTPFileDownloader_handleDownloadComplete(JNIEnv *env, jclass c,
    jlong pointerToHandler, jboolean wasSuccessful, jbyteArray responseData,
    jstring errorMessage, jlong errorCode)
{
    Msg m;
    (void)c;
    begin(&m, "HGAndroidHTTPFileDownloader.handleDownloadComplete");
    arg(&m, "%lld", (long long)pointerToHandler);
    arg_bool(&m, wasSuccessful);
    arg_bytes(env, &m, responseData);
    arg_str(env, &m, errorMessage);
    arg(&m, "%lld", (long long)errorCode);
    finish(env, &m);
}

JNIEXPORT void JNICALL
Java_com_evdatec_mercury_HGAndroidHTTPFileDownloader_handleDownloadProgressChanged(JNIEnv *env, jclass c,
    jlong pointerToHandler, jlong previousProgress, jlong currentProgress, jlong totalProgress)
{
    Msg m;
    (void)c;
    begin(&m, "HGAndroidHTTPFileDownloader.handleDownloadProgressChanged");
    arg(&m, "%lld", (long long)pointerToHandler);
    arg(&m, "%lld", (long long)previousProgress);
    arg(&m, "%lld", (long long)currentProgress);
    arg(&m, "%lld", (long long)totalProgress);
    finish(env, &m);
}

/* ---- com.evdatec.sminc.SMPopupTextView ---- */

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_SMPopupTextView_textEntryComplete(JNIEnv *env, jclass c,
    jlong nativePointer, jstring text)
{
    Msg m;
    (void)c;
    begin(&m, "SMPopupTextView.textEntryComplete");
    arg(&m, "%lld", (long long)nativePointer);
    arg_str(env, &m, text);
    finish(env, &m);
}

/* ---- com.evdatec.sminc.iap.amazonappstore.AmazonIapManager ---- */

/* Logs an AmazonIapManager call whose only argument is the caller pointer. */
static void iap_ptr(JNIEnv *env, const char *name, jlong pointerToCaller)
{
    Msg m;
    begin(&m, name);
    arg(&m, "%lld", (long long)pointerToCaller);
    finish(env, &m);
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_iap_amazonappstore_AmazonIapManager_triggerMessage(JNIEnv *env, jclass c,
    jlong pointerToCaller, jint messageType, jint extra0, jint extra1)
{
    Msg m;
    (void)c;
    begin(&m, "AmazonIapManager.triggerMessage");
    arg(&m, "%lld", (long long)pointerToCaller);
    arg(&m, "%d", (int)messageType);
    arg(&m, "%d", (int)extra0);
    arg(&m, "%d", (int)extra1);
    finish(env, &m);
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_iap_amazonappstore_AmazonIapManager_clearProductDataFromJava(JNIEnv *env, jclass c,
    jlong p)
{
    (void)c;
    iap_ptr(env, "AmazonIapManager.clearProductDataFromJava", p);
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_iap_amazonappstore_AmazonIapManager_addProductDataFromJava(JNIEnv *env, jclass c,
    jlong pointerToCaller, jstring sku, jstring priceString, jstring currencyCode, jdouble priceDouble)
{
    Msg m;
    (void)c;
    begin(&m, "AmazonIapManager.addProductDataFromJava");
    arg(&m, "%lld", (long long)pointerToCaller);
    arg_str(env, &m, sku);
    arg_str(env, &m, priceString);
    arg_str(env, &m, currencyCode);
    arg(&m, "%g", (double)priceDouble);
    finish(env, &m);
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_iap_amazonappstore_AmazonIapManager_removeProductDataFromJava(JNIEnv *env, jclass c,
    jlong pointerToCaller, jstring sku)
{
    Msg m;
    (void)c;
    begin(&m, "AmazonIapManager.removeProductDataFromJava");
    arg(&m, "%lld", (long long)pointerToCaller);
    arg_str(env, &m, sku);
    finish(env, &m);
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_iap_amazonappstore_AmazonIapManager_sendPurchaseTransaction(JNIEnv *env, jclass c,
    jlong pointerToCaller, jstring salt, jstring itemId, jstring receiptId, jstring userId,
    jstring secondaryItemId)
{
    Msg m;
    (void)c;
    begin(&m, "AmazonIapManager.sendPurchaseTransaction");
    arg(&m, "%lld", (long long)pointerToCaller);
    arg_str(env, &m, salt);
    arg_str(env, &m, itemId);
    arg_str(env, &m, receiptId);
    arg_str(env, &m, userId);
    arg_str(env, &m, secondaryItemId);
    finish(env, &m);
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_iap_amazonappstore_AmazonIapManager_productDataGetSucceeded(JNIEnv *env, jclass c,
    jlong p)
{
    (void)c;
    iap_ptr(env, "AmazonIapManager.productDataGetSucceeded", p);
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_iap_amazonappstore_AmazonIapManager_productDataGetFailed(JNIEnv *env, jclass c,
    jlong p)
{
    (void)c;
    iap_ptr(env, "AmazonIapManager.productDataGetFailed", p);
}

JNIEXPORT void JNICALL
Java_com_evdatec_sminc_iap_amazonappstore_AmazonIapManager_removeRequestSecondaryItemMappingsNative(JNIEnv *env,
    jclass c, jlong pointerToCaller, jstring productId)
{
    Msg m;
    (void)c;
    begin(&m, "AmazonIapManager.removeRequestSecondaryItemMappingsNative");
    arg(&m, "%lld", (long long)pointerToCaller);
    arg_str(env, &m, productId);
    finish(env, &m);
}
