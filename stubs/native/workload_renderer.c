/*
 * Stand-in for the workload renderer library (libworkloadrenderer.so) behind the native methods of
 * com.nornetec.booga.nativewrapper.impl.AbstractNativeWrapperImpl (the wrappers
 * IceStormNativeWrapperImpl, ArkanNativeWrapperImpl and com.nornetec.dmfarandole.NativeWrapper),
 * and the native part of android.app.NativeActivity that the API-overhead Vulkan host starts (the
 * manifest names this library as its android.app.lib_name): nativeRunWorkload, called by the
 * stand-in com.nornetec.booga.stub.NativeActivityWorkload, runs that Vulkan workload's frames one
 * after another with the settings the activity received and returns its result XML.
 *
 * It draws no pictures. It runs the frame loop the Java side drives: each drawFrame call is one
 * frame, timed with the monotonic clock. Frame-rate workloads only count frames; the API-overhead
 * workload issues draw calls in each frame (each one transforms a quad's four vertices by a 4x4
 * matrix) and adjusts their number per frame so that a frame's draw calls take about 1/30 s. The
 * timeline (player time) runs from the first frame, can be paused and cued, and the workload
 * finishes when it reaches the workload's length. Every result comes from the measured run.
 *
 * Settings XML (read case-insensitively, as <setting><name>KEY</name><value>V</value></setting>
 * or <KEY>V</KEY>):
 *   workload_length  length of the timeline in seconds (default DEFAULT_LENGTH_S);
 *   fps_result_type  result type of a frame-rate workload's primary result (the average fps),
 *                    a ResultType Java constant name, reported in camel case (ICE_STORM_GT1 ->
 *                    IceStormGt1);
 *   workload_name    the workload's name (e.g. IceStormGt1P); when given, it is the primary
 *                    result's result_type instead, the name the Java side maps to its result type.
 *
 * Result XML (getResult): primary/secondary results, events WorkloadTestStarted/WorkloadTestEnded
 * (t = ms from the first frame) and one monitoring sample per second of run: <ms> (ms from the
 * first frame), <timestamp> (local wall-clock time, yyyy-MM-dd'T'HH:mm:ss. followed by the
 * microseconds as six digits), <fps> and, for
 * the API-overhead workload, <drawcalls> (draw calls per frame). The API-overhead results are
 * named by API: FarandoleOpenGlEs3... through the wrapper, FarandoleVulkan... from the native
 * activity.
 *
 * tryFileLock: the workload takes an flock on the lock file at setSettings and keeps it until
 * tearDown (or its process ends); tryFileLock succeeds only when it can take that lock itself.
 * nativeIsVulkanSupported answers false: this stand-in has no Vulkan device (its Vulkan workload,
 * which draws nothing either, runs wherever the host is told there is one). No licence key gets a
 * watermark, and the stand-in has no unit tests of its own to run.
 */
#include <jni.h>

#include <ctype.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <time.h>
#include <unistd.h>

#define DEFAULT_LENGTH_S 3.0
#define SAMPLE_INTERVAL_S 1.0
#define TARGET_FRAME_S (1.0 / 30.0)
#define API_OVERHEAD_RESULT_PREFIX "FarandoleOpenGlEs3"
#define VULKAN_RESULT_PREFIX "FarandoleVulkan"
#define API_OVERHEAD_PRESET "C"

#define JNI_NAME(name) Java_com_nornetec_booga_nativewrapper_impl_AbstractNativeWrapperImpl_##name

struct sample {
    long offset_ms;
    struct timespec wall;
    double fps;
    double drawcalls_per_frame;
};

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;

