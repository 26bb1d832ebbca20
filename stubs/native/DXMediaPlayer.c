/*
 * Plain stand-in for the native media player libDXMediaPlayer (the JNI side of
 * com.galmenia.dxmediaplayer.DXMediaPlayer). It decodes and draws nothing: it reads an MP4
 * file's boxes for its media info, or asks an RTSP camera for its stream with DESCRIBE, and runs
 * a play clock on its own thread that reports the player's events (VIDEOSIZE, PLAYTIME, STOPPED)
 * and writes silence to the Java audio output. Built by the Maven build with gcc.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

#define MAX_CHANNEL 64
#define TICK_MS 250

#define PLAYER_EVENT_VIDEOSIZE 0
#define PLAYER_EVENT_STOPPED 1
#define PLAYER_EVENT_PLAYTIME 2
#define ASYNC_RESULT_CONNECTPLAY 0

typedef struct {
    int created;
    jobject obj, surface;
    jmethodID onDXEvent, onAsyncResultEvent, openAudioOut, writeAudioOut, resetAudioOut,
        closeAudioOut, getAudioOutSampleRate, getAudioOutChannelCount;

    int timer_ms, timer_enable, vod_session, zoom_x, zoom_y;
    float zoom_scale;

    /* media: an opened file, or a connected stream (sock >= 0) */
    int opened, is_stream, sock;
    int width, height, total_frames;
    double total_time;
    int has_audio, sample_rate, channels;

    /* play clock */
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t thread, async_thread;
    int thread_running, async_running, stop, paused, direction;
    double position;
    float speed;

    /* connectPlayAsync's arguments */
    char *async_url;
    int async_timeout, async_retry;
} Player;

static JavaVM *g_vm;
static Player g_players[MAX_CHANNEL];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static Player *player_at(int index) {
    if (index < 0 || index >= MAX_CHANNEL || !g_players[index].created) return NULL;
    return &g_players[index];
}

static double now_sec(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void send_event(JNIEnv *env, Player *p, int type, const char *text) {
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, p->obj, p->onDXEvent, type, s);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, s);
}

static void send_playtime(JNIEnv *env, Player *p, double position) {
    char text[32];
    snprintf(text, sizeof(text), "%lld", (long long) (position * 1000.0 + 0.5));
    send_event(env, p, PLAYER_EVENT_PLAYTIME, text);
}

static int call_int(JNIEnv *env, Player *p, jmethodID m) {
    int value = (*env)->CallIntMethod(env, p->obj, m);
    clear_exception(env);
    return value;
}

/* ---- MP4 boxes ---- */

static unsigned int be32(const unsigned char *b) {
    return ((unsigned int) b[0] << 24) | ((unsigned int) b[1] << 16) | ((unsigned int) b[2] << 8) | b[3];
}

static unsigned long long be64(const unsigned char *b) {
    return ((unsigned long long) be32(b) << 32) | be32(b + 4);
}

typedef struct {
    char handler[5];
    int width, height, sample_count, sample_rate, channels;
} Track;

/* The channel configuration of the AudioSpecificConfig in an esds body (after its version and
   flags, descriptors 3, 4 and 5), or 0 when there is none */
static int esds_channels(const unsigned char *b, size_t len) {
    size_t pos = 4;
    while (pos < len) {
        int tag = b[pos++], i;
        size_t size = 0;
        for (i = 0; i < 4 && pos < len; i++) {
            size = (size << 7) | (b[pos] & 0x7f);
            if (!(b[pos++] & 0x80)) break;
        }
        if (tag == 3 && pos + 3 <= len) {
            /* ES_ID, flags, then the dependency id, URL and OCR id that the flags announce */
            int flags = b[pos + 2];
            pos += 3 + (flags & 0x80 ? 2 : 0);
            if ((flags & 0x40) && pos < len) pos += 1 + b[pos];
            pos += flags & 0x20 ? 2 : 0;
        } else if (tag == 4) {
            pos += 13; /* object type, stream type, buffer size and bitrates */
        } else if (tag == 5 && size >= 2 && pos + 2 <= len) {
            /* 5 bits object type, 4 bits sampling frequency index, 4 bits channels */
            return (b[pos + 1] >> 3) & 0x0f;
        } else {
            pos += size;
        }
    }
    return 0;
}

