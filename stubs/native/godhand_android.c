/*
 * Stand-in for libgodhand_android, the recompiled engine and its renderer. It runs no game and
 * draws nothing: its setters take their values and drop them. It keeps only the state the app
 * reads back (the session and active menu, the pad mask and axes for save states, poll timing,
 * spike logging) and extracts an ISO 9660 disc image into the game cache with libiso9660.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <cdio/iso9660.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_valvozo_godhand_NativeBridge_##name

enum { MENU_NONE = 0, MENU_TITLE = 1, MENU_PAUSE_ROOT = 2 };
enum { PAD_START = 8, MENU_ACTION_UP = 2 };
#define HISTORY 120

static int spike_logging;
static int session_active, active_menu = MENU_NONE;
static int pad_mask;
static float pad_lx, pad_ly, pad_rx, pad_ry;

static double last_poll_ms;
static long poll_count;
static float intervals[HISTORY];
static int interval_count, interval_next;

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void slot_path(JNIEnv *env, jint slot, jstring dir, char *out, size_t size) {
    char d[1024];
    copy_jstring(env, dir, d, sizeof d);
    snprintf(out, size, "%s/state_slot%d.txt", d, (int)slot);
}

/* ---- settings: an engine that runs no game takes each value and does nothing with it ---- */
JNI(void, setGameCacheDirectory)(JNIEnv *env, jobject o, jstring p) {}
JNI(void, setCustomTextureDirectory)(JNIEnv *env, jobject o, jstring p) {}
JNI(void, setResolutionScale)(JNIEnv *env, jobject o, jint v) {}
JNI(void, setAspectRatio)(JNIEnv *env, jobject o, jint v) {}
JNI(void, setFpsMode)(JNIEnv *env, jobject o, jint v) {}
JNI(void, setFrameskipMode)(JNIEnv *env, jobject o, jint v) {}
JNI(void, setAudioConfig)(JNIEnv *env, jobject o, jint s, jint b) {}
JNI(void, setAudioMuted)(JNIEnv *env, jobject o, jboolean m) {}
JNI(void, setAudioChannelVolumes)(JNIEnv *env, jobject o, jfloat m, jfloat b, jfloat s, jfloat v) {}
JNI(void, setHudLayout)(JNIEnv *env, jobject o, jint v) {}
JNI(void, setUltraPotatoMode)(JNIEnv *env, jobject o, jboolean v) {}
JNI(void, setRouletteTimerDouble)(JNIEnv *env, jobject o, jboolean v) {}
JNI(void, setUncensorPatchData)(JNIEnv *env, jobject o, jbyteArray data) {}
JNI(void, setCheatBool)(JNIEnv *env, jobject o, jstring key, jboolean v) {}
JNI(void, setCheatInt)(JNIEnv *env, jobject o, jstring key, jint v) {}
JNI(void, setHitboxOverride)(JNIEnv *env, jobject o, jint screen, jint sub, jint button,
                             jfloat x0, jfloat y0, jfloat x1, jfloat y1) {}
JNI(void, clearHitboxOverrides)(JNIEnv *env, jobject o) {}

/* ---- performance and spike logging: no spike is ever logged ---- */
JNI(void, setSpikeLoggingEnabled)(JNIEnv *env, jobject o, jboolean v) { spike_logging = v; }
JNI(jboolean, isSpikeLoggingEnabled)(JNIEnv *env, jobject o) { return spike_logging ? JNI_TRUE : JNI_FALSE; }

JNI(jint, getDeviceTier)(JNIEnv *env, jobject o) {
    long cores = sysconf(_SC_NPROCESSORS_ONLN);
    return cores < 4 ? 1 : cores < 8 ? 2 : 3;
}
JNI(jintArray, getPerformanceThreadIds)(JNIEnv *env, jobject o) { return (*env)->NewIntArray(env, 0); }
JNI(void, getMenuDebugInfo)(JNIEnv *env, jobject o, jintArray out) {
    jsize n = (*env)->GetArrayLength(env, out);
    jint *a = (*env)->GetIntArrayElements(env, out, NULL);
    memset(a, 0, n * sizeof(jint));
    (*env)->ReleaseIntArrayElements(env, out, a, 0);
}

JNI(jboolean, getPerformanceStats)(JNIEnv *env, jobject o, jfloatArray outStats, jfloatArray outHistory) {
    if (interval_count < 1) return JNI_FALSE;
    float sum = 0;
    for (int i = 0; i < interval_count; i++) sum += intervals[i];
    float mean = sum / interval_count;
    float stats[2] = { mean > 0 ? 1000.0f / mean : 0, mean };
    (*env)->SetFloatArrayRegion(env, outStats, 0, 2, stats);
    jsize n = (*env)->GetArrayLength(env, outHistory);
    jfloat *h = (*env)->GetFloatArrayElements(env, outHistory, NULL);
    int count = interval_count < n ? interval_count : n;
    for (int i = 0; i < n; i++) h[i] = 0;
    for (int i = 0; i < count; i++)
        h[i] = intervals[(interval_next - count + i + HISTORY) % HISTORY];
    (*env)->ReleaseFloatArrayElements(env, outHistory, h, 0);
    return JNI_TRUE;
}

