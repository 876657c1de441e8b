/*
 * Stand-in for the native library "mp4Parser-lib" that com.solnevo.camera.gpsparser.GPSParser loads
 * (its JNI methods parserGPS and hasGPS); the library is not in the tree and no registry serves it.
 * It reads the recording at the given path and finds the GPS track the camera writes into it as
 * NMEA RMC sentences ("$GPRMC,..." or "$GNRMC,..."), in a .ts (type 1) or an .mp4 (type 2) alike.
 * parserGPS returns the sentences joined by '|' (each up to its checksum), or null when the file
 * holds none or can't be read; hasGPS returns 1 when it holds one, 0 otherwise.
 * build/prepare.sh compiles it into target/native/libmp4Parser-lib.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The file's RMC sentences joined by '|', NUL-terminated (malloc'd), or NULL when there are none. */
static char *find_rmc(JNIEnv *env, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return NULL;
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *data = size > 0 ? malloc(size) : NULL;
    if (data == NULL || fread(data, 1, size, f) != (size_t) size) {
        free(data);
        fclose(f);
        return NULL;
    }
    fclose(f);
    char *out = malloc(size + 1);
    long n = 0;
    for (long i = 0; out != NULL && i + 6 < size; i++) {
        if (data[i] != '$' || (data[i + 1] != 'G') || memcmp(data + i + 3, "RMC,", 4) != 0) continue;
        long end = i + 1;
        while (end < size && data[end] >= ' ' && data[end] <= '~' && data[end] != '*' && data[end] != '$') end++;
        if (n > 0) out[n++] = '|';
        memcpy(out + n, data + i, end - i);
        n += end - i;
        i = end - 1;
    }
    free(data);
    if (out != NULL && n == 0) {
        free(out);
        return NULL;
    }
    if (out != NULL) out[n] = 0;
    return out;
}

static jstring parse(JNIEnv *env, jstring path) {
    char *track = find_rmc(env, path);
    if (track == NULL) return NULL;
    jstring result = (*env)->NewStringUTF(env, track);
    free(track);
    return result;
}

static jint has(JNIEnv *env, jstring path) {
    char *track = find_rmc(env, path);
    jint found = track != NULL ? 1 : 0;
    free(track);
    return found;
}

JNIEXPORT jstring JNICALL Java_com_solnevo_camera_gpsparser_GPSParser_parserGPS__Ljava_lang_String_2(
        JNIEnv *env, jobject self, jstring path) {
    return parse(env, path);
}

JNIEXPORT jstring JNICALL Java_com_solnevo_camera_gpsparser_GPSParser_parserGPS__Ljava_lang_String_2I(
        JNIEnv *env, jobject self, jstring path, jint type) {
    return parse(env, path);
}

JNIEXPORT jint JNICALL Java_com_solnevo_camera_gpsparser_GPSParser_hasGPS__Ljava_lang_String_2(
        JNIEnv *env, jobject self, jstring path) {
    return has(env, path);
}

JNIEXPORT jint JNICALL Java_com_solnevo_camera_gpsparser_GPSParser_hasGPS__Ljava_lang_String_2I(
        JNIEnv *env, jobject self, jstring path, jint type) {
    return has(env, path);
}