/* Walks the boxes in buf; containers are entered, the boxes the player needs are read. */
static void parse_boxes(const unsigned char *buf, size_t len, Player *p, Track *t, int *timescale,
                        unsigned long long *duration) {
    size_t pos = 0;
    while (pos + 8 <= len) {
        unsigned long long size = be32(buf + pos);
        const unsigned char *type = buf + pos + 4;
        size_t header = 8;
        if (size == 1 && pos + 16 <= len) {
            size = be64(buf + pos + 8);
            header = 16;
        } else if (size == 0) {
            size = len - pos;
        }
        if (size < header || size > len - pos) break;
        const unsigned char *body = buf + pos + header;
        size_t body_len = size - header;

        if (!memcmp(type, "trak", 4)) {
            Track track;
            memset(&track, 0, sizeof(track));
            parse_boxes(body, body_len, p, &track, timescale, duration);
            if (!strcmp(track.handler, "vide")) {
                p->width = track.width;
                p->height = track.height;
                p->total_frames = track.sample_count;
            } else if (!strcmp(track.handler, "soun")) {
                p->has_audio = 1;
                p->sample_rate = track.sample_rate;
                p->channels = track.channels;
            }
        } else if (!memcmp(type, "mdia", 4) || !memcmp(type, "minf", 4) || !memcmp(type, "stbl", 4)) {
            parse_boxes(body, body_len, p, t, timescale, duration);
        } else if (!memcmp(type, "mvhd", 4) && body_len >= 32) {
            if (body[0] == 1) {
                *timescale = be32(body + 20);
                *duration = be64(body + 24);
            } else {
                *timescale = be32(body + 12);
                *duration = be32(body + 16);
            }
        } else if (t && !memcmp(type, "tkhd", 4) && body_len >= 84) {
            t->width = be32(body + body_len - 8) >> 16;
            t->height = be32(body + body_len - 4) >> 16;
        } else if (t && !memcmp(type, "hdlr", 4) && body_len >= 12) {
            memcpy(t->handler, body + 8, 4);
        } else if (t && !memcmp(type, "stsz", 4) && body_len >= 12) {
            t->sample_count = be32(body + 8);
        } else if (t && !memcmp(type, "stsd", 4) && body_len >= 8 + 36) {
            /* first sample entry; an audio one holds channel count at 24 and 16.16 rate at 32,
               then its boxes, where an AAC track's esds gives the channels it really has */
            const unsigned char *entry = body + 8;
            size_t entry_len = be32(entry);
            t->channels = (entry[24] << 8) | entry[25];
            t->sample_rate = be32(entry + 32) >> 16;
            if (!memcmp(entry + 4, "mp4a", 4) && entry_len >= 36 && entry_len <= body_len - 8)
                parse_boxes(entry + 36, entry_len - 36, p, t, timescale, duration);
        } else if (t && !memcmp(type, "esds", 4)) {
            int channels = esds_channels(body, body_len);
            if (channels) t->channels = channels;
        }
        pos += size;
    }
}

/* 0, or -1 when the file can't be read, -2 when it holds no moov */
static int read_mp4(Player *p, const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    unsigned char head[16];
    int result = -2;
    long long pos = 0;
    while (fseeko(f, pos, SEEK_SET) == 0 && fread(head, 1, 8, f) == 8) {
        unsigned long long size = be32(head);
        size_t header = 8;
        if (size == 1) {
            if (fread(head + 8, 1, 8, f) != 8) break;
            size = be64(head + 8);
            header = 16;
        }
        if (!memcmp(head + 4, "moov", 4)) {
            if (size == 0) {
                fseeko(f, 0, SEEK_END);
                size = ftello(f) - pos;
                fseeko(f, pos + header, SEEK_SET);
            }
            if (size < header || size > (64ULL << 20)) break;
            size_t body_len = size - header;
            unsigned char *body = malloc(body_len);
            if (body && fread(body, 1, body_len, f) == body_len) {
                int timescale = 0;
                unsigned long long duration = 0;
                parse_boxes(body, body_len, p, NULL, &timescale, &duration);
                p->total_time = timescale > 0 ? (double) duration / timescale : 0;
                result = 0;
            } else {
                result = -1;
            }
            free(body);
            break;
        }
        if (size < header) break;
        pos += size;
    }
    fclose(f);
    return result;
}

/* ---- play clock ---- */

