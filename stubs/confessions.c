/*
 * Stand-in for the native library "confessions" (libconfessions.so) that LibraryInterface loads.
 * The real one encrypts the settings and carries encrypted voice tunnels to peers through a
 * signalling server; that can't be had here. This stand-in keeps a plain-text settings file
 * (<dir>/libkyrka.cfg: "wrap <FNV-1a 64 of the passphrase>", then "identity <n>",
 * "address <IPv4>", "port <base>") and stands peers in by UDP text datagrams on the configured
 * address, peer n listening on port base+n: "JOIN <from> [<liturgy>]", "ACK <from>",
 * "LEAVE <from>", "SIGNAL <from> <state>". It carries no audio. Events go back through
 * kyrkaEventNotify on the calling object and thread.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

/* Kotlin mangles the names of functions that take ULong or UShort; '-' is written _0002d. */
#define FN(name) JNICALL Java_se_galvolio_confessions_LibraryInterface_##name
#define CTX(ctx) ((struct ctx *)(intptr_t)(ctx))
#define PEERS 255

struct settings { int identity, port; struct in_addr address; };

struct ctx {
    int sock;
    struct settings s;
    int liturgy;                     /* -1 while in none */
    char tun[PEERS];                 /* tunnel to a peer: 0 none, 1 waiting, 2 up */
    char mem[PEERS];                 /* liturgy member that came up */
    double since[PEERS], sent[PEERS]; /* when a waiting tunnel was made, when JOIN was last sent */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char dir[4096];
static struct settings unlocked; /* identity 0 until the settings are unlocked */

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void notify(JNIEnv *env, jobject thiz, const char *fmt, ...) {
    char msg[64];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass c = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, c, "kyrkaEventNotify", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, msg);
    (*env)->CallVoidMethod(env, thiz, m, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, c);
}

