/*
 * Stand-in for the native library jmmpg4enc, which can't be had. It is a small JNI library for
 * com.ibm.media.codec.video.mpg4.NativeEncoder that hands the real encoding on to libavcodec's
 * MPEG-4 Part 2 encoder, with a fixed quantizer, no B-frames and one thread.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/dict.h>
#include <libavutil/mathematics.h>

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    int quality;
} Encoder;

/* The Java field nativeData is an int, so it holds an index into this table plus one. */
#define MAX_ENCODERS 256
static Encoder *encoders[MAX_ENCODERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetFieldID(env, cls, name, sig);
}

/* The encoder of this Java object, or NULL; with detach it also leaves the table. */
static Encoder *lookup(JNIEnv *env, jobject self, int detach)
{
    int handle = (*env)->GetIntField(env, self, field(env, self, "nativeData", "I"));
    Encoder *e = NULL;
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= MAX_ENCODERS) {
        e = encoders[handle - 1];
        if (detach)
            encoders[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
    return e;
}

static jint callInt(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()I"));
}

static jobject callObject(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, name, sig));
}

/* A value of the YUVFormat format, or the given default where there is none. */
static jint formatValue(JNIEnv *env, jobject format, const char *name, jint dflt)
{
    jint v;
    if (format == NULL)
        return dflt;
    v = callInt(env, format, name);
    return v < 0 ? dflt : v;
}

static void setResult(JNIEnv *env, jobject self, jint length, jboolean done, jboolean inter)
{
    (*env)->SetIntField(env, self, field(env, self, "outputLength", "I"), length);
    (*env)->SetBooleanField(env, self, field(env, self, "frameDone", "Z"), done);
    (*env)->SetBooleanField(env, self, field(env, self, "interFrame", "Z"), inter);
}

static void freeEncoder(Encoder *e)
{
    avcodec_free_context(&e->ctx);
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    av_free(e);
}