static void *clock_thread(void *arg) {
    Player *p = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);

    if (p->width > 0 && p->height > 0) {
        char size[32];
        snprintf(size, sizeof(size), "%d,%d", p->width, p->height);
        send_event(env, p, PLAYER_EVENT_VIDEOSIZE, size);
    }

    double last = now_sec();
    for (;;) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += TICK_MS * 1000000L;
        if (until.tv_nsec >= 1000000000L) {
            until.tv_sec++;
            until.tv_nsec -= 1000000000L;
        }

        pthread_mutex_lock(&p->lock);
        while (!p->stop && pthread_cond_timedwait(&p->cond, &p->lock, &until) != ETIMEDOUT) {
        }
        if (p->stop) {
            pthread_mutex_unlock(&p->lock);
            break;
        }
        double now = now_sec(), passed = now - last;
        last = now;
        int ended = 0, paused = p->paused;
        if (p->is_stream) {
            char c;
            ssize_t n = recv(p->sock, &c, 1, MSG_DONTWAIT);
            ended = n == 0 || (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK);
            if (!paused) p->position += passed;
        } else if (!paused) {
            p->position += passed * p->speed * (p->direction ? -1 : 1);
            if (!p->direction && p->position >= p->total_time) {
                p->position = p->total_time;
                ended = 1;
            } else if (p->direction && p->position <= 0) {
                p->position = 0;
                ended = 1;
            }
        }
        double position = p->position;
        pthread_mutex_unlock(&p->lock);

        if (!paused && p->has_audio) {
            long bytes = (long) (passed * call_int(env, p, p->getAudioOutSampleRate)) *
                         call_int(env, p, p->getAudioOutChannelCount) * 2;
            if (bytes > 256 * 1024) bytes = 256 * 1024;
            if (bytes > 0) {
                jbyteArray silence = (*env)->NewByteArray(env, bytes);
                (*env)->CallIntMethod(env, p->obj, p->writeAudioOut, silence);
                clear_exception(env);
                (*env)->DeleteLocalRef(env, silence);
            }
        }
        if (!paused && !ended) send_playtime(env, p, position);
        if (ended) {
            send_event(env, p, PLAYER_EVENT_STOPPED, "");
            break;
        }
    }

    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stop_clock(Player *p) {
    if (p->thread_running) {
        pthread_mutex_lock(&p->lock);
        p->stop = 1;
        pthread_cond_broadcast(&p->cond);
        pthread_mutex_unlock(&p->lock);
        pthread_join(p->thread, NULL);
        p->thread_running = 0;
    }
}

static int start_play(JNIEnv *env, Player *p, double start) {
    if (!p->opened) return -1;
    stop_clock(p);
    if (p->has_audio) {
        (*env)->CallIntMethod(env, p->obj, p->openAudioOut, p->sample_rate, p->channels);
        clear_exception(env);
    }
    p->stop = 0;
    p->paused = 0;
    p->position = p->is_stream ? 0 : start;
    if (pthread_create(&p->thread, NULL, clock_thread, p) != 0) return -2;
    p->thread_running = 1;
    return 0;
}

/* ---- RTSP ---- */

static void base64(const char *in, char *out) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t len = strlen(in), i;
    for (i = 0; i < len; i += 3) {
        unsigned int v = (unsigned char) in[i] << 16;
        if (i + 1 < len) v |= (unsigned char) in[i + 1] << 8;
        if (i + 2 < len) v |= (unsigned char) in[i + 2];
        *out++ = table[(v >> 18) & 63];
        *out++ = table[(v >> 12) & 63];
        *out++ = i + 1 < len ? table[(v >> 6) & 63] : '=';
        *out++ = i + 2 < len ? table[v & 63] : '=';
    }
    *out = 0;
}

/* a socket connected within timeout_sec, or -1 */
static int open_socket(const char *host, const char *port, int timeout_sec) {
    struct addrinfo hints, *res, *ai;
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    int sock = -1;
    for (ai = res; ai && sock < 0; ai = ai->ai_next) {
        sock = socket(ai->ai_family, SOCK_STREAM, 0);
        if (sock < 0) continue;
        int flags = fcntl(sock, F_GETFL);
        fcntl(sock, F_SETFL, flags | O_NONBLOCK);
        int rc = connect(sock, ai->ai_addr, ai->ai_addrlen);
        if (rc < 0 && errno == EINPROGRESS) {
            struct pollfd pfd = { sock, POLLOUT, 0 };
            int err = 0;
            socklen_t err_len = sizeof(err);
            if (poll(&pfd, 1, timeout_sec * 1000) == 1 &&
                getsockopt(sock, SOL_SOCKET, SO_ERROR, &err, &err_len) == 0 && err == 0) rc = 0;
        }
        if (rc == 0) {
            fcntl(sock, F_SETFL, flags);
            struct timeval tv = { timeout_sec, 0 };
            setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        } else {
            close(sock);
            sock = -1;
        }
    }
    freeaddrinfo(res);
    return sock;
}