/* ---- session, menus and pad ---- */
JNI(void, onSurfaceCreated)(JNIEnv *env, jobject o, jobject surface, jint w, jint h, jint renderer,
                            jint res, jint asp, jint fps, jint skip) {
    session_active = 1;
    active_menu = MENU_TITLE;
}
JNI(void, onSurfaceDestroyed)(JNIEnv *env, jobject o) {
    session_active = 0;
    active_menu = MENU_NONE;
}

JNI(jlong, pollFrameState)(JNIEnv *env, jobject o, jboolean canRumble) {
    double t = now_ms();
    if (poll_count++ > 0) {
        intervals[interval_next] = (float)(t - last_poll_ms);
        interval_next = (interval_next + 1) % HISTORY;
        if (interval_count < HISTORY) interval_count++;
    }
    last_poll_ms = t;
    return (jlong)(active_menu & 0x1FFFFF);
}

JNI(jint, getActiveMenuState)(JNIEnv *env, jobject o) { return active_menu; }

JNI(void, updatePadState)(JNIEnv *env, jobject o, jint mask, jfloat lx, jfloat ly, jfloat rx, jfloat ry) {
    if ((mask & PAD_START) && !(pad_mask & PAD_START) && session_active) {
        if (active_menu == MENU_TITLE) active_menu = MENU_NONE;
        else if (active_menu == MENU_NONE) active_menu = MENU_PAUSE_ROOT;
        else if (active_menu == MENU_PAUSE_ROOT) active_menu = MENU_NONE;
    }
    pad_mask = mask; pad_lx = lx; pad_ly = ly; pad_rx = rx; pad_ry = ry;
}

JNI(void, onMenuTouchEvent)(JNIEnv *env, jobject o, jint action, jfloat x, jfloat y, jfloat dx, jfloat dy) {
    if (action == MENU_ACTION_UP && active_menu == MENU_TITLE) active_menu = MENU_NONE;
}

JNI(jboolean, onMenuBackPressed)(JNIEnv *env, jobject o) {
    if (active_menu != MENU_PAUSE_ROOT) return JNI_FALSE;
    active_menu = MENU_NONE;
    return JNI_TRUE;
}

JNI(void, triggerCutsceneSkip)(JNIEnv *env, jobject o) {}

/* ---- save states: the menu, the pad mask and axes as text, one file a slot ---- */
JNI(jboolean, saveState)(JNIEnv *env, jobject o, jint slot, jstring dir) {
    char path[1200];
    slot_path(env, slot, dir, path, sizeof path);
    FILE *f = fopen(path, "w");
    if (!f) return JNI_FALSE;
    fprintf(f, "menu=%d\nmask=%d\nlx=%.3f\nly=%.3f\nrx=%.3f\nry=%.3f\n",
            active_menu, pad_mask, pad_lx, pad_ly, pad_rx, pad_ry);
    return fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, loadState)(JNIEnv *env, jobject o, jint slot, jstring dir) {
    char path[1200];
    slot_path(env, slot, dir, path, sizeof path);
    FILE *f = fopen(path, "r");
    if (!f) return JNI_FALSE;
    int menu, mask;
    float lx, ly, rx, ry;
    int n = fscanf(f, "menu=%d\nmask=%d\nlx=%f\nly=%f\nrx=%f\nry=%f\n", &menu, &mask, &lx, &ly, &rx, &ry);
    fclose(f);
    if (n != 6) return JNI_FALSE;
    active_menu = menu; pad_mask = mask; pad_lx = lx; pad_ly = ly; pad_rx = rx; pad_ry = ry;
    return JNI_TRUE;
}

JNI(jstring, getStateInfo)(JNIEnv *env, jobject o, jint slot, jstring dir) {
    char path[1200], info[64] = "";
    struct stat st;
    slot_path(env, slot, dir, path, sizeof path);
    if (stat(path, &st) == 0)
        strftime(info, sizeof info, "%Y-%m-%d %H:%M:%S", localtime(&st.st_mtime));
    return (*env)->NewStringUTF(env, info);
}

/* ---- the game's own archive formats are not handled ---- */
JNI(jboolean, unpackImsArchive)(JNIEnv *env, jobject o, jstring dir) { return JNI_FALSE; }
JNI(void, buildAfsFastIndex)(JNIEnv *env, jobject o, jstring dir) {}

/* ---- disc extraction: every file of the ISO 9660 image, under its folders ---- */
typedef struct { char path[1024]; lsn_t lsn; uint32_t size; } iso_file;
typedef struct { iso_file *items; int count, cap; uint64_t total; } iso_files;