static struct {
    int configured, api_overhead, started, finished, playing;
    const char *api_result_prefix;
    double length_s;
    char result_type[128];
    int width, height;
    int lock_fd;
    char error[512];
    double start_s, last_s;     /* first frame's start, latest frame's end */
    double player_s, resumed_s; /* player time at the last cue, pause or resume, and when */
    long frames;
    long long drawcalls;
    long drawcalls_per_frame;
    double window_s;
    long window_frames;
    long long window_drawcalls;
    struct sample *samples;
    int sample_count, sample_capacity;
} w = { .lock_fd = -1 };

static volatile float sink;

static double now_s(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void reset_run(void) {
    free(w.samples);
    int lock_fd = w.lock_fd;
    memset(&w, 0, sizeof w);
    w.lock_fd = lock_fd;
}

static int take_lock(const char *path) {
    int fd = open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0600);
    if (fd >= 0 && flock(fd, LOCK_EX | LOCK_NB) != 0) {
        close(fd);
        fd = -1;
    }
    return fd;
}

static void release_lock(void) {
    if (w.lock_fd >= 0) {
        flock(w.lock_fd, LOCK_UN);
        close(w.lock_fd);
        w.lock_fd = -1;
    }
}

/* Finds KEY as a whole word and returns the text of the element that follows it, trimmed. */
static int find_setting(const char *xml, const char *key, char *out, size_t cap) {
    size_t klen = strlen(key);
    for (const char *p = xml; *p; p++) {
        if (strncasecmp(p, key, klen) != 0
                || (p > xml && (isalnum((unsigned char) p[-1]) || p[-1] == '_'))
                || isalnum((unsigned char) p[klen]) || p[klen] == '_') {
            continue;
        }
        const char *q = strchr(p + klen, '>');
        if (!q) {
            return 0;
        }
        q++;
        for (;;) {
            while (isspace((unsigned char) *q)) q++;
            if (*q != '<' || q[1] == '/') break;
            q = strchr(q, '>');
            if (!q) return 0;
            q++;
        }
        size_t n = 0;
        while (q[n] && q[n] != '<') n++;
        while (n > 0 && isspace((unsigned char) q[n - 1])) n--;
        if (n >= cap) n = cap - 1;
        memcpy(out, q, n);
        out[n] = '\0';
        return 1;
    }
    return 0;
}

/* ICE_STORM_GT1 -> IceStormGt1; a name that already has lower-case letters keeps its case. */
static void to_camel_case(const char *in, char *out, size_t cap) {
    int has_lower = 0;
    for (const char *p = in; *p; p++) has_lower |= islower((unsigned char) *p);
    size_t n = 0;
    int word_start = 1;
    for (const char *p = in; *p && n + 1 < cap; p++) {
        if (!isalnum((unsigned char) *p)) {
            word_start = 1;
            continue;
        }
        out[n++] = has_lower ? *p : (word_start ? toupper((unsigned char) *p) : tolower((unsigned char) *p));
        word_start = 0;
    }
    out[n] = '\0';
}

static double player_time(double now) {
    return (w.started && w.playing) ? w.player_s + (now - w.resumed_s) : w.player_s;
}

static void close_window(double now) {
    if (w.sample_count == w.sample_capacity) {
        w.sample_capacity = w.sample_capacity ? 2 * w.sample_capacity : 64;
        w.samples = realloc(w.samples, w.sample_capacity * sizeof *w.samples);
    }
    struct sample *s = &w.samples[w.sample_count++];
    s->offset_ms = (long) ((now - w.start_s) * 1000.0 + 0.5);
    clock_gettime(CLOCK_REALTIME, &s->wall);
    s->fps = w.window_frames / (now - w.window_s);
    s->drawcalls_per_frame = w.window_frames ? (double) w.window_drawcalls / w.window_frames : 0;
    w.window_s = now;
    w.window_frames = 0;
    w.window_drawcalls = 0;
}

static void finish(double now) {
    if (w.started && w.window_frames > 0) {
        close_window(now);
    }
    w.finished = 1;
}