/* rtsp://[user:password@]host[:port][/path]: 0 when the camera answers 200, -9 on 401, else -1 */
static int rtsp_connect(Player *p, const char *url, int timeout_sec, int retry_count) {
    if (strncmp(url, "rtsp://", 7) != 0) return -1;
    const char *authority = url + 7;
    const char *path = strchr(authority, '/');
    if (!path) path = authority + strlen(authority);
    const char *at = memchr(authority, '@', path - authority);
    char userinfo[256] = "", host[256], port[16] = "554";
    const char *hostport = authority;
    if (at) {
        if (at - authority >= (long) sizeof(userinfo)) return -1;
        memcpy(userinfo, authority, at - authority);
        userinfo[at - authority] = 0;
        hostport = at + 1;
    }
    const char *colon = memchr(hostport, ':', path - hostport);
    const char *host_end = colon ? colon : path;
    if (host_end == hostport || host_end - hostport >= (long) sizeof(host)) return -1;
    memcpy(host, hostport, host_end - hostport);
    host[host_end - hostport] = 0;
    if (colon) {
        if (path - colon - 1 <= 0 || path - colon - 1 >= (long) sizeof(port)) return -1;
        memcpy(port, colon + 1, path - colon - 1);
        port[path - colon - 1] = 0;
    }
    if (timeout_sec <= 0) timeout_sec = 1;

    int sock = -1, attempt;
    for (attempt = 0; attempt < (retry_count > 1 ? retry_count : 1) && sock < 0; attempt++) {
        sock = open_socket(host, port, timeout_sec);
    }
    if (sock < 0) return -1;

    char request[1024], auth[400] = "";
    if (at) {
        char encoded[360];
        base64(userinfo, encoded);
        snprintf(auth, sizeof(auth), "Authorization: Basic %s\r\n", encoded);
    }
    snprintf(request, sizeof(request), "DESCRIBE rtsp://%s RTSP/1.0\r\nCSeq: 1\r\n%sAccept: application/sdp\r\n\r\n",
             hostport, auth);
    if (send(sock, request, strlen(request), MSG_NOSIGNAL) != (ssize_t) strlen(request)) {
        close(sock);
        return -1;
    }

    /* the answer: headers up to a blank line, then Content-Length bytes of SDP */
    char answer[4096];
    size_t len = 0;
    long body_start = -1, content_length = 0;
    while (len < sizeof(answer) - 1) {
        ssize_t n = recv(sock, answer + len, sizeof(answer) - 1 - len, 0);
        if (n <= 0) break;
        len += n;
        answer[len] = 0;
        if (body_start < 0) {
            char *blank = strstr(answer, "\r\n\r\n");
            if (blank) {
                body_start = blank + 4 - answer;
                char *cl = strcasestr(answer, "Content-Length:");
                if (cl && cl < blank) content_length = strtol(cl + 15, NULL, 10);
            }
        }
        if (body_start >= 0 && (long) len >= body_start + content_length) break;
    }
    answer[len] = 0;

    int status = 0;
    if (sscanf(answer, "RTSP/%*s %d", &status) != 1 || status != 200) {
        close(sock);
        return status == 401 ? -9 : -1;
    }

    const char *dims = strstr(answer, "a=x-dimensions:");
    p->width = p->height = 0;
    if (dims) sscanf(dims + 15, "%d,%d", &p->width, &p->height);
    p->sock = sock;
    p->is_stream = 1;
    p->opened = 1;
    p->has_audio = 0;
    p->total_frames = 0;
    p->total_time = 0;
    return 0;
}

static void close_media(Player *p) {
    if (p->sock >= 0) {
        close(p->sock);
        p->sock = -1;
    }
    p->opened = p->is_stream = p->has_audio = 0;
    p->width = p->height = p->total_frames = p->sample_rate = p->channels = 0;
    p->total_time = p->position = 0;
}

static int do_connect(Player *p, JNIEnv *env, jstring url, int timeout, int retry) {
    const char *text = (*env)->GetStringUTFChars(env, url, NULL);
    stop_clock(p);
    close_media(p);
    int result = rtsp_connect(p, text, timeout, retry);
    (*env)->ReleaseStringUTFChars(env, url, text);
    return result;
}

