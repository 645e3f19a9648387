/*
 * Stand-in for the native audio engine "liveEffect" (not served; JNI of
 * com.tortefen.karacore.BridgeToSuperpowered). It does the file work for real on the app's
 * .raw files (a 44-byte header ".raw" + little-endian int32 header length, sample rate,
 * channels, bits, then 16-bit little-endian PCM): decode (through Debian's ffmpeg), volume,
 * vocal-only volume, resample, merge, effects (gain, echo), level and silence analysis.
 * The audio device is stood in for: a clock runs while "playing" or "recording", a take
 * records the silence of a machine with no microphone, and the latency detector answers
 * the loopback latency of one buffer each way.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define HDR 44
#define J(name) Java_com_tortefen_karacore_BridgeToSuperpowered_##name

typedef struct { int rate, channels; long frames; short *pcm; } Audio;

static float props[32];
static int fxOn[16];
static float fxVal[16][8];
static char pcmPath[1024];
static int coreRate = 44100, bufferFrames = 512, recordingInput, running, paused;
static double startAt, pausedAt, offset;

static double now(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec + t.tv_nsec / 1e9; }
static double elapsed(void) { if (!running) return offset; return (paused ? pausedAt : now()) - startAt + offset; }

static long takeFrames;
/* While a take runs, pcm.dat grows with the silence the absent microphone gives, up to the clock. */
static void capture(void) {
    if (!running || !recordingInput || !pcmPath[0]) return;
    long want = (long)(elapsed() * coreRate);
    if (want <= takeFrames) return;
    FILE *f = fopen(pcmPath, "ab"); if (!f) return;
    short *z = calloc((want - takeFrames) * 2, 2);
    takeFrames += fwrite(z, 4, want - takeFrames, f); free(z); fclose(f);
}