JNIEXPORT jboolean JNICALL Java_com_ibm_media_codec_video_mpg4_NativeEncoder_closeNativeEncoder(
        JNIEnv *env, jobject self)
{
    Encoder *e = lookup(env, self, 1);
    if (e != NULL)
        freeEncoder(e);
    (*env)->SetIntField(env, self, field(env, self, "nativeData", "I"), 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_media_codec_video_mpg4_NativeEncoder_initNativeEncoder(
        JNIEnv *env, jobject self, jint type, jint mp4Mode, jfloat sourceFrameRate,
        jfloat targetFrameRate, jint bitRate, jint keyFrameInterval, jint mode, jint width,
        jint height, jint quantizer)
{
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
    AVDictionary *opts = NULL;
    double rate = targetFrameRate > 0 ? targetFrameRate
            : (sourceFrameRate > 0 ? sourceFrameRate : 15);
    Encoder *e;
    int i, ok;

    Java_com_ibm_media_codec_video_mpg4_NativeEncoder_closeNativeEncoder(env, self);
    if (codec == NULL || width <= 0 || height <= 0)
        return JNI_FALSE;
    e = av_mallocz(sizeof(Encoder));
    e->ctx = avcodec_alloc_context3(codec);
    e->frame = av_frame_alloc();
    e->pkt = av_packet_alloc();
    e->ctx->width = width;
    e->ctx->height = height;
    e->ctx->pix_fmt = AV_PIX_FMT_YUV420P;
    e->ctx->time_base = av_d2q(1 / rate, 65535);
    e->ctx->gop_size = keyFrameInterval > 0 ? keyFrameInterval : 15;
    e->ctx->max_b_frames = 0;
    e->ctx->thread_count = 1;
    e->ctx->flags |= AV_CODEC_FLAG_QSCALE;
    e->quality = FF_QP2LAMBDA * (quantizer < 1 ? 1 : (quantizer > 31 ? 31 : quantizer));
    e->ctx->global_quality = e->quality;
    /* key frames come only from the interval, not from scene changes */
    av_dict_set(&opts, "sc_threshold", "1000000000", 0);
    ok = avcodec_open2(e->ctx, codec, &opts) >= 0;
    av_dict_free(&opts);
    e->frame->format = AV_PIX_FMT_YUV420P;
    e->frame->width = width;
    e->frame->height = height;
    e->frame->pts = -1;
    if (ok)
        ok = av_frame_get_buffer(e->frame, 0) >= 0;
    pthread_mutex_lock(&lock);
    for (i = 0; ok && i < MAX_ENCODERS && encoders[i] != NULL; i++)
        ;
    ok = ok && i < MAX_ENCODERS;
    if (ok)
        encoders[i] = e;
    pthread_mutex_unlock(&lock);
    if (!ok) {
        freeEncoder(e);
        return JNI_FALSE;
    }
    (*env)->SetIntField(env, self, field(env, self, "nativeData", "I"), i + 1);
    return JNI_TRUE;
}

/* Copies rows of one plane from the Java bytes into the frame. */
static void copyPlane(const jbyte *src, int srcStride, uint8_t *dst, int dstStride, int w, int h)
{
    int y;
    for (y = 0; y < h; y++)
        memcpy(dst + y * dstStride, src + y * srcStride, w);
}

/* Length of the leading headers that JavaDecoder doesn't take: up to the first VOL, GOV or VOP. */
static int leadingHeaders(const uint8_t *p, int size)
{
    int i;
    for (i = 0; i + 3 < size; i++) {
        if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1
                && ((p[i + 3] & 0xf0) == 0x20 || p[i + 3] == 0xb3 || p[i + 3] == 0xb6))
            return i;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_media_codec_video_mpg4_NativeEncoder_encodeFrameNative(
        JNIEnv *env, jobject self, jobject in, jobject out)
{
    Encoder *e = lookup(env, self, 0);
    jobject format, inData, outData;
    jint w, h, offset, strideY, strideUV, offY, offU, offV, length, outLength, skip;
    jbyte *src;
    jsize inLength;
    long lastY, lastUV;
    int ret;

    setResult(env, self, -1, JNI_TRUE, JNI_TRUE);
    if (e == NULL)
        return JNI_FALSE;
    w = e->ctx->width;
    h = e->ctx->height;
    inData = callObject(env, in, "getData", "()Ljava/lang/Object;");
    outData = callObject(env, out, "getData", "()Ljava/lang/Object;");
    if (inData == NULL || outData == NULL
            || !(*env)->IsInstanceOf(env, inData, (*env)->FindClass(env, "[B"))
            || !(*env)->IsInstanceOf(env, outData, (*env)->FindClass(env, "[B")))
        return JNI_FALSE;
    format = callObject(env, in, "getFormat", "()Ljavax/media/Format;");
    if (format != NULL && !(*env)->IsInstanceOf(env, format,
            (*env)->FindClass(env, "javax/media/format/YUVFormat")))
        format = NULL;
    offset = callInt(env, in, "getOffset");
    strideY = formatValue(env, format, "getStrideY", w);
    strideUV = formatValue(env, format, "getStrideUV", w / 2);
    offY = formatValue(env, format, "getOffsetY", 0);
    offU = formatValue(env, format, "getOffsetU", w * h);
    offV = formatValue(env, format, "getOffsetV", w * h + (w / 2) * (h / 2));

    /* every byte read must lie inside the input array */
    inLength = (*env)->GetArrayLength(env, (jarray) inData);
    lastY = (long) offset + offY + (long) strideY * (h - 1) + w;
    lastUV = (long) offset + (offU > offV ? offU : offV) + (long) strideUV * (h / 2 - 1) + w / 2;
    if (offset < 0 || lastY > inLength || lastUV > inLength)
        return JNI_FALSE;

    if (av_frame_make_writable(e->frame) < 0)
        return JNI_FALSE;
    src = (*env)->GetByteArrayElements(env, (jbyteArray) inData, NULL);
    copyPlane(src + offset + offY, strideY, e->frame->data[0], e->frame->linesize[0], w, h);
    copyPlane(src + offset + offU, strideUV, e->frame->data[1], e->frame->linesize[1], w / 2, h / 2);
    copyPlane(src + offset + offV, strideUV, e->frame->data[2], e->frame->linesize[2], w / 2, h / 2);
    (*env)->ReleaseByteArrayElements(env, (jbyteArray) inData, src, JNI_ABORT);
    e->frame->quality = e->quality;
    e->frame->pts++;

    if (avcodec_send_frame(e->ctx, e->frame) < 0)
        return JNI_FALSE;
    ret = avcodec_receive_packet(e->ctx, e->pkt);
    if (ret < 0)
        return ret == AVERROR(EAGAIN) ? JNI_TRUE : JNI_FALSE;

    skip = leadingHeaders(e->pkt->data, e->pkt->size);
    length = e->pkt->size - skip;
    outLength = (*env)->GetArrayLength(env, (jarray) outData);
    if (length > outLength)
        length = outLength;
    (*env)->SetByteArrayRegion(env, (jbyteArray) outData, 0, length,
            (const jbyte *) e->pkt->data + skip);
    setResult(env, self, length, JNI_TRUE, (e->pkt->flags & AV_PKT_FLAG_KEY) == 0);
    av_packet_unref(e->pkt);
    return JNI_TRUE;
}
