/*
 * Stand-in for libvocoder, the maker's voice codec (not rebuilt: a small,
 * lossy stand-in). A 20 ms frame of 160 16-bit little-endian samples (320 bytes)
 * becomes 10 bytes: for each block of 16 samples one 8-bit level, the block's
 * mean absolute amplitude companded like mu-law (4-bit exponent, 4-bit mantissa).
 * Decoding gives each block a square wave (1 kHz at 8 kHz) of that amplitude,
 * so a decoded frame follows the loudness of the encoded one.
 */
#include <jni.h>

#define RAW_SIZE  320
#define CODE_SIZE 10
#define BLOCK     16                    /* samples per code byte */

static int encode_level(int m)          /* 0..32767 -> 8-bit code */
{
    int v = m + 16, e = 0;
    while ((v >> e) > 31)
        e++;
    return e << 4 | ((v >> e) & 15);
}

static int decode_level(int c)          /* 8-bit code -> 0..32767 */
{
    int e = c >> 4, v = ((16 | (c & 15)) << e) + (e ? 1 << (e - 1) : 0) - 16;
    return v > 32767 ? 32767 : v;
}

JNIEXPORT jint JNICALL Java_com_jaltatix_car_audio_Vocoder_Encode(JNIEnv *env, jobject thiz, jbyteArray raw, jbyteArray code)
{
    jbyte in[RAW_SIZE], out[CODE_SIZE];
    if (!raw || !code || (*env)->GetArrayLength(env, raw) < RAW_SIZE || (*env)->GetArrayLength(env, code) < CODE_SIZE)
        return 0;
    (*env)->GetByteArrayRegion(env, raw, 0, RAW_SIZE, in);
    for (int b = 0; b < CODE_SIZE; b++) {
        int sum = 0;
        for (int i = b * BLOCK; i < (b + 1) * BLOCK; i++) {
            int s = (short)((in[2 * i] & 0xff) | (in[2 * i + 1] & 0xff) << 8);
            sum += s < 0 ? -s : s;
        }
        sum /= BLOCK;
        out[b] = (jbyte)encode_level(sum > 32767 ? 32767 : sum);
    }
    (*env)->SetByteArrayRegion(env, code, 0, CODE_SIZE, out);
    return CODE_SIZE;
}

JNIEXPORT jint JNICALL Java_com_jaltatix_car_audio_Vocoder_Decode(JNIEnv *env, jobject thiz, jbyteArray code, jbyteArray raw)
{
    jbyte in[CODE_SIZE], out[RAW_SIZE];
    if (!code || !raw || (*env)->GetArrayLength(env, code) < CODE_SIZE || (*env)->GetArrayLength(env, raw) < RAW_SIZE)
        return 0;
    (*env)->GetByteArrayRegion(env, code, 0, CODE_SIZE, in);
    for (int b = 0; b < CODE_SIZE; b++) {
        int a = decode_level(in[b] & 0xff);
        for (int i = b * BLOCK; i < (b + 1) * BLOCK; i++) {
            int s = (i & 4) ? -a : a;   /* +a for 4 samples, -a for 4 */
            out[2 * i] = (jbyte)(s & 0xff);
            out[2 * i + 1] = (jbyte)((s >> 8) & 0xff);
        }
    }
    (*env)->SetByteArrayRegion(env, raw, 0, RAW_SIZE, out);
    return RAW_SIZE;
}
