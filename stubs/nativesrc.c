/*
 * Stand-in for libnativesrc, the native game engine that es.no2.shinobit.NativeLib loads. The
 * real engine (and this app's native code) is not part of this repository and is not rebuilt.
 * Every native method that NativeLib declares is defined here under its JNI name; each one
 * writes one line to stderr with the method's name and its arguments and does nothing else.
 */
#include <jni.h>
#include <stdio.h>

/* Prints a Java string, or (null). */
static void put_string(JNIEnv *env, jstring s)
{
    const char *chars;

    if (s == NULL) {
        fputs("(null)", stderr);
        return;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    fprintf(stderr, "\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void put_line(const char *name)
{
    fprintf(stderr, "nativesrc: %s()\n", name);
    fflush(stderr);
}

static void put_touch(const char *name, jint id, jfloat x, jfloat y, jdouble timestamp)
{
    fprintf(stderr, "nativesrc: %s(%d, %f, %f, %f)\n", name, (int) id, x, y, timestamp);
    fflush(stderr);
}

static void put_key(JNIEnv *env, const char *name, jint keyCode, jstring keyChar,
                    jint keyCharPress, jdouble timeStamp, jboolean unicode)
{
    fprintf(stderr, "nativesrc: %s(%d, ", name, (int) keyCode);
    put_string(env, keyChar);
    fprintf(stderr, ", %d, %f, %d)\n", (int) keyCharPress, timeStamp, (int) unicode);
    fflush(stderr);
}

static void put_text(JNIEnv *env, const char *name, jstring text)
{
    fprintf(stderr, "nativesrc: %s(", name);
    put_string(env, text);
    fputs(")\n", stderr);
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_destroy(JNIEnv *env, jclass cls)
{
    put_line("destroy");
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_resize(JNIEnv *env, jclass cls, jint w, jint h)
{
    fprintf(stderr, "nativesrc: resize(%d, %d)\n", (int) w, (int) h);
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_bootstrap(JNIEnv *env, jclass cls)
{
    put_line("bootstrap");
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_init(JNIEnv *env, jclass cls)
{
    put_line("init");
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_frame(JNIEnv *env, jclass cls)
{
    put_line("frame");
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_notificationPost(JNIEnv *env, jclass cls,
                                                                      jstring id, jstring value)
{
    fputs("nativesrc: notificationPost(", stderr);
    put_string(env, id);
    fputs(", ", stderr);
    put_string(env, value);
    fputs(")\n", stderr);
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_reloadMainSceneNative(JNIEnv *env, jclass cls)
{
    put_line("reloadMainSceneNative");
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_pause(JNIEnv *env, jclass cls)
{
    put_line("pause");
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_resume(JNIEnv *env, jclass cls)
{
    put_line("resume");
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_sendCommand(JNIEnv *env, jclass cls,
                                                                 jint command, jint value, jstring data)
{
    fprintf(stderr, "nativesrc: sendCommand(%d, %d, ", (int) command, (int) value);
    put_string(env, data);
    fputs(")\n", stderr);
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_sendBackKey(JNIEnv *env, jclass cls)
{
    put_line("sendBackKey");
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_sendMenuKey(JNIEnv *env, jclass cls)
{
    put_line("sendMenuKey");
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_returnTextField(JNIEnv *env, jclass cls, jboolean done)
{
    fprintf(stderr, "nativesrc: returnTextField(%d)\n", (int) done);
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_syncTextFieldText(JNIEnv *env, jclass cls, jstring text)
{
    put_text(env, "syncTextFieldText", text);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_touchBegan(JNIEnv *env, jclass cls, jint id,
                                                                jfloat x, jfloat y, jdouble timestamp)
{
    put_touch("touchBegan", id, x, y, timestamp);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_touchEnded(JNIEnv *env, jclass cls, jint id,
                                                                jfloat x, jfloat y, jdouble timestamp)
{
    put_touch("touchEnded", id, x, y, timestamp);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_touchCancelled(JNIEnv *env, jclass cls, jint id,
                                                                    jfloat x, jfloat y, jdouble timestamp)
{
    put_touch("touchCancelled", id, x, y, timestamp);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_touchMoved(JNIEnv *env, jclass cls, jint id,
                                                                jfloat x, jfloat y, jdouble timestamp)
{
    put_touch("touchMoved", id, x, y, timestamp);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_sendKeyUp(JNIEnv *env, jclass cls, jint keyCode,
                                                               jstring keyChar, jint keyCharPress,
                                                               jdouble timeStamp, jboolean unicode)
{
    put_key(env, "sendKeyUp", keyCode, keyChar, keyCharPress, timeStamp, unicode);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_sendKeyDown(JNIEnv *env, jclass cls, jint keyCode,
                                                                 jstring keyChar, jint keyCharPress,
                                                                 jdouble timeStamp, jboolean unicode)
{
    put_key(env, "sendKeyDown", keyCode, keyChar, keyCharPress, timeStamp, unicode);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_accelerometerEvent(JNIEnv *env, jclass cls,
                                                                        jfloat x, jfloat y, jfloat z)
{
    fprintf(stderr, "nativesrc: accelerometerEvent(%f, %f, %f)\n", x, y, z);
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_setParamsForNextScene(JNIEnv *env, jclass cls, jstring json)
{
    put_text(env, "setParamsForNextScene", json);
}

JNIEXPORT void JNICALL Java_es_no2_shinobit_NativeLib_nativeDeliverResponse(JNIEnv *env, jclass cls, jlong ptr,
                                                                           jint responseCode, jbyteArray response,
                                                                           jobjectArray headersKeys,
                                                                           jobjectArray headersData)
{
    jsize length = response == NULL ? 0 : (*env)->GetArrayLength(env, response);
    jsize headers = headersKeys == NULL ? 0 : (*env)->GetArrayLength(env, headersKeys);

    fprintf(stderr, "nativesrc: nativeDeliverResponse(%lld, %d, %d bytes, %d headers)\n",
            (long long) ptr, (int) responseCode, (int) length, (int) headers);
    fflush(stderr);
}
