/*
 * Stand-in for the app's native library libepcpp, whose C++ side is not here: EPLog.CPPNativeLog
 * prints each line to stderr (stdout would corrupt the test runner's channel).
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_belveria_lib_EPLog_CPPNativeLog(JNIEnv *env, jclass cls, jint level, jstring line)
{
    const char *text = (*env)->GetStringUTFChars(env, line, NULL);
    fprintf(stderr, "[epcpp %d] %s\n", (int) level, text);
    (*env)->ReleaseStringUTFChars(env, line, text);
}
