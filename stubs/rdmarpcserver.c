/*
 * Stand-in for the native RDMA server library librdmarpcserver.so: there is no RDMA device or
 * runtime on this machine, so the natives of kafka.network.RdmaServer that the project calls are
 * written here over TCP on this machine. Each message travels as a 4-byte big-endian length
 * followed by that many bytes. An endpoint is one accepted TCP connection; its id is unique in
 * the process. A send is complete when ucrSend returns.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define WAIT_MS 150

struct ep {
    int fd;             /* -1 once closed */
    int busy;           /* a poller is reading a message from it */
    pthread_mutex_t send_lock;
};

struct listener {
    int port;
    int fd;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct ep **eps;         /* indexed by endpoint id */
static int num_eps, cap_eps;
static struct listener *listeners;
static int num_listeners;
static int next_poll;

/* Reads, or writes, all len bytes; -1 when the connection fails or is closed. */
static int transfer_full(int fd, char *p, size_t len, int writing) {
    while (len > 0) {
        ssize_t n = writing ? send(fd, p, len, MSG_NOSIGNAL) : recv(fd, p, len, MSG_WAITALL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -1;
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

static jobject new_direct_buffer(JNIEnv *env, jint size) {
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID allocate = (*env)->GetStaticMethodID(env, cls, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    return (*env)->CallStaticObjectMethod(env, cls, allocate, size);
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static void set_object(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig), value);
}

static struct ep *find_ep(int ep_id) {
    pthread_mutex_lock(&lock);
    struct ep *e = ep_id >= 0 && ep_id < num_eps ? eps[ep_id] : NULL;
    pthread_mutex_unlock(&lock);
    return e;
}

static void drop_ep(struct ep *e) {
    pthread_mutex_lock(&e->send_lock);
    if (e->fd >= 0) close(e->fd);
    e->fd = -1;
    pthread_mutex_unlock(&e->send_lock);
}

/* Listens on the port on first use; -1 when it can't. */
static int listener_fd(const char *addr, int port) {
    int fd = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < num_listeners; i++)
        if (listeners[i].port == port) fd = listeners[i].fd;
    if (fd < 0) {
        struct sockaddr_in sa;
        int one = 1;
        memset(&sa, 0, sizeof(sa));
        sa.sin_family = AF_INET;
        sa.sin_port = htons((uint16_t) port);
        if (inet_pton(AF_INET, *addr ? addr : "127.0.0.1", &sa.sin_addr) == 1
                && (fd = socket(AF_INET, SOCK_STREAM, 0)) >= 0) {
            setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
            if (bind(fd, (struct sockaddr *) &sa, sizeof(sa)) == 0 && listen(fd, 64) == 0) {
                listeners = realloc(listeners, sizeof(*listeners) * (num_listeners + 1));
                listeners[num_listeners].port = port;
                listeners[num_listeners++].fd = fd;
            } else {
                perror("rdmarpcserver stand-in: listen");
                close(fd);
                fd = -1;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return fd;
}

JNIEXPORT jint JNICALL Java_kafka_network_RdmaServer_ucrOpen(JNIEnv *env, jclass cls, jint devNum) {
    return devNum >= 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_kafka_network_RdmaServer_ucrOpenByName(JNIEnv *env, jclass cls, jstring devName) {
    return devName != NULL && (*env)->GetStringLength(env, devName) > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_kafka_network_RdmaServer_ucrInit(JNIEnv *env, jclass cls, jint threadId, jint roceEnabled) {
    return 0;
}

JNIEXPORT jobject JNICALL Java_kafka_network_RdmaServer_ucrExchangeEp(JNIEnv *env, jclass cls, jint opcode,
        jint contextId, jstring addr_cstring, jint port, jobject inEp) {
    const char *addr = (*env)->GetStringUTFChars(env, addr_cstring, NULL);
    int lfd = listener_fd(addr, port);
    (*env)->ReleaseStringUTFChars(env, addr_cstring, addr);
    if (lfd < 0) {
        usleep(WAIT_MS * 1000);
        return NULL;
    }
    struct pollfd pfd = { lfd, POLLIN, 0 };
    if (poll(&pfd, 1, WAIT_MS) <= 0) return NULL;
    struct sockaddr_in peer;
    socklen_t peer_len = sizeof(peer);
    int fd = accept(lfd, (struct sockaddr *) &peer, &peer_len);
    if (fd < 0) return NULL;
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));

    struct ep *e = calloc(1, sizeof(*e));
    e->fd = fd;
    pthread_mutex_init(&e->send_lock, NULL);
    pthread_mutex_lock(&lock);
    if (num_eps == cap_eps) {
        cap_eps = cap_eps ? cap_eps * 2 : 64;
        eps = realloc(eps, sizeof(*eps) * cap_eps);
    }
    int ep_id = num_eps;
    eps[num_eps++] = e;
    pthread_mutex_unlock(&lock);

    char ip[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &peer.sin_addr, ip, sizeof(ip));
    set_int(env, inEp, "epId", ep_id);
    set_object(env, inEp, "clientIP", "Ljava/lang/String;", (*env)->NewStringUTF(env, ip));
    set_int(env, inEp, "clientPort", ntohs(peer.sin_port));
    return inEp;
}

JNIEXPORT jobject JNICALL Java_kafka_network_RdmaServer_ucrEpPolling(JNIEnv *env, jclass cls, jint contextId,
        jint numEps, jobject buf) {
    /* claim the open endpoints that no other poller is reading */
    pthread_mutex_lock(&lock);
    int n = 0;
    struct pollfd *pfds = malloc(sizeof(*pfds) * (num_eps + 1));
    int *ids = malloc(sizeof(*ids) * (num_eps + 1));
    for (int k = 0; k < num_eps; k++) {
        int i = (next_poll + k) % num_eps;
        if (eps[i]->fd >= 0 && !eps[i]->busy) {
            eps[i]->busy = 1;
            pfds[n].fd = eps[i]->fd;
            pfds[n].events = POLLIN;
            pfds[n].revents = 0;
            ids[n++] = i;
        }
    }
    if (num_eps > 0) next_poll = (next_poll + 1) % num_eps;
    pthread_mutex_unlock(&lock);

    jobject result = NULL;
    if (n == 0) {
        usleep(WAIT_MS * 1000);
    } else if (poll(pfds, n, WAIT_MS) > 0) {
        for (int k = 0; k < n; k++) {
            if (!pfds[k].revents) continue;
            struct ep *e = find_ep(ids[k]);
            uint32_t len;
            jobject data = NULL;
            if (transfer_full(e->fd, (char *) &len, 4, 0) == 0) {
                len = ntohl(len);
                data = new_direct_buffer(env, (jint) len);
                if (data != NULL && len > 0 && transfer_full(e->fd, (*env)->GetDirectBufferAddress(env, data), len, 0) != 0)
                    data = NULL;
            }
            if (data == NULL) {
                (*env)->ExceptionClear(env);
                drop_ep(e);     /* the peer closed, or sent a broken frame */
                continue;
            }
            set_int(env, buf, "epId", ids[k]);
            set_object(env, buf, "buffer", "Ljava/nio/ByteBuffer;", data);
            result = buf;
            break;
        }
    }

    pthread_mutex_lock(&lock);
    for (int k = 0; k < n; k++) eps[ids[k]]->busy = 0;
    pthread_mutex_unlock(&lock);
    free(pfds);
    free(ids);
    return result;
}

/* Ends the endpoint's connection; the poll that next reads it sees the end and drops it. */
JNIEXPORT jint JNICALL Java_kafka_network_RdmaServer_ucrDestroyEp(JNIEnv *env, jclass cls, jint contextId, jint epId) {
    struct ep *e = find_ep(epId);
    if (e == NULL) return -1;
    pthread_mutex_lock(&e->send_lock);
    int ret = e->fd >= 0 ? shutdown(e->fd, SHUT_RDWR) : -1;
    pthread_mutex_unlock(&e->send_lock);
    return ret;
}

JNIEXPORT jobject JNICALL Java_kafka_network_RdmaServer_getBuffer(JNIEnv *env, jclass cls, jint contextId,
        jint length, jint epId, jint msg_size) {
    return new_direct_buffer(env, msg_size);
}

JNIEXPORT jint JNICALL Java_kafka_network_RdmaServer_ucrSend(JNIEnv *env, jclass cls, jint epId, jobject reqBuffer,
        jint offset, jint buffLen, jint contextId) {
    struct ep *e = find_ep(epId);
    char *data = (*env)->GetDirectBufferAddress(env, reqBuffer);
    if (e == NULL || data == NULL || offset < 0 || buffLen < 0) return -1;
    uint32_t len = htonl((uint32_t) buffLen);
    int ret = -1;
    pthread_mutex_lock(&e->send_lock);
    if (e->fd >= 0 && transfer_full(e->fd, (char *) &len, 4, 1) == 0
            && transfer_full(e->fd, data + offset, (size_t) buffLen, 1) == 0)
        ret = 0;
    pthread_mutex_unlock(&e->send_lock);
    /* the send is done: release the pooled buffer by marking it IDLE */
    if (ret == 0 && offset >= 4)
        memset(data, 0, 4);
    return ret;
}