/* "IRX.IMS;1" becomes "IRX.IMS"; a name with no extension ("NAME.;1") loses its dot too. */
static void clean_name(const char *in, char *out, size_t size) {
    snprintf(out, size, "%s", in);
    char *version = strchr(out, ';');
    if (version) *version = 0;
    size_t len = strlen(out);
    if (len > 1 && out[len - 1] == '.') out[len - 1] = 0;
}

static void collect(iso9660_t *iso, const char *dir, iso_files *files) {
    CdioList_t *list = iso9660_ifs_readdir(iso, dir);
    if (!list) return;
    CdioListNode_t *node;
    _CDIO_LIST_FOREACH(node, list) {
        iso9660_stat_t *st = _cdio_list_node_data(node);
        if (strcmp(st->filename, ".") == 0 || strcmp(st->filename, "..") == 0) continue;
        char name[256], path[1024];
        clean_name(st->filename, name, sizeof name);
        snprintf(path, sizeof path, "%s%s", dir, name);
        if (st->type == _STAT_DIR) {
            strncat(path, "/", sizeof path - strlen(path) - 1);
            collect(iso, path, files);
        } else {
            if (files->count == files->cap) {
                files->cap = files->cap ? files->cap * 2 : 64;
                files->items = realloc(files->items, files->cap * sizeof(iso_file));
            }
            iso_file *f = &files->items[files->count++];
            snprintf(f->path, sizeof f->path, "%s", path + 1);
            f->lsn = st->lsn;
            f->size = st->size;
            files->total += st->size;
        }
    }
    iso9660_filelist_free(list);
}

static void make_parents(char *path) {
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(path, 0755);
        *p = '/';
    }
}

static int extract_file(iso9660_t *iso, const iso_file *f, const char *out_path) {
    enum { BLOCKS = 32 };
    static char buf[BLOCKS * ISO_BLOCKSIZE];
    FILE *out = fopen(out_path, "wb");
    if (!out) return 0;
    uint32_t left = f->size;
    lsn_t lsn = f->lsn;
    while (left > 0) {
        uint32_t blocks = (left + ISO_BLOCKSIZE - 1) / ISO_BLOCKSIZE;
        if (blocks > BLOCKS) blocks = BLOCKS;
        long got = iso9660_iso_seek_read(iso, buf, lsn, blocks);
        if (got <= 0) break;
        uint32_t n = left < (uint32_t)got ? left : (uint32_t)got;
        if (fwrite(buf, 1, n, out) != n) break;
        left -= n;
        lsn += blocks;
    }
    return fclose(out) == 0 && left == 0;
}

static void report(JNIEnv *env, jobject listener, jmethodID method, int percent, const char *stage, const char *log) {
    jstring s = (*env)->NewStringUTF(env, stage), l = (*env)->NewStringUTF(env, log);
    (*env)->CallVoidMethod(env, listener, method, percent, s, l);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, l);
}

JNI(jboolean, extractAndCacheIsoFromFd)(JNIEnv *env, jobject o, jint fd, jstring outDir, jobject listener) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener),
                                           "onNativeProgress", "(ILjava/lang/String;Ljava/lang/String;)V");
    char fd_path[64], out_dir[1024], line[1400];
    snprintf(fd_path, sizeof fd_path, "/proc/self/fd/%d", (int)fd);
    copy_jstring(env, outDir, out_dir, sizeof out_dir);
    iso9660_t *iso = iso9660_open(fd_path);
    close(fd);
    if (!iso) {
        report(env, listener, method, 10, "Not an ISO 9660 image", "[ISO] No ISO 9660 volume descriptor found");
        return JNI_FALSE;
    }
    iso_files files = {0};
    collect(iso, "/", &files);
    snprintf(line, sizeof line, "[ISO] %d files, %llu bytes", files.count, (unsigned long long)files.total);
    report(env, listener, method, 12, "Reading ISO9660 Directory Hierarchy", line);

    uint64_t done = 0;
    int ok = 1;
    for (int i = 0; i < files.count && ok; i++) {
        iso_file *f = &files.items[i];
        char out_path[2100];
        snprintf(out_path, sizeof out_path, "%s/%s", out_dir, f->path);
        make_parents(out_path);
        ok = extract_file(iso, f, out_path);
        done += f->size;
        snprintf(line, sizeof line, "[ISO] %s %s (%u bytes)", ok ? "Extracted" : "Failed to extract", f->path, f->size);
        char stage[1100];
        snprintf(stage, sizeof stage, "Extracting %s", f->path);
        report(env, listener, method, 12 + (int)(files.total ? done * 66 / files.total : 66), stage, line);
    }
    free(files.items);
    iso9660_close(iso);
    return ok ? JNI_TRUE : JNI_FALSE;
}