/* One draw call: transforms the four corners of a quad by a 4x4 matrix. */
static void draw_call(long i) {
    static const float quad[4][4] = { {-1, -1, 0, 1}, {1, -1, 0, 1}, {1, 1, 0, 1}, {-1, 1, 0, 1} };
    float m[16];
    for (int k = 0; k < 16; k++) m[k] = (float) ((i + k) & 15) * 0.0625f;
    float acc = 0;
    for (int v = 0; v < 4; v++) {
        for (int r = 0; r < 4; r++) {
            acc += m[r * 4] * quad[v][0] + m[r * 4 + 1] * quad[v][1]
                    + m[r * 4 + 2] * quad[v][2] + m[r * 4 + 3] * quad[v][3];
        }
    }
    sink += acc;
}

static double average_fps(void) {
    double elapsed = w.last_s - w.start_s;
    return (w.frames > 0 && elapsed > 0) ? w.frames / elapsed : 0;
}

/* Growable text for the result XML. */
struct text { char *buf; size_t len, cap; };

static void append(struct text *t, const char *fmt, ...) {
    va_list ap;
    for (;;) {
        va_start(ap, fmt);
        int n = vsnprintf(t->buf ? t->buf + t->len : NULL, t->buf ? t->cap - t->len : 0, fmt, ap);
        va_end(ap);
        if (n < 0) return;
        if (t->buf && t->len + n < t->cap) {
            t->len += n;
            return;
        }
        t->cap = 2 * (t->len + n + 256);
        t->buf = realloc(t->buf, t->cap);
    }
}

/* A decimal number with three places, written without the process locale. */
static const char *dec(char *buf, double v) {
    long long milli = (long long) (v * 1000.0 + (v < 0 ? -0.5 : 0.5));
    snprintf(buf, 32, "%s%lld.%03lld", milli < 0 ? "-" : "", llabs(milli) / 1000, llabs(milli) % 1000);
    return buf;
}

static void append_result(struct text *t, const char *tag, const char *type, const char *unit,
        double value) {
    char num[32];
    append(t, "<%s result_type=\"%s\" unit=\"%s\" loop=\"0\">%s</%s>\n", tag, type, unit,
            dec(num, value), tag);
}

static char *build_result(void) {
    struct text t = { 0 };
    char num[32], name[192];
    append(&t, "<result>\n");
    if (w.api_overhead) {
        double elapsed = w.last_s - w.start_s;
        double final_fps = w.sample_count ? w.samples[w.sample_count - 1].fps : average_fps();
        snprintf(name, sizeof name, "%sDrawcallsPerSecond%s", w.api_result_prefix, API_OVERHEAD_PRESET);
        append_result(&t, "primary_result", name, "drawcalls/s", elapsed > 0 ? w.drawcalls / elapsed : 0);
        snprintf(name, sizeof name, "%sDrawcallsPerFrame%s", w.api_result_prefix, API_OVERHEAD_PRESET);
        append_result(&t, "secondary_result", name, "drawcalls", w.frames ? (double) w.drawcalls / w.frames : 0);
        snprintf(name, sizeof name, "%sFinalFps%s", w.api_result_prefix, API_OVERHEAD_PRESET);
        append_result(&t, "secondary_result", name, "fps", final_fps);
    } else if (w.result_type[0]) {
        append_result(&t, "primary_result", w.result_type, "fps", average_fps());
    }
    if (w.started) {
        append(&t, "<event t=\"0\" loop=\"0\">WorkloadTestStarted</event>\n");
    }
    append(&t, "<monitoring_data loop=\"0\">\n");
    for (int i = 0; i < w.sample_count; i++) {
        struct sample *s = &w.samples[i];
        struct tm tm;
        char when[32];
        localtime_r(&s->wall.tv_sec, &tm);
        strftime(when, sizeof when, "%Y-%m-%dT%H:%M:%S", &tm);
        append(&t, "<sample><ms>%ld</ms><timestamp>%s.%06ld</timestamp><fps>%s</fps>", s->offset_ms,
                when, s->wall.tv_nsec / 1000L, dec(num, s->fps));
        if (w.api_overhead) {
            append(&t, "<drawcalls>%s</drawcalls>", dec(num, s->drawcalls_per_frame));
        }
        append(&t, "</sample>\n");
    }
    append(&t, "</monitoring_data>\n");
    if (w.finished && w.started) {
        append(&t, "<event t=\"%ld\" loop=\"0\">WorkloadTestEnded</event>\n",
                (long) ((w.last_s - w.start_s) * 1000.0 + 0.5));
    }
    append(&t, "</result>\n");
    return t.buf;
}