static void putLe(unsigned char *p, int v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static int getLe(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | p[3] << 24; }

static int readRaw(const char *path, Audio *a) {
    FILE *f = fopen(path, "rb"); unsigned char h[HDR];
    if (!f) return 0;
    if (fread(h, 1, HDR, f) != HDR || memcmp(h, ".raw", 4)) { fclose(f); return 0; }
    int hl = getLe(h + 4); a->rate = getLe(h + 8); a->channels = getLe(h + 12);
    if (a->channels < 1 || a->channels > 2 || hl < HDR) { fclose(f); return 0; }
    fseek(f, 0, SEEK_END); long n = (ftell(f) - hl) / 2; fseek(f, hl, SEEK_SET);
    a->frames = n / a->channels; a->pcm = malloc((n ? n : 1) * 2);
    a->frames = fread(a->pcm, 2 * a->channels, a->frames, f); fclose(f); return 1;
}

static int writeRaw(const char *path, const Audio *a) {
    FILE *f = fopen(path, "wb"); unsigned char h[HDR] = ".raw";
    if (!f) return 0;
    putLe(h + 4, HDR); putLe(h + 8, a->rate); putLe(h + 12, a->channels); putLe(h + 16, 16);
    int ok = fwrite(h, 1, HDR, f) == HDR && fwrite(a->pcm, 2 * a->channels, a->frames, f) == (size_t)a->frames;
    return fclose(f) == 0 && ok;
}

static short clip(double v) { return v > 32767 ? 32767 : v < -32768 ? -32768 : (short)v; }
static double sampleAt(const Audio *a, long frame, int ch) {
    if (frame < 0 || frame >= a->frames) return 0;
    return a->pcm[frame * a->channels + (a->channels == 2 ? ch : 0)];
}

/* Level in dB (full scale) of each 50 ms window. */
static int windowLevels(const Audio *a, float **out, double *winSec) {
    long win = a->rate / 20; if (win < 1) win = 1;
    int n = (int)((a->frames + win - 1) / win); *out = malloc(sizeof(float) * (n ? n : 1)); *winSec = 0.05;
    for (int w = 0; w < n; w++) {
        double s = 0; long c = 0;
        for (long i = w * win; i < (w + 1) * win && i < a->frames; i++)
            for (int ch = 0; ch < a->channels; ch++) { double v = a->pcm[i * a->channels + ch] / 32768.0; s += v * v; c++; }
        double rms = c ? sqrt(s / c) : 0;
        (*out)[w] = rms > 1e-6 ? (float)(20 * log10(rms)) : -120.f;
    }
    return n;
}

static jstring str(JNIEnv *e, const char *s) { return (*e)->NewStringUTF(e, s); }
#define CSTR(v, js) const char *v = (*env)->GetStringUTFChars(env, js, 0)
#define FREE(v, js) (*env)->ReleaseStringUTFChars(env, js, v)

JNIEXPORT void JNICALL J(initSuperpowered)(JNIEnv *env, jclass c, jstring p) {}
JNIEXPORT void JNICALL J(setProperty)(JNIEnv *env, jclass c, jint i, jfloat v) { if (i >= 0 && i < 32) props[i] = v; }
JNIEXPORT jfloat JNICALL J(getProperty)(JNIEnv *env, jobject o, jint i) { return i == 2 && running ? -120.f : (i >= 0 && i < 32 ? props[i] : 0); }
JNIEXPORT void JNICALL J(setPlayerDestroyed)(JNIEnv *env, jclass c) { capture(); running = 0; offset = 0; }
JNIEXPORT void JNICALL J(onFxEnable)(JNIEnv *env, jobject o, jint i, jboolean on) { if (i >= 0 && i < 16) fxOn[i] = on; }
JNIEXPORT void JNICALL J(onFxValue)(JNIEnv *env, jobject o, jint i, jint p, jfloat v) { if (i >= 0 && i < 16 && p >= 0 && p < 8) fxVal[i][p] = v; }
JNIEXPORT void JNICALL J(setPCMFilePath)(JNIEnv *env, jobject o, jstring p) { CSTR(s, p); snprintf(pcmPath, sizeof pcmPath, "%s", s); FREE(s, p); }
JNIEXPORT void JNICALL J(setMicOut)(JNIEnv *env, jobject o, jboolean b) {}
JNIEXPORT void JNICALL J(setIsFullMusic)(JNIEnv *env, jobject o, jboolean b) {}
JNIEXPORT void JNICALL J(setDuetVoice1)(JNIEnv *env, jobject o, jstring p, jfloat a, jfloat b, jboolean c) {}
JNIEXPORT void JNICALL J(setDuetVoice1StartTime)(JNIEnv *env, jobject o, jfloat t) {}
JNIEXPORT void JNICALL J(setUseSoundcard)(JNIEnv *env, jobject o, jint t) {}
JNIEXPORT jfloat JNICALL J(getElapsed)(JNIEnv *env, jobject o) { capture(); return (jfloat)elapsed(); }
JNIEXPORT void JNICALL J(createKaraokeCore)(JNIEnv *env, jobject o, jint rate) { coreRate = rate > 0 ? rate : 44100; running = 0; offset = 0; }
JNIEXPORT void JNICALL J(destroyKaraokeCore)(JNIEnv *env, jobject o) { running = 0; offset = 0; memset(fxOn, 0, sizeof fxOn); }
JNIEXPORT void JNICALL J(initKaraokeSystem)(JNIEnv *env, jobject o, jint len, jboolean on) {}
JNIEXPORT void JNICALL J(syncToClock)(JNIEnv *env, jobject o, jfloat t, jfloat lat) { offset = t; startAt = paused ? pausedAt : now(); }
JNIEXPORT void JNICALL J(pause)(JNIEnv *env, jobject o) { capture(); if (running && !paused) { paused = 1; pausedAt = now(); } }
JNIEXPORT void JNICALL J(resume)(JNIEnv *env, jobject o) { if (running && paused) { startAt += now() - pausedAt; paused = 0; } }

JNIEXPORT jboolean JNICALL J(startRecording)(JNIEnv *env, jobject o, jboolean in, jboolean mon, jint type, jboolean pb) {
    if (type > 0) bufferFrames = type;
    recordingInput = in; running = 1; paused = 0; offset = 0; startAt = now();
    if (in && pcmPath[0]) { Audio a = { coreRate, 2, 0, 0 }; short z[4] = {0}; a.pcm = z; writeRaw(pcmPath, &a); takeFrames = 0; }
    return JNI_TRUE;
}

/* Ends a take: the machine has no microphone, so the take is the silence of its length. */
JNIEXPORT void JNICALL J(stopRecording)(JNIEnv *env, jobject o) {
    capture();
    running = 0; recordingInput = 0;
}

JNIEXPORT jboolean JNICALL J(isDone)(JNIEnv *env, jobject o) {
    if (!running || recordingInput) return JNI_FALSE;
    FILE *f = fopen(pcmPath, "rb"); unsigned char h[HDR];
    if (!f) return JNI_TRUE;
    int ok = fread(h, 1, HDR, f) == HDR; fseek(f, 0, SEEK_END); long size = ftell(f); fclose(f);
    if (!ok || getLe(h + 8) <= 0 || getLe(h + 12) <= 0) return JNI_TRUE;
    return elapsed() >= (double)(size - getLe(h + 4)) / (2 * getLe(h + 12)) / getLe(h + 8);
}

/* The waveform at the clock's position: the played file, or the silent microphone. */
JNIEXPORT jbyteArray JNICALL J(getRealtimeAudioData)(JNIEnv *env, jobject o) {
    jbyteArray out = (*env)->NewByteArray(env, 512); jbyte buf[512] = {0};
    Audio a;
    if (running && !recordingInput && readRaw(pcmPath, &a)) {
        long f0 = (long)(elapsed() * a.rate);
        for (int i = 0; i < 512; i++) buf[i] = (jbyte)((int)sampleAt(&a, f0 + i, 0) >> 8);
        free(a.pcm);
    }
    (*env)->SetByteArrayRegion(env, out, 0, 512, buf); return out;
}

JNIEXPORT jstring JNICALL J(getScoreDetail)(JNIEnv *env, jobject o) {
    char s[256]; Audio a; double energy = 0, smooth = 0, dur = elapsed(); long waves = 0;
    if (readRaw(pcmPath, &a)) {
        float *lv; double w; int n = windowLevels(&a, &lv, &w);
        for (int i = 0; i < n; i++) { double v = pow(10, lv[i] / 20); energy += v; if (i) smooth += fabs(lv[i] - lv[i - 1]); if (lv[i] > -40) waves++; }
        if (n) { energy /= n; smooth /= n; }
        dur = a.frames / (double)a.rate; free(lv); free(a.pcm);
    }
    snprintf(s, sizeof s, "{\"energy\":%.4f,\"smooth\":%.4f,\"duration\":%.3f,\"energyas\":%.4f,\"wavenums\":%ld}", energy, smooth, dur, energy * dur, waves);
    return str(env, s);
}

JNIEXPORT jint JNICALL J(getLatencyValue)(JNIEnv *env, jobject o) { return (jint)(2000.0 * bufferFrames / coreRate + 0.5); }
JNIEXPORT void JNICALL J(startLatencyDetector)(JNIEnv *env, jobject o, jstring p) {}
JNIEXPORT void JNICALL J(stopLatencyDetector)(JNIEnv *env, jobject o) {}
JNIEXPORT jboolean JNICALL J(detectVoice1Lyric)(JNIEnv *env, jobject o, jstring s, jstring d) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL J(decryptSelfieVideo)(JNIEnv *env, jobject o, jstring s, jstring d) { return JNI_FALSE; }

/* env (10th percentile), mean and max window levels, packed as in unpackLevelLow/Mid/High. */
JNIEXPORT jint JNICALL J(detectVolumeLevel)(JNIEnv *env, jobject o, jstring p) {
    CSTR(path, p); Audio a; int ok = readRaw(path, &a); FREE(path, p);
    if (!ok) return 0;
    float *lv; double w; int n = windowLevels(&a, &lv, &w), k = 0; double sum = 0, mx = -120;
    float *loud = malloc(sizeof(float) * (n ? n : 1));
    for (int i = 0; i < n; i++) if (lv[i] > -100) { loud[k++] = lv[i]; sum += lv[i]; if (lv[i] > mx) mx = lv[i]; }
    double mean = k ? sum / k : -102.3, envl = -102.3;
    if (k) { for (int i = 1; i < k; i++) for (int j = i; j > 0 && loud[j] < loud[j - 1]; j--) { float t = loud[j]; loud[j] = loud[j - 1]; loud[j - 1] = t; } envl = loud[k / 10]; }
    if (!k) mx = -102.3;
    free(lv); free(loud); free(a.pcm);
    int l = (int)fmin(1023, -envl * 10 + .5), m = (int)fmin(1023, -mean * 10 + .5), h = (int)fmin(1023, -mx * 10 + .5);
    return l | m << 10 | h << 20;
}

/* Begin/end pairs (seconds) of stretches of at least half a second below thresholdDb. */
JNIEXPORT jfloatArray JNICALL J(detectSilentMap)(JNIEnv *env, jobject o, jstring p, jfloat meanDb, jfloat thresholdDb) {
    CSTR(path, p); Audio a; int ok = readRaw(path, &a); FREE(path, p);
    if (!ok) return 0;
    float *lv; double w; int n = windowLevels(&a, &lv, &w), k = 0; float *pairs = malloc(sizeof(float) * (n + 2));
    for (int i = 0; i < n;) {
        if (lv[i] >= thresholdDb) { i++; continue; }
        int j = i; while (j < n && lv[j] < thresholdDb) j++;
        if ((j - i) * w >= 0.5) { pairs[k++] = (float)(i * w); pairs[k++] = (float)(j * w); }
        i = j;
    }
    jfloatArray out = (*env)->NewFloatArray(env, k); (*env)->SetFloatArrayRegion(env, out, 0, k, pairs);
    free(pairs); free(lv); free(a.pcm); return out;
}

static jboolean transform(JNIEnv *env, jstring in, jstring out, int rate, double gain, double gateDb) {
    CSTR(ip, in); CSTR(op, out); Audio a, b; int ok = readRaw(ip, &a);
    if (ok) {
        float *lv = 0; double w = 0; if (gateDb > -999) windowLevels(&a, &lv, &w);
        b.rate = rate > 0 ? rate : a.rate; b.channels = a.channels;
        b.frames = (long)((double)a.frames * b.rate / a.rate); b.pcm = malloc(b.frames * a.channels * 2 + 2);
        for (long i = 0; i < b.frames; i++) {
            double t = (double)i * a.rate / b.rate; long f = (long)t; double fr = t - f;
            double g = gain; if (lv && lv[(long)(t / a.rate / w)] < gateDb) g = 1;
            for (int ch = 0; ch < a.channels; ch++)
                b.pcm[i * a.channels + ch] = clip(g * ((1 - fr) * sampleAt(&a, f, ch) + fr * sampleAt(&a, f + 1, ch)));
        }
        ok = writeRaw(op, &b); free(b.pcm); free(a.pcm); free(lv);
    }
    FREE(ip, in); FREE(op, out); return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL J(applyVolumeToRawFile)(JNIEnv *env, jobject o, jstring in, jstring out, jfloat gain) { return transform(env, in, out, 0, gain, -1000); }
/* Gain on the vocal only: windows under the vocal threshold (envDb) keep their level. */
JNIEXPORT jboolean JNICALL J(applyVolumeToRawFileVocalOnly)(JNIEnv *env, jobject o, jstring in, jstring out, jfloat gain, jfloat meanDb, jfloat envDb) { return transform(env, in, out, 0, gain, envDb); }
/* Resample; a non-zero last argument is the vocal volume applied on the way. */
JNIEXPORT jboolean JNICALL J(resampleRawPCM)(JNIEnv *env, jobject o, jstring in, jstring out, jint rate, jfloat volume) { return transform(env, in, out, rate, volume != 0 ? volume : 1, -1000); }

/* The core's effects on a file: gain (fx 6, p0) and echo (fx 3: p0 mix, p1 delay seconds). */
JNIEXPORT jboolean JNICALL J(applyEffect)(JNIEnv *env, jobject o, jstring in, jstring out, jint rate) {
    CSTR(ip, in); CSTR(op, out); Audio a; int ok = readRaw(ip, &a);
    if (ok) {
        double g = fxOn[6] && fxVal[6][0] > 0 ? fxVal[6][0] : 1, mix = fxOn[3] ? fxVal[3][0] : 0;
        long d = (long)((fxVal[3][1] > 0 ? fxVal[3][1] : 0.25) * a.rate) * a.channels, n = a.frames * a.channels;
        for (long i = n - 1; i >= 0; i--) a.pcm[i] = clip(g * (a.pcm[i] + (i >= d ? mix * a.pcm[i - d] : 0)));
        ok = writeRaw(op, &a); free(a.pcm);
    }
    FREE(ip, in); FREE(op, out); return ok ? JNI_TRUE : JNI_FALSE;
}

/* Mixes the backing track (scale x master volume) with the take (edit gain x take volume x
 * vocal volume); a volume of 0 counts as unchanged. */
JNIEXPORT jboolean JNICALL J(mergePcms)(JNIEnv *env, jobject o, jstring p1, jfloat g1, jfloat v1, jstring p2, jfloat g2, jfloat v2, jfloat vocal, jstring dst, jint rate) {
    CSTR(a1, p1); CSTR(a2, p2); CSTR(d, dst); Audio m, r, out; int ok = readRaw(a1, &m) && readRaw(a2, &r);
    if (ok) {
        double gm = g1 * (v1 ? v1 : 1), gr = g2 * (v2 ? v2 : 1) * (vocal ? vocal : 1);
        out.rate = r.rate; out.channels = 2; out.frames = r.frames; out.pcm = malloc(out.frames * 4 + 4);
        for (long i = 0; i < out.frames; i++) {
            long mf = (long)((double)i * m.rate / r.rate);
            for (int ch = 0; ch < 2; ch++) out.pcm[i * 2 + ch] = clip(gm * sampleAt(&m, mf, ch) + gr * sampleAt(&r, i, ch));
        }
        ok = writeRaw(d, &out); free(out.pcm); free(m.pcm); free(r.pcm);
    }
    FREE(a1, p1); FREE(a2, p2); FREE(d, dst); return ok ? JNI_TRUE : JNI_FALSE;
}

/* Any audio file to .raw through Debian's ffmpeg: 16-bit stereo at the given rate. */
JNIEXPORT jboolean JNICALL J(decodeAudioToRaw)(JNIEnv *env, jobject o, jstring src, jstring dst, jint rate) {
    CSTR(s, src); CSTR(d, dst); char cmd[4096], tmp[1100]; int ok = 0;
    snprintf(tmp, sizeof tmp, "%s.s16", d);
    snprintf(cmd, sizeof cmd, "ffmpeg -nostdin -loglevel error -y -i '%s' -f s16le -ac 2 -ar %d '%s'", s, rate > 0 ? rate : 44100, tmp);
    if (!strchr(s, '\'') && !strchr(d, '\'') && system(cmd) == 0) {
        FILE *f = fopen(tmp, "rb");
        if (f) {
            fseek(f, 0, SEEK_END); Audio a = { rate > 0 ? rate : 44100, 2, ftell(f) / 4, 0 }; fseek(f, 0, SEEK_SET);
            a.pcm = malloc(a.frames * 4 + 4); a.frames = fread(a.pcm, 4, a.frames, f); fclose(f);
            ok = writeRaw(d, &a); free(a.pcm);
        }
        remove(tmp);
    }
    FREE(s, src); FREE(d, dst); return ok ? JNI_TRUE : JNI_FALSE;
}