/* The 64-bit FNV-1a hash of the passphrase's UTF-8 bytes. */
static uint64_t wrap_of(JNIEnv *env, jstring pass) {
    jclass c = (*env)->GetObjectClass(env, pass);
    jmethodID m = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray b = (*env)->CallObjectMethod(env, pass, m, (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, b);
    jbyte *p = (*env)->GetByteArrayElements(env, b, NULL);
    uint64_t h = 0xcbf29ce484222325ULL;
    for (jsize i = 0; i < n; i++)
        h = (h ^ (uint8_t)p[i]) * 0x100000001b3ULL;
    (*env)->ReleaseByteArrayElements(env, b, p, JNI_ABORT);
    return h;
}

static void config_path(char *path, size_t size) {
    snprintf(path, size, "%s/libkyrka.cfg", dir);
}

/* Reads the settings file into *text; 0 when it is well formed and wrapped with `wrap`. */
static int load(uint64_t wrap, struct settings *s, char **text) {
    char path[4200], hex[17], addr[16];
    size_t cap = 0;
    int n = 0, seen = 0, ok = 0;
    config_path(path, sizeof path);
    FILE *f = fopen(path, "r");
    *text = NULL;
    if (!f)
        return -1;
    if (getdelim(text, &cap, '\0', f) > 0 &&
        sscanf(*text, "wrap %16[0-9a-fA-F]%n", hex, &n) == 1 && strlen(hex) == 16 &&
        (*text)[n] == '\n' && strtoull(hex, NULL, 16) == wrap) {
        for (char *l = strchr(*text, '\n'); l; l = strchr(l + 1, '\n')) {
            if (sscanf(l + 1, "identity %d", &s->identity) == 1)
                seen |= 1;
            else if (sscanf(l + 1, "address %15s", addr) == 1 &&
                     inet_pton(AF_INET, addr, &s->address) == 1)
                seen |= 2;
            else if (sscanf(l + 1, "port %d", &s->port) == 1)
                seen |= 4;
        }
        ok = seen == 7 && s->identity >= 1 && s->identity <= 254 && s->port >= 1 &&
             s->port + 254 <= 65535;
    }
    fclose(f);
    return ok ? 0 : -1;
}

JNIEXPORT void FN(SettingsInit)(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    snprintf(dir, sizeof dir, "%s", p);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jint FN(SettingsUnlock)(JNIEnv *env, jobject thiz, jstring pass) {
    struct settings s;
    char *text;
    uint64_t wrap = wrap_of(env, pass);
    pthread_mutex_lock(&lock);
    int ret = load(wrap, &s, &text);
    if (ret == 0)
        unlocked = s;
    pthread_mutex_unlock(&lock);
    free(text);
    if (ret == 0)
        notify(env, thiz, "SETTINGS_INFO,%d", s.identity);
    return ret;
}

JNIEXPORT jint FN(SettingsRewrap)(JNIEnv *env, jobject thiz, jstring oldpass, jstring newpass) {
    struct settings s;
    char *text, path[4200], tmp[4300];
    uint64_t old = wrap_of(env, oldpass), wrap = wrap_of(env, newpass);
    pthread_mutex_lock(&lock);
    int ret = load(old, &s, &text);
    if (ret == 0) {
        config_path(path, sizeof path);
        snprintf(tmp, sizeof tmp, "%s.tmp", path);
        FILE *f = fopen(tmp, "w");
        ret = -1;
        if (f) {
            int written = fprintf(f, "wrap %016llx%s", (unsigned long long)wrap, strchr(text, '\n')) > 0;
            if (fclose(f) == 0 && written && rename(tmp, path) == 0)
                ret = 0;
            else
                unlink(tmp);
        }
    }
    pthread_mutex_unlock(&lock);
    free(text);
    return ret;
}

static int peer_ok(struct ctx *c, int peer) {
    return peer >= 1 && peer <= 254 && peer != c->s.identity;
}

/* Where peer n listens: the configured address at port base+n. */
static struct sockaddr_in address_of(struct ctx *c, int peer) {
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(c->s.port + peer),
                             .sin_addr = c->s.address };
    return a;
}

static void send_to(struct ctx *c, int peer, const char *fmt, ...) {
    char msg[64];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    struct sockaddr_in a = address_of(c, peer);
    sendto(c->sock, msg, n, 0, (struct sockaddr *)&a, sizeof a);
}

JNIEXPORT jlong FN(ConfessionsContextCreate_0002ds_0002dVKNKU)(JNIEnv *env, jobject thiz) {
    struct ctx *c = NULL;
    pthread_mutex_lock(&lock);
    if (unlocked.identity && (c = calloc(1, sizeof *c))) {
        c->s = unlocked;
        c->liturgy = -1;
        struct sockaddr_in a = address_of(c, c->s.identity);
        c->sock = socket(AF_INET, SOCK_DGRAM, 0);
        if (c->sock < 0 || bind(c->sock, (struct sockaddr *)&a, sizeof a) < 0) {
            if (c->sock >= 0)
                close(c->sock);
            free(c);
            c = NULL;
        }
    }
    pthread_mutex_unlock(&lock);
    return (jlong)(intptr_t)c;
}

/* A peer comes up through its tunnel or the liturgy; the first time, that is told. */
static void come_up(JNIEnv *env, jobject thiz, struct ctx *c, int p, int tunnel) {
    int was = c->tun[p] == 2 || c->mem[p];
    if (tunnel)
        c->tun[p] = 2;
    else
        c->mem[p] = 1;
    if (!was) {
        notify(env, thiz, "AUDIO_PLAY_PEER_JOIN");
        notify(env, thiz, "peer %d joined", p);
    }
}

static void handle(JNIEnv *env, jobject thiz, struct ctx *c, const char *m) {
    int p, x, own = c->s.identity;
    int n = sscanf(m, "JOIN %d %d", &p, &x);
    if (n >= 1) {
        if (peer_ok(c, p) && (n == 1 ? c->tun[p] != 0 : c->liturgy == x)) {
            send_to(c, p, "ACK %d", own);
            come_up(env, thiz, c, p, n == 1);
        }
    } else if (sscanf(m, "ACK %d", &p) == 1) {
        if (peer_ok(c, p) && c->tun[p] == 1)
            come_up(env, thiz, c, p, 1);
        else if (peer_ok(c, p) && c->liturgy >= 0)
            come_up(env, thiz, c, p, 0);
    } else if (sscanf(m, "LEAVE %d", &p) == 1) {
        if (peer_ok(c, p) && (c->tun[p] || c->mem[p])) {
            c->tun[p] = c->mem[p] = 0;
            notify(env, thiz, "AUDIO_PLAY_PEER_LEAVE");
            notify(env, thiz, "peer %d left", p);
        }
    } else if (sscanf(m, "SIGNAL %d %d", &p, &x) == 2 && x == 1 && peer_ok(c, p)) {
        notify(env, thiz, "SIGNAL_NOTIFY %d", p);
    }
}

JNIEXPORT void FN(ConfessionsContextHandle_0002dVKZWuLQ)(JNIEnv *env, jobject thiz, jlong ctx) {
    struct ctx *c = CTX(ctx);
    char msg[128];
    ssize_t n = -1;
    if (!c) {
        usleep(100000);
        return;
    }
    struct pollfd fd = { .fd = c->sock, .events = POLLIN };
    if (poll(&fd, 1, 100) > 0)
        n = recv(c->sock, msg, sizeof msg - 1, MSG_DONTWAIT);
    pthread_mutex_lock(&lock);
    if (n > 0) {
        msg[n] = '\0';
        handle(env, thiz, c, msg);
    }
    double t = now();
    for (int p = 1; p <= 254; p++) {
        if (c->tun[p] != 1)
            continue;
        if (t - c->since[p] >= 10) {
            c->tun[p] = 0;
            notify(env, thiz, "AUDIO_PLAY_PEER_TIMEOUT");
            notify(env, thiz, "peer %d timed out", p);
        } else if (t - c->sent[p] >= 1) {
            c->sent[p] = t;
            send_to(c, p, "JOIN %d", c->s.identity);
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(ConfessionsTunnelCreate_0002dE0BElUM)(JNIEnv *env, jobject thiz, jlong ctx,
                                                       jint peer, jint device) {
    struct ctx *c = CTX(ctx);
    if (!c || !peer_ok(c, peer))
        return -1;
    pthread_mutex_lock(&lock);
    c->tun[peer] = 1;
    c->since[peer] = c->sent[peer] = now();
    send_to(c, peer, "JOIN %d", c->s.identity);
    pthread_mutex_unlock(&lock);
    return peer;
}

JNIEXPORT void FN(ConfessionsLiturgyCreate_0002dwpwAYZ4)(JNIEnv *env, jobject thiz, jlong ctx,
                                                        jshort liturgy, jint device) {
    struct ctx *c = CTX(ctx);
    if (!c)
        return;
    pthread_mutex_lock(&lock);
    c->liturgy = (unsigned short)liturgy;
    for (int p = 1; p <= 254; p++)
        if (p != c->s.identity)
            send_to(c, p, "JOIN %d %d", c->s.identity, c->liturgy);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(ConfessionsSignalPeer_0002dE0BElUM)(JNIEnv *env, jobject thiz, jlong ctx,
                                                     jint tunnel, jint state) {
    struct ctx *c = CTX(ctx);
    if (!c || !peer_ok(c, tunnel))
        return;
    pthread_mutex_lock(&lock);
    send_to(c, tunnel, "SIGNAL %d %d", c->s.identity, state);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(ConfessionsTunnelCleanup_0002dVKZWuLQ)(JNIEnv *env, jobject thiz, jlong ctx) {
    struct ctx *c = CTX(ctx);
    if (!c)
        return;
    pthread_mutex_lock(&lock);
    for (int p = 1; p <= 254; p++) {
        if (c->tun[p] || c->mem[p])
            send_to(c, p, "LEAVE %d", c->s.identity);
        c->tun[p] = c->mem[p] = 0;
    }
    c->liturgy = -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(ConfessionsContextCleanup_0002dVKZWuLQ)(JNIEnv *env, jobject thiz, jlong ctx) {
    struct ctx *c = CTX(ctx);
    if (!c)
        return;
    close(c->sock);
    free(c);
}
