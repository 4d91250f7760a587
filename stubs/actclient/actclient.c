/*
 * Stand-in for the ACT client's native part (libactclient.so): the natives that the Java code
 * calls, and no others. It keeps the client's settings, and for the VPN asks the registered
 * ActVpnService for a tunnel from a thread of its own, as the real client does once its
 * accelerator answers: a returned fd > 0 means connected (ACT_EVENT_VPN_START), else
 * ACT_EVENT_VPN_FAILED; vpnDisconnect and actStop drop it (ACT_EVENT_VPN_STOP).
 * No accelerator is contacted and no traffic is carried.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define ACT_EVENT_VPN_START 105
#define ACT_EVENT_VPN_STOP 106
#define ACT_EVENT_VPN_FAILED 107

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject event_handler; /* IActEventHandler, global ref */
static jobject vpn_service;   /* ActVpnService, global ref */
static int tun_fd;
static int started;
static char device_id[128], data_path[512], accelerator[256];

static jclass log_class;       /* android.util.Log, global ref */
static jmethodID log_i;

/* Logs through android.util.Log, as the client does through the Android log. */
#define LOG(...) do { char msg_[700]; snprintf(msg_, sizeof msg_, __VA_ARGS__); log_line(env, msg_); } while (0)

static void log_line(JNIEnv *env, const char *msg)
{
    (*env)->CallStaticIntMethod(env, log_class, log_i, (*env)->NewStringUTF(env, "actclient"),
            (*env)->NewStringUTF(env, msg));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    /* Looked up here: a thread that the client starts itself can't find the app's classes. */
    log_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/util/Log"));
    log_i = (*env)->GetStaticMethodID(env, log_class, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    return JNI_VERSION_1_6;
}

static void copy_string(JNIEnv *env, jstring s, char *dst, size_t size)
{
    const char *chars;
    dst[0] = '\0';
    if (s == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void replace_ref(JNIEnv *env, jobject *ref, jobject obj)
{
    pthread_mutex_lock(&lock);
    if (*ref != NULL)
        (*env)->DeleteGlobalRef(env, *ref);
    *ref = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_unlock(&lock);
}

static void send_event(JNIEnv *env, int event)
{
    jobject handler;
    pthread_mutex_lock(&lock);
    handler = event_handler != NULL ? (*env)->NewLocalRef(env, event_handler) : NULL;
    pthread_mutex_unlock(&lock);
    if (handler == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, handler);
    jmethodID mid = (*env)->GetMethodID(env, cls, "actEvent", "(I)V");
    if (mid != NULL)
        (*env)->CallVoidMethod(env, handler, mid, event);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, handler);
}

/* Drops the tunnel, telling the handler when there was one. */
static void disconnect(JNIEnv *env)
{
    int had_tunnel;
    pthread_mutex_lock(&lock);
    had_tunnel = tun_fd > 0;
    tun_fd = 0;
    pthread_mutex_unlock(&lock);
    if (had_tunnel)
        send_event(env, ACT_EVENT_VPN_STOP);
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActAPI_actAPIPrepare(JNIEnv *env, jclass cls)
{
    LOG("actAPIPrepare");
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActAPI_actSetDeviceId(JNIEnv *env, jclass cls, jstring id)
{
    copy_string(env, id, device_id, sizeof device_id);
    LOG("device id %s", device_id);
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActAPI_setActEventHandler(JNIEnv *env, jclass cls, jobject handler)
{
    replace_ref(env, &event_handler, handler);
    LOG("event handler set");
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActAPI_actAPIInitNative(JNIEnv *env, jclass cls, jstring app_id, jstring vpn_code)
{
    char code[128];
    copy_string(env, app_id, data_path, sizeof data_path);
    copy_string(env, vpn_code, code, sizeof code);
    LOG("init, data dir %s, vpn code %s", data_path, code);
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActAPI_initializeActClient(JNIEnv *env, jclass cls, jstring path)
{
    copy_string(env, path, data_path, sizeof data_path);
    LOG("client initialized, data dir %s", data_path);
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActAPI_changeAccelerator(JNIEnv *env, jclass cls, jstring accel)
{
    copy_string(env, accel, accelerator, sizeof accelerator);
    LOG("accelerator %s", accelerator);
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActAPI_actStart(JNIEnv *env, jclass cls)
{
    started = 1;
    LOG("started, device %s, accelerator %s", device_id, accelerator);
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActAPI_actStop(JNIEnv *env, jclass cls)
{
    disconnect(env);
    started = 0;
    LOG("stopped");
}

JNIEXPORT jboolean JNICALL Java_com_weltadex_dash_actclient_ActAPI_isVpnConnected(JNIEnv *env, jclass cls)
{
    int connected;
    pthread_mutex_lock(&lock);
    connected = tun_fd > 0;
    pthread_mutex_unlock(&lock);
    return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActVpnService_setTunInterfaceCallbacks(JNIEnv *env, jobject service)
{
    replace_ref(env, &vpn_service, service);
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActVpnService_setSockProtectCallback(JNIEnv *env, jobject service)
{
    replace_ref(env, &vpn_service, service);
}

/* Asks the service for the tunnel, as the client does once its accelerator has answered. */
static void *connect_thread(void *arg)
{
    JNIEnv *env;
    jobject service;
    usleep(500 * 1000); /* the accelerator's handshake */
    if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != JNI_OK)
        return NULL;

    pthread_mutex_lock(&lock);
    service = vpn_service != NULL ? (*env)->NewLocalRef(env, vpn_service) : NULL;
    pthread_mutex_unlock(&lock);

    int fd = 0;
    if (service != NULL) {
        jclass cls = (*env)->GetObjectClass(env, service);
        jmethodID mid = (*env)->GetMethodID(env, cls, "prepare_and_start_vpn_callback",
                "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;ILjava/lang/String;I)I");
        if (mid != NULL)
            fd = (*env)->CallIntMethod(env, service, mid, (*env)->NewStringUTF(env, "tun0"),
                    (*env)->NewStringUTF(env, "10.8.0.2"), 32, (*env)->NewStringUTF(env, "0.0.0.0"), 0,
                    (*env)->NewStringUTF(env, "0.0.0.0"), 1500);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            fd = 0;
        }
    }

    pthread_mutex_lock(&lock);
    tun_fd = fd > 0 ? fd : 0;
    pthread_mutex_unlock(&lock);
    LOG("vpn %s, tun fd %d", fd > 0 ? "connected" : "failed", fd);
    send_event(env, fd > 0 ? ACT_EVENT_VPN_START : ACT_EVENT_VPN_FAILED);

    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActVpnService_vpnConnect(JNIEnv *env, jclass cls)
{
    pthread_t thread;
    LOG("vpnConnect");
    if (pthread_create(&thread, NULL, connect_thread, NULL) == 0)
        pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_weltadex_dash_actclient_ActVpnService_vpnDisconnect(JNIEnv *env, jclass cls)
{
    LOG("vpnDisconnect");
    disconnect(env);
}
