/*
 * Stand-in for the installer library "LexLog" that util.RuntimeFile loads (System.loadLibrary).
 * The real one registers the server's runtime files with the uninstaller; this one only appends
 * one line per call, "<component> <section> file|directory <path>", to the file named by the
 * system property lexlog.file (default LexLog.txt in the working directory).
 * Build (see README.md):
 *   gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o stubs/runtimefile/libLexLog.so stubs/runtimefile/LexLog.c
 */
#include <jni.h>
#include <stdio.h>

static const char *utf(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

JNIEXPORT void JNICALL Java_util_RuntimeFile_RegisterRuntimeFile(JNIEnv *env, jobject self,
        jstring component, jstring section, jstring path, jboolean container) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (jstring)(*env)->CallStaticObjectMethod(env, system, get,
        (*env)->NewStringUTF(env, "lexlog.file"), (*env)->NewStringUTF(env, "LexLog.txt"));
    const char *file = utf(env, name), *c = utf(env, component), *s = utf(env, section),
        *p = utf(env, path);
    FILE *out = fopen(file, "a");
    if (out) {
        fprintf(out, "%s %s %s %s\n", c ? c : "", s ? s : "", container ? "directory" : "file",
            p ? p : "");
        fclose(out);
    }
    (*env)->ReleaseStringUTFChars(env, name, file);
    if (c) (*env)->ReleaseStringUTFChars(env, component, c);
    if (s) (*env)->ReleaseStringUTFChars(env, section, s);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}