static void configure(JNIEnv *env, jstring settingsXml, jstring lockFilePath, int apiOverhead,
        const char *apiResultPrefix) {
    const char *xml = settingsXml ? (*env)->GetStringUTFChars(env, settingsXml, NULL) : NULL;
    char value[128];
    pthread_mutex_lock(&mutex);
    reset_run();
    w.configured = 1;
    w.playing = 1;
    w.api_overhead = apiOverhead;
    w.api_result_prefix = apiResultPrefix;
    w.drawcalls_per_frame = 100;
    w.length_s = DEFAULT_LENGTH_S;
    if (xml && find_setting(xml, "workload_length", value, sizeof value) && atof(value) > 0) {
        w.length_s = atof(value);
    }
    if (xml && find_setting(xml, "fps_result_type", value, sizeof value)) {
        to_camel_case(value, w.result_type, sizeof w.result_type);
    }
    if (xml && find_setting(xml, "workload_name", value, sizeof value)) {
        snprintf(w.result_type, sizeof w.result_type, "%s", value);
    }
    if (lockFilePath && w.lock_fd < 0) {
        const char *path = (*env)->GetStringUTFChars(env, lockFilePath, NULL);
        w.lock_fd = take_lock(path);
        if (w.lock_fd < 0) {
            snprintf(w.error, sizeof w.error, "Another workload holds the lock file %s", path);
        }
        (*env)->ReleaseStringUTFChars(env, lockFilePath, path);
    }
    pthread_mutex_unlock(&mutex);
    if (xml) (*env)->ReleaseStringUTFChars(env, settingsXml, xml);
}

JNIEXPORT void JNICALL JNI_NAME(nativeSetSettings)(JNIEnv *env, jobject self, jstring settingsXml,
        jstring lockFilePath, jboolean apiOverhead) {
    configure(env, settingsXml, lockFilePath, apiOverhead, API_OVERHEAD_RESULT_PREFIX);
}

JNIEXPORT void JNICALL JNI_NAME(nativeSetViewResolution)(JNIEnv *env, jobject self, jint width,
        jint height) {
    pthread_mutex_lock(&mutex);
    w.width = width;
    w.height = height;
    pthread_mutex_unlock(&mutex);
}

/* One frame; the caller holds the mutex. */
static void draw_frame(void) {
    double now = now_s();
    if (!w.configured) {
        snprintf(w.error, sizeof w.error, "drawFrame called before setSettings");
    } else if (!w.finished) {
        if (!w.started) {
            w.started = 1;
            w.start_s = w.resumed_s = w.window_s = now;
        }
        long n = 0;
        if (w.api_overhead) {
            n = w.drawcalls_per_frame;
            for (long i = 0; i < n; i++) draw_call(i);
            if (now_s() - now < TARGET_FRAME_S) {
                w.drawcalls_per_frame += w.drawcalls_per_frame / 8 + 1;
            } else if (w.drawcalls_per_frame > 1) {
                w.drawcalls_per_frame -= w.drawcalls_per_frame / 8 + 1;
            }
        }
        w.frames++;
        w.window_frames++;
        w.drawcalls += n;
        w.window_drawcalls += n;
        now = w.last_s = now_s();
        if (now - w.window_s >= SAMPLE_INTERVAL_S) {
            close_window(now);
        }
        if (player_time(now) >= w.length_s) {
            finish(now);
        }
    }
}