static void *async_thread(void *arg) {
    Player *p = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    jstring url = (*env)->NewStringUTF(env, p->async_url);
    int result = do_connect(p, env, url, p->async_timeout, p->async_retry);
    if (result == 0) result = start_play(env, p, 0);
    (*env)->CallVoidMethod(env, p->obj, p->onAsyncResultEvent, ASYNC_RESULT_CONNECTPLAY, result);
    clear_exception(env);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void join_async(Player *p) {
    if (p->async_running) {
        pthread_join(p->async_thread, NULL);
        p->async_running = 0;
        free(p->async_url);
        p->async_url = NULL;
    }
}

/* ---- JNI ---- */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_galmenia_dxmediaplayer_DXMediaPlayer_##name

JNI(void, createPlayer)(JNIEnv *env, jobject obj, jint index) {
    if (index < 0 || index >= MAX_CHANNEL || g_players[index].created) return;
    Player *p = &g_players[index];
    memset(p, 0, sizeof(*p));
    p->created = 1;
    p->obj = (*env)->NewGlobalRef(env, obj);
    jclass cls = (*env)->GetObjectClass(env, obj);
    p->onDXEvent = (*env)->GetMethodID(env, cls, "onDXEvent", "(ILjava/lang/String;)V");
    p->onAsyncResultEvent = (*env)->GetMethodID(env, cls, "onAsyncResultEvent", "(II)V");
    p->openAudioOut = (*env)->GetMethodID(env, cls, "openAudioOut", "(II)I");
    p->writeAudioOut = (*env)->GetMethodID(env, cls, "writeAudioOut", "([B)I");
    p->resetAudioOut = (*env)->GetMethodID(env, cls, "resetAudioOut", "()V");
    p->closeAudioOut = (*env)->GetMethodID(env, cls, "closeAudioOut", "()V");
    p->getAudioOutSampleRate = (*env)->GetMethodID(env, cls, "getAudioOutSampleRate", "()I");
    p->getAudioOutChannelCount = (*env)->GetMethodID(env, cls, "getAudioOutChannelCount", "()I");
    (*env)->DeleteLocalRef(env, cls);
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->cond, NULL);
    p->sock = -1;
    p->speed = 1.0f;
    p->zoom_scale = 1.0f;
}

JNI(void, destroyPlayer)(JNIEnv *env, jobject obj, jint index) {
    Player *p = player_at(index);
    if (!p) return;
    join_async(p);
    stop_clock(p);
    close_media(p);
    if (p->surface) (*env)->DeleteGlobalRef(env, p->surface);
    (*env)->DeleteGlobalRef(env, p->obj);
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->cond);
    p->created = 0;
}

JNI(void, setSurface)(JNIEnv *env, jobject obj, jint index, jobject surface) {
    Player *p = player_at(index);
    if (!p) return;
    if (p->surface) (*env)->DeleteGlobalRef(env, p->surface);
    p->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
}

JNI(void, setPlaySpeed)(JNIEnv *env, jobject obj, jint index, jfloat speed) {
    Player *p = player_at(index);
    if (!p || speed <= 0) return;
    pthread_mutex_lock(&p->lock);
    p->speed = speed;
    pthread_mutex_unlock(&p->lock);
}

JNI(jint, play)(JNIEnv *env, jobject obj, jint index, jdouble start_time) {
    Player *p = player_at(index);
    return p ? start_play(env, p, start_time) : -1;
}

JNI(jint, playNextFrame)(JNIEnv *env, jobject obj, jint index) {
    Player *p = player_at(index);
    if (!p || !p->opened || p->is_stream || !p->paused || p->total_frames <= 0) return -1;
    pthread_mutex_lock(&p->lock);
    double position = p->position + p->total_time / p->total_frames;
    if (position > p->total_time) position = p->total_time;
    p->position = position;
    pthread_mutex_unlock(&p->lock);
    send_playtime(env, p, position);
    return 0;
}

JNI(void, pause)(JNIEnv *env, jobject obj, jint index) {
    Player *p = player_at(index);
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    p->paused = !p->paused;
    pthread_mutex_unlock(&p->lock);
}

JNI(void, playContinue)(JNIEnv *env, jobject obj, jint index) {
    Player *p = player_at(index);
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    p->paused = 0;
    pthread_mutex_unlock(&p->lock);
}

