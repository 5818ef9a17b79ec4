/*
 * Stand-in for the app's native transcoder library, which can't be had: MainActivity's six native
 * methods, each handing its work to Debian's ffmpeg with the caller's arguments. Every encode ends
 * on even sides, so odd sizes do not make a call fail. Returns ffmpeg's exit code, 0 on success.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define EVEN "scale=trunc(iw/2)*2:trunc(ih/2)*2"
#define FPS "25"

static char *utf(JNIEnv *env, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Runs ffmpeg with argv (after the program name), then frees the n strings in args. */
static jint run(const char **argv, char **args, int n) {
    int status = -1;
    pid_t pid = fork();
    if (pid == 0) {
        execvp("ffmpeg", (char **) argv);
        _exit(127);
    }
    if (pid > 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
        status = WEXITSTATUS(status);
    }
    for (int i = 0; i < n; i++) free(args[i]);
    return status;
}

/* The first frame of in as the JPEG out. */
JNIEXPORT jint JNICALL Java_com_dalnetra_reversevideoeffect_MainActivity_VideoThumb(
        JNIEnv *env, jclass cls, jstring in, jstring out) {
    char *a[] = {utf(env, in), utf(env, out)};
    const char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-i", a[0], "-frames:v", "1",
                          "-update", "1", a[1], NULL};
    return run(argv, a, 2);
}

/* The part of in from start for length (MM:SS or HH:MM:SS) into the mp4 out. */
JNIEXPORT jint JNICALL Java_com_dalnetra_reversevideoeffect_MainActivity_VideoTrim(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring start, jstring length) {
    char *a[] = {utf(env, in), utf(env, out), utf(env, start), utf(env, length)};
    const char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-ss", a[2], "-i", a[0],
                          "-t", a[3], "-vf", EVEN, "-pix_fmt", "yuv420p", a[1], NULL};
    return run(argv, a, 4);
}

/* in cropped to the rectangle of that width and height at left, top. */
JNIEXPORT jint JNICALL Java_com_dalnetra_reversevideoeffect_MainActivity_VideoCrop(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring width, jstring height,
        jstring left, jstring top) {
    char *a[] = {utf(env, in), utf(env, out), utf(env, width), utf(env, height), utf(env, left),
                 utf(env, top)};
    char filter[256];
    snprintf(filter, sizeof filter, "crop=%s:%s:%s:%s," EVEN, a[2], a[3], a[4], a[5]);
    const char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-i", a[0], "-vf", filter,
                          "-pix_fmt", "yuv420p", a[1], NULL};
    return run(argv, a, 6);
}

/* in scaled to width by height. */
JNIEXPORT jint JNICALL Java_com_dalnetra_reversevideoeffect_MainActivity_VideoResize(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring width, jstring height) {
    char *a[] = {utf(env, in), utf(env, out), utf(env, width), utf(env, height)};
    char filter[256];
    snprintf(filter, sizeof filter, "scale=%s:%s," EVEN, a[2], a[3]);
    const char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-i", a[0], "-vf", filter,
                          "-pix_fmt", "yuv420p", a[1], NULL};
    return run(argv, a, 4);
}

/* The frames of in from start for length, through filter, as JPEGs numbered from 1 by pattern. */
JNIEXPORT jint JNICALL Java_com_dalnetra_reversevideoeffect_MainActivity_VideoReverseOpen(
        JNIEnv *env, jclass cls, jstring in, jstring pattern, jstring start, jstring length,
        jstring filter) {
    char *a[] = {utf(env, in), utf(env, pattern), utf(env, start), utf(env, length),
                 utf(env, filter)};
    const char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-ss", a[2], "-i", a[0],
                          "-t", a[3], "-vf", a[4], "-r", FPS, "-start_number", "1", "-q:v", "2",
                          a[1], NULL};
    return run(argv, a, 5);
}

/* The JPEGs numbered from 1 by pattern, in order, as the mp4 out with sound as its audio, cut to
 * the video's length. */
JNIEXPORT jint JNICALL Java_com_dalnetra_reversevideoeffect_MainActivity_VideoReverseClose(
        JNIEnv *env, jclass cls, jstring pattern, jstring out, jstring sound) {
    char *a[] = {utf(env, pattern), utf(env, out), utf(env, sound)};
    const char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-framerate", FPS,
                          "-start_number", "1", "-i", a[0], "-stream_loop", "-1", "-i", a[2],
                          "-map", "0:v", "-map", "1:a", "-vf", EVEN, "-pix_fmt", "yuv420p",
                          "-shortest", a[1], NULL};
    return run(argv, a, 3);
}