JNIEXPORT void JNICALL JNI_NAME(nativeDrawFrame)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    draw_frame();
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeIsWorkloadFinished)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    jboolean finished = w.finished ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&mutex);
    return finished;
}

JNIEXPORT void JNICALL JNI_NAME(nativeTearDown)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    release_lock();
    reset_run();
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeTryFileLock)(JNIEnv *env, jobject self, jstring lockFilePath) {
    const char *path = (*env)->GetStringUTFChars(env, lockFilePath, NULL);
    int fd = take_lock(path);
    (*env)->ReleaseStringUTFChars(env, lockFilePath, path);
    if (fd < 0) {
        return JNI_FALSE;
    }
    flock(fd, LOCK_UN);
    close(fd);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(nativeRequestExit)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    if (!w.finished) {
        finish(now_s());
    }
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL JNI_NAME(nativeCue)(JNIEnv *env, jobject self, jfloat time) {
    pthread_mutex_lock(&mutex);
    w.player_s = time > 0 ? time : 0;
    w.resumed_s = now_s();
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL JNI_NAME(nativePlay)(JNIEnv *env, jobject self, jboolean play) {
    pthread_mutex_lock(&mutex);
    if ((play != 0) != w.playing) {
        double now = now_s();
        w.player_s = player_time(now);
        w.playing = play != 0;
        w.resumed_s = now;
    }
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL JNI_NAME(nativeRunUnitTests)(JNIEnv *env, jobject self) {
}

JNIEXPORT jfloat JNICALL JNI_NAME(nativeGetAverageFps)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    jfloat fps = (jfloat) average_fps();
    pthread_mutex_unlock(&mutex);
    return fps;
}

JNIEXPORT jfloat JNICALL JNI_NAME(nativeGetCurrentFps)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    jfloat fps = (jfloat) (w.sample_count ? w.samples[w.sample_count - 1].fps : average_fps());
    pthread_mutex_unlock(&mutex);
    return fps;
}

JNIEXPORT jfloat JNICALL JNI_NAME(nativeGetPlayerTime)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    jfloat time = (jfloat) player_time(w.finished ? w.last_s : now_s());
    pthread_mutex_unlock(&mutex);
    return time;
}

JNIEXPORT jstring JNICALL JNI_NAME(nativeGetErrorMessage)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    jstring message = w.error[0] ? (*env)->NewStringUTF(env, w.error) : NULL;
    pthread_mutex_unlock(&mutex);
    return message;
}

JNIEXPORT jstring JNICALL JNI_NAME(nativeGetResult)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    char *xml = build_result();
    pthread_mutex_unlock(&mutex);
    jstring result = (*env)->NewStringUTF(env, xml);
    free(xml);
    return result;
}

JNIEXPORT jstring JNICALL JNI_NAME(nativeLicenseKeyToWatermark)(JNIEnv *env, jobject self,
        jstring licenseKey) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_com_nornetec_dmfarandole_NativeWrapper_nativeIsVulkanSupported(
        JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

/* The native activity's workload: frames one after another until the workload's length. */
JNIEXPORT jstring JNICALL Java_com_nornetec_booga_stub_NativeActivityWorkload_nativeRunWorkload(
        JNIEnv *env, jclass cls, jstring settingsXml) {
    configure(env, settingsXml, NULL, 1, VULKAN_RESULT_PREFIX);
    int finished = 0;
    while (!finished) {
        pthread_mutex_lock(&mutex);
        draw_frame();
        finished = w.finished;
        pthread_mutex_unlock(&mutex);
    }
    pthread_mutex_lock(&mutex);
    char *xml = build_result();
    reset_run();
    pthread_mutex_unlock(&mutex);
    jstring result = (*env)->NewStringUTF(env, xml);
    free(xml);
    return result;
}