JNI(jint, setPlayDirection)(JNIEnv *env, jobject obj, jint index, jint direction) {
    Player *p = player_at(index);
    if (!p || (direction != 0 && direction != 1)) return -1;
    pthread_mutex_lock(&p->lock);
    p->direction = direction;
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNI(void, close)(JNIEnv *env, jobject obj, jint index) {
    Player *p = player_at(index);
    if (!p) return;
    join_async(p);
    stop_clock(p);
    close_media(p);
    (*env)->CallVoidMethod(env, p->obj, p->closeAudioOut);
    clear_exception(env);
}

JNI(jstring, getStringInfo)(JNIEnv *env, jobject obj, jint index, jstring info) {
    Player *p = player_at(index);
    char text[160] = "";
    const char *key = (*env)->GetStringUTFChars(env, info, NULL);
    if (p && p->opened && !strcmp(key, "mediainfo")) {
        if (p->is_stream) {
            snprintf(text, sizeof(text), "width:%d,height:%d", p->width, p->height);
        } else {
            /* the fraction is written by hand: the process locale may use a decimal comma */
            long long ms = (long long) (p->total_time * 1000.0 + 0.5);
            snprintf(text, sizeof(text), "width:%d,height:%d,total_frames:%d,total_time:%lld.%03lld",
                     p->width, p->height, p->total_frames, ms / 1000, ms % 1000);
        }
    }
    (*env)->ReleaseStringUTFChars(env, info, key);
    return (*env)->NewStringUTF(env, text);
}

JNI(jint, setCommandString)(JNIEnv *env, jobject obj, jint index, jstring command, jstring value) {
    Player *p = player_at(index);
    if (!p) return -1;
    const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
    const char *val = (*env)->GetStringUTFChars(env, value, NULL);
    int result = 0;
    if (!strcmp(cmd, "TimerEnable")) p->timer_enable = atoi(val);
    else if (!strcmp(cmd, "VodSession")) p->vod_session = atoi(val);
    else result = -1;
    (*env)->ReleaseStringUTFChars(env, command, cmd);
    (*env)->ReleaseStringUTFChars(env, value, val);
    return result;
}

JNI(void, setZoomScale)(JNIEnv *env, jobject obj, jint index, jfloat scale) {
    Player *p = player_at(index);
    if (p) p->zoom_scale = scale;
}

JNI(void, setZoomMove)(JNIEnv *env, jobject obj, jint index, jint x, jint y) {
    Player *p = player_at(index);
    if (p) {
        p->zoom_x += x;
        p->zoom_y += y;
    }
}

JNI(jint, connectPlayAsync)(JNIEnv *env, jobject obj, jint index, jstring url, jint stream_type,
                            jint timeout, jint retry_count) {
    Player *p = player_at(index);
    if (!p) return -1;
    join_async(p);
    const char *text = (*env)->GetStringUTFChars(env, url, NULL);
    p->async_url = strdup(text);
    (*env)->ReleaseStringUTFChars(env, url, text);
    p->async_timeout = timeout;
    p->async_retry = retry_count;
    if (pthread_create(&p->async_thread, NULL, async_thread, p) != 0) return -2;
    p->async_running = 1;
    return 0;
}

JNI(jint, connect)(JNIEnv *env, jobject obj, jint index, jstring url, jint stream_type, jint timeout,
                   jint retry_count) {
    Player *p = player_at(index);
    return p ? do_connect(p, env, url, timeout, retry_count) : -1;
}

JNI(void, setTimer)(JNIEnv *env, jobject obj, jint index, jint delay_ms) {
    Player *p = player_at(index);
    if (p) p->timer_ms = delay_ms;
}

JNI(jint, openFile)(JNIEnv *env, jobject obj, jint index, jstring path) {
    Player *p = player_at(index);
    if (!p) return -1;
    stop_clock(p);
    close_media(p);
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    int result = read_mp4(p, file);
    (*env)->ReleaseStringUTFChars(env, path, file);
    p->opened = result == 0;
    return result;
}

JNI(jint, seek)(JNIEnv *env, jobject obj, jint index, jint offset, jint whence) {
    Player *p = player_at(index);
    if (!p || !p->opened) return -1;
    pthread_mutex_lock(&p->lock);
    double position = whence == 0 ? offset : p->position + offset;
    int ok = !p->is_stream && position >= 0 && position <= p->total_time;
    if (ok) p->position = position;
    pthread_mutex_unlock(&p->lock);
    if (!ok) return -1;
    (*env)->CallVoidMethod(env, p->obj, p->resetAudioOut);
    clear_exception(env);
    return 0;
}
