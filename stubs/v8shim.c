/*
 * Stand-in for the natives PlutoJS declares, whose library can't be had: each forwards to a static
 * method of org.lormerex.autojspro.v8.j2v8.NativeBridge, resolved in the caller's class loader.
 * Built into libv8.so by scripts/prepare.sh. See README.
 */
#include <jni.h>

static jclass bridge(JNIEnv *env) {
    return (*env)->FindClass(env, "org/lormerex/autojspro/v8/j2v8/NativeBridge");
}

JNIEXPORT jboolean JNICALL Java_org_lormerex_autojspro_v8_PlutoJS__1spinEventLoop(JNIEnv *env, jclass cls, jlong context) {
    jclass c = bridge(env);
    if (c == NULL) return JNI_FALSE;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "spinEventLoop", "(J)Z");
    if (m == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, c, m, context);
}

JNIEXPORT void JNICALL Java_org_lormerex_autojspro_v8_PlutoJS__1initAres(JNIEnv *env, jclass cls, jobject cm) {
    jclass c = bridge(env);
    if (c == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "initAres", "(Ljava/lang/Object;)V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, cm);
}
