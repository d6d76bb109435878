/*
 * Stand-in for the app's native "sentencepiece" library, whose build can't be had here. It exports
 * only the four JNI methods of nie.translator.rtranslator.tools.meeting.NativeRuntimeCompat and does
 * their real work on this process: chdir, setenv, getenv and getcwd. The build compiles it with gcc
 * into target/native/libsentencepiece.so.
 */
#include <errno.h>
#include <jni.h>
#include <limits.h>
#include <stdlib.h>
#include <unistd.h>

/* Returns 0, or the errno of the failed chdir. */
JNIEXPORT jint JNICALL
Java_nie_translator_rtranslator_tools_meeting_NativeRuntimeCompat_nativeChdir(JNIEnv *env, jclass clazz, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    int result = chdir(chars) == 0 ? 0 : errno;
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return result;
}

/* Returns 0, or the errno of the failed setenv. */
JNIEXPORT jint JNICALL
Java_nie_translator_rtranslator_tools_meeting_NativeRuntimeCompat_nativeSetEnv(JNIEnv *env, jclass clazz, jstring name,
                                                                             jstring value, jboolean override) {
    const char *name_chars = (*env)->GetStringUTFChars(env, name, NULL);
    const char *value_chars = (*env)->GetStringUTFChars(env, value, NULL);
    int result = setenv(name_chars, value_chars, override ? 1 : 0) == 0 ? 0 : errno;
    (*env)->ReleaseStringUTFChars(env, value, value_chars);
    (*env)->ReleaseStringUTFChars(env, name, name_chars);
    return result;
}

/* Returns the variable's value, or null when it is not set. */
JNIEXPORT jstring JNICALL
Java_nie_translator_rtranslator_tools_meeting_NativeRuntimeCompat_nativeGetEnv(JNIEnv *env, jclass clazz, jstring name) {
    const char *name_chars = (*env)->GetStringUTFChars(env, name, NULL);
    const char *value = getenv(name_chars);
    (*env)->ReleaseStringUTFChars(env, name, name_chars);
    return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

/* Returns the process's working directory, or null when getcwd fails. */
JNIEXPORT jstring JNICALL
Java_nie_translator_rtranslator_tools_meeting_NativeRuntimeCompat_nativeGetCwd(JNIEnv *env, jclass clazz) {
    char buffer[PATH_MAX];
    return getcwd(buffer, sizeof(buffer)) == NULL ? NULL : (*env)->NewStringUTF(env, buffer);
}
