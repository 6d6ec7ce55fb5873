/*
 * Stand-in for libpoc: the maker's PoC (push-to-talk over cellular) engine
 * library and the PoC server behind it. Not a rebuild of the maker's library:
 * a small stand-in. An in-process "server" whose users and groups come from a
 * text directory (env var POC_DIRECTORY, default stubs/native/poc_directory.txt
 * relative to the working directory) handles login, groups, temporary groups,
 * group management, PTT and messages, and reports back through the static
 * Java callbacks of com.jaltatix.PocEngine.
 *
 * Directory format (# starts a comment):
 *   user <id> <account> <password> <privilege hex> <where: off | on | group id> <name>
 *   group <id> <member ids, comma separated> <name>
 *
 * The main thread, the engine thread and the recording thread call in: all
 * state is guarded by one mutex, never held while calling back into Java.
 */
#include <jni.h>
#include <pthread.h>
#include <unistd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_USERS  256
#define MAX_GROUPS 64
#define NO_GROUP   4294967295LL     /* GetActiveGroupId when in no group */
#define TMP_BASE   900000000LL      /* temporary group id = TMP_BASE + own id */
#define AUDIO_MAX  64000            /* audio kept of the current talk, bytes */
#define LOC_OFF    (-1LL)           /* a user's location: offline, */
#define LOC_NONE   0LL              /* online in no group, else a group id */

enum { OFFLINE = 0, LOGGING_IN = 1, ONLINE = 2 };
/* PocString indices (the app's string-array) */
enum { PS_WRONG_LOGIN = 1, PS_NOT_IN_GROUP, PS_NO_PRIVILEGE, PS_USER_OFFLINE, PS_NO_GROUP, PS_NOT_ONLINE };
static const char *ps_text[] = { "", "Wrong account or password", "Not in a group", "No privilege",
                                 "User offline", "Group does not exist", "Not online" };
#define PRIV_TMP_GROUP  0x2
#define PRIV_FORCE_EXIT 0x200

typedef struct {
    long long id;
    char account[64], password[64], name[128];
    int privilege;
    long long home;   /* "where" in the directory */
    long long loc;    /* where he is now: LOC_OFF, LOC_NONE or a group id */
    long long saved;  /* where he was before being taken into the temporary group */
} User;

typedef struct {
    long long id;
    char name[128];
    int n, monitor;
    long long members[MAX_USERS];
} Group;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t engine_cv = PTHREAD_COND_INITIALIZER;
static int running, cancel, login_pending;  /* the engine thread (TaskRun) */
static int loaded, nusers, ngroups, has_tmp;
static User users[MAX_USERS];
static Group groups[MAX_GROUPS];    /* the directory's groups, in file order */
static Group tmp, buddy;            /* the temporary group; the buddy list (index 0) */
static int state, self = -1, talking; /* self: index of the logged-in user */
static char url[256], ip[128], account[64], password[64];
static int language, heart_time, log_type, tts_status, out_need, gps_count;
static float gps_a, gps_b;
static unsigned char audio[AUDIO_MAX];
static int audio_len;

/* ------------------------------------------------------------ directory */

static void load_directory(void)
{
    const char *path = getenv("POC_DIRECTORY");
    char line[1024];
    FILE *f;

    if (path == NULL || *path == 0)
        path = "stubs/native/poc_directory.txt";
    nusers = ngroups = has_tmp = talking = 0;
    self = -1;
    state = OFFLINE;
    loaded = 1;
    if ((f = fopen(path, "r")) == NULL) {
        fprintf(stderr, "poc: cannot read directory %s\n", path);
        return;
    }
    while (fgets(line, sizeof line, f)) {
        char *p = line, a[32], b[512];
        int used = 0;
        line[strcspn(line, "\r\n")] = 0;
        while (*p == ' ' || *p == '\t')
            p++;
        if (strncmp(p, "user ", 5) == 0 && nusers < MAX_USERS) {
            User *u = &users[nusers];
            memset(u, 0, sizeof *u);
            if (sscanf(p + 5, "%lld %63s %63s %31s %511s %n", &u->id, u->account, u->password,
                       a, b, &used) < 5 || used == 0)
                continue;
            u->privilege = (int)strtol(a, NULL, 16);
            u->home = strcmp(b, "off") == 0 ? LOC_OFF : strcmp(b, "on") == 0 ? LOC_NONE : strtoll(b, NULL, 10);
            u->loc = u->home;
            snprintf(u->name, sizeof u->name, "%s", p + 5 + used);
            nusers++;
        } else if (strncmp(p, "group ", 6) == 0 && ngroups < MAX_GROUPS) {
            Group *g = &groups[ngroups];
            char *m = b, *end;
            memset(g, 0, sizeof *g);
            if (sscanf(p + 6, "%lld %511s %n", &g->id, b, &used) < 2 || used == 0)
                continue;
            snprintf(g->name, sizeof g->name, "%s", p + 6 + used);
            while (g->n < MAX_USERS) {
                long long id = strtoll(m, &end, 10);
                if (end == m)
                    break;
                g->members[g->n++] = id;
                m = *end == ',' ? end + 1 : end;
            }
            ngroups++;
        }
    }
    fclose(f);
}

/* Takes the lock; loads the directory if nothing has yet (a call before Init). */
static void lock(void)
{
    pthread_mutex_lock(&mu);
    if (!loaded)
        load_directory();
}

static void unlock(void) { pthread_mutex_unlock(&mu); }

/* All below until the Java helpers: call with the lock held. */

static int user_index(long long id)
{
    for (int i = 0; i < nusers; i++)
        if (users[i].id == id)
            return i;
    return -1;
}

static int is_member(const Group *g, long long id)
{
    for (int i = 0; g && i < g->n; i++)
        if (g->members[i] == id)
            return 1;
    return 0;
}

static User *me(void) { return state == ONLINE && self >= 0 ? &users[self] : NULL; }

/* The active group id (the user's own location), 0 when in none or not online. */
static long long active(void) { return me() && me()->loc > 0 ? me()->loc : 0; }

/* A group of the logged-in user: a directory group he is member of, or the temp group. */
static Group *my_group(long long id)
{
    if (!me() || id <= 0)
        return NULL;
    if (has_tmp && tmp.id == id)
        return &tmp;
    for (int i = 0; i < ngroups; i++)
        if (groups[i].id == id && is_member(&groups[i], me()->id))
            return &groups[i];
    return NULL;
}

/* By the index the Java code uses: 0 the buddy list, then his groups, then the temp group. */
static Group *group_at(int index)
{
    int k = 1;
    if (!me() || index < 0)
        return NULL;
    if (index == 0) {
        strcpy(buddy.name, "Buddy list");
        buddy.n = 0;
        for (int i = 0; i < nusers; i++)
            if (i != self)
                buddy.members[buddy.n++] = users[i].id;
        return &buddy;
    }
    for (int i = 0; i < ngroups; i++)
        if (is_member(&groups[i], me()->id) && k++ == index)
            return &groups[i];
    return has_tmp && k == index ? &tmp : NULL;
}

static int group_count(void)
{
    int n = 1 + has_tmp;
    if (!me())
        return 0;
    for (int i = 0; i < ngroups; i++)
        n += is_member(&groups[i], me()->id);
    return n;
}

static long long member_at(int gindex, int uindex)
{
    Group *g = group_at(gindex);
    return g && uindex >= 0 && uindex < g->n ? g->members[uindex] : 0;
}

/* 1 offline, 3 online in the logged-in user's active group, 2 online elsewhere or in no group */
static int user_status(long long id)
{
    int u = user_index(id);
    if (u < 0 || users[u].loc == LOC_OFF)
        return 1;
    return active() && users[u].loc == active() ? 3 : 2;
}

static const char *user_name(long long id) { return user_index(id) >= 0 ? users[user_index(id)].name : ""; }
static const char *group_name(Group *g) { return g ? g->name : ""; }

/* Dissolves the temporary group: its members go back to where they were before it. */
static void dissolve_tmp(void)
{
    for (int i = 0; has_tmp && i < tmp.n; i++) {
        int u = user_index(tmp.members[i]);
        if (u >= 0 && users[u].loc == tmp.id)
            users[u].loc = users[u].saved;
    }
    has_tmp = 0;
}

/* Back to offline (logout, cancel, destroy); returns whether a talk was running. */
static int go_offline(void)
{
    int was_talking = talking;
    dissolve_tmp();
    if (self >= 0)
        users[self].loc = LOC_OFF;
    self = -1;
    state = OFFLINE;
    talking = 0;
    return was_talking;
}

/* --------------------------------------------------------- Java helpers */

static void check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    check(env);
    return m;
}

static void cb_void(JNIEnv *env, jclass cls, const char *name)
{
    jmethodID m = method(env, cls, name, "()V");
    if (m)
        (*env)->CallStaticVoidMethod(env, cls, m);
    check(env);
}

/* ShowLoginView and SetInfo: (text, PocString index) */
static void cb_text(JNIEnv *env, jclass cls, const char *name, const char *text, int index)
{
    jmethodID m = method(env, cls, name, "(Ljava/lang/String;I)V");
    jstring s = (*env)->NewStringUTF(env, text);
    if (m)
        (*env)->CallStaticVoidMethod(env, cls, m, s, (jint)index);
    check(env);
    (*env)->DeleteLocalRef(env, s);
}

static void cb_info(JNIEnv *env, jclass cls, int index) { cb_text(env, cls, "SetInfo", ps_text[index], index); }

static void cb_refresh(JNIEnv *env, jclass cls)
{
    cb_void(env, cls, "UpdateGroup");
    cb_void(env, cls, "UpdateUserList");
}

static void cb_talker(JNIEnv *env, jclass cls, long long id, const char *name)
{
    jmethodID m = method(env, cls, "SetTalker", "(ILjava/lang/String;Z)V");
    jstring s = name ? (*env)->NewStringUTF(env, name) : NULL;
    if (m)
        (*env)->CallStaticVoidMethod(env, cls, m, (jint)id, s, JNI_FALSE);
    check(env);
    if (s)
        (*env)->DeleteLocalRef(env, s);
}

/* Ends a call that changed nothing (r != 0: -1, or a PocString index to report) or
   changed the groups (r == 0: UpdateGroup, UpdateUserList). */
static jint finish(JNIEnv *env, jclass cls, int r)
{
    if (r > 0)
        cb_info(env, cls, r);
    if (r != 0)
        return -1;
    cb_refresh(env, cls);
    return 0;
}

/* Copies a Java string (UTF-8); returns its length, -1 for null. */
static int get_string(JNIEnv *env, jstring js, char *dst, size_t size)
{
    const char *s;
    dst[0] = 0;
    if (js == NULL || (s = (*env)->GetStringUTFChars(env, js, NULL)) == NULL)
        return -1;
    snprintf(dst, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, js, s);
    return (int)strlen(dst);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_jaltatix_PocEngine_##name
#define CLS (*env)->GetObjectClass(env, thiz)
/* A getter: evaluates expr under the lock. */
#define LOCKED(type, expr) { type r_; lock(); r_ = (expr); unlock(); return r_; }
/* A string getter: copies the string expr under the lock, never returns NULL. */
#define LOCKED_STR(expr) { char b_[256]; lock(); snprintf(b_, sizeof b_, "%s", (expr)); unlock(); \
                           return (*env)->NewStringUTF(env, b_); }

/* ------------------------------------------------------------ life cycle */

FN(jint, Init)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&mu);
    url[0] = ip[0] = account[0] = password[0] = 0;
    language = heart_time = log_type = tts_status = out_need = gps_count = audio_len = 0;
    gps_a = gps_b = 0;
    load_directory();
    unlock();
    return 0;
}

FN(jint, Destroy)(JNIEnv *env, jobject thiz) LOCKED(jint, (go_offline(), 0))

static jint check_login(JNIEnv *env, jclass cls);

/* The engine thread: answers log-ins as the server does, after Login() has returned, until TaskCancel. */
FN(jint, TaskRun)(JNIEnv *env, jobject thiz)
{
    jclass cls = CLS;
    cb_void(env, cls, "OpenPlay");          /* the play thread must exist before any StartPlay */
    cb_void(env, cls, "TaskRunReturn");     /* the app then logs in automatically */
    lock();
    running = 1;
    cancel = 0;
    while (!cancel) {
        if (login_pending) {
            login_pending = 0;
            unlock();
            usleep(100 * 1000);             /* the server's answer takes a round trip */
            check_login(env, cls);
            lock();
        } else {
            pthread_cond_wait(&engine_cv, &mu);
        }
    }
    running = 0;
    unlock();
    return 0;
}

FN(jint, TaskCancel)(JNIEnv *env, jobject thiz)
{
    lock();
    cancel = running;
    pthread_cond_broadcast(&engine_cv);
    unlock();
    return 0;
}

/* ------------------------------------------------------------ parameters */

FN(jint, SetUrl)(JNIEnv *env, jobject thiz, jstring jurl)
{
    char buf[sizeof url];
    get_string(env, jurl, buf, sizeof buf);
    lock();
    strcpy(url, buf);
    unlock();
    return strncmp(buf, "http://", 7) == 0 || strncmp(buf, "https://", 8) == 0 ? 0 : -1;
}

static jint set_param(JNIEnv *env, jstring jip, jstring jaccount, jstring jpassword)
{
    char i[sizeof ip], a[sizeof account], p[sizeof password];
    int alen, plen;
    get_string(env, jip, i, sizeof i);
    alen = get_string(env, jaccount, a, sizeof a);
    plen = get_string(env, jpassword, p, sizeof p);
    lock();
    strcpy(ip, i);
    strcpy(account, a);
    strcpy(password, p);
    unlock();
    return alen > 0 && plen > 0 ? 0 : -1;
}

FN(jint, SetParam)(JNIEnv *env, jobject thiz, jstring i, jstring a, jstring p) { return set_param(env, i, a, p); }
FN(jint, SetParamEncode)(JNIEnv *env, jobject thiz, jstring i, jstring a, jstring p) { return set_param(env, i, a, p); }
FN(jstring, GetUrl)(JNIEnv *env, jobject thiz) LOCKED_STR(url)
FN(jstring, GetIp)(JNIEnv *env, jobject thiz) LOCKED_STR(ip)
FN(jstring, GetAccount)(JNIEnv *env, jobject thiz) LOCKED_STR(account)
FN(jstring, GetPwd)(JNIEnv *env, jobject thiz) LOCKED_STR(password)
FN(jint, SetLanguage)(JNIEnv *env, jobject thiz, jint v) LOCKED(jint, (language = v, 0))
FN(jint, SetHeartTime)(JNIEnv *env, jobject thiz, jint v) LOCKED(jint, (heart_time = v, 0))
FN(jint, SetLogType)(JNIEnv *env, jobject thiz, jint v) LOCKED(jint, (log_type = v, 0))
FN(jint, SetTTSStatus)(JNIEnv *env, jobject thiz, jint v) LOCKED(jint, (tts_status = v, 0))
FN(jint, GetGpsInterval)(JNIEnv *env, jobject thiz) { return 30; }

/* keeps the last position reported and how many came */
FN(void, SetGps)(JNIEnv *env, jobject thiz, jfloat a, jfloat b) { lock(); gps_a = a; gps_b = b; gps_count++; unlock(); }

/* ------------------------------------------------------------------ login */

FN(jint, Login)(JNIEnv *env, jobject thiz)
{
    jclass cls = CLS;
    int queued;

    lock();
    if (state != OFFLINE) {
        unlock();
        return -1;
    }
    state = LOGGING_IN;
    unlock();
    cb_void(env, cls, "ShowLoginingView");
    lock();
    queued = login_pending = running;   /* the engine thread answers; without it, answer now */
    pthread_cond_broadcast(&engine_cv);
    unlock();
    return queued ? 0 : check_login(env, cls);
}

/* The server's answer to a log-in: the account and password against the directory. */
static jint check_login(JNIEnv *env, jclass cls)
{
    int u = -1;

    lock();
    if (state != LOGGING_IN) {          /* cancelled meanwhile */
        unlock();
        return -1;
    }
    for (int i = 0; i < nusers && u < 0; i++)
        if (account[0] && strcmp(users[i].account, account) == 0 && strcmp(users[i].password, password) == 0)
            u = i;
    if (u < 0) {
        state = OFFLINE;
        unlock();
        cb_text(env, cls, "ShowLoginView", ps_text[PS_WRONG_LOGIN], PS_WRONG_LOGIN);
        return -1;
    }
    self = u;
    state = ONLINE;
    talking = has_tmp = 0;
    for (int i = 0; i < ngroups; i++)
        groups[i].monitor = 0;
    /* he lands where the directory says: a group of his, else in no group */
    users[u].loc = my_group(users[u].home) ? users[u].home : LOC_NONE;
    unlock();
    cb_void(env, cls, "ShowUserListView");
    cb_refresh(env, cls);
    return 0;
}

static jint logout(JNIEnv *env, jobject thiz)
{
    jclass cls = CLS;
    int was_talking;
    lock();
    was_talking = go_offline();
    unlock();
    if (was_talking) {
        cb_void(env, cls, "StopRecord");
        cb_talker(env, cls, 0, NULL);
    }
    cb_text(env, cls, "ShowLoginView", "", -1);
    return 0;
}

FN(jint, Logout)(JNIEnv *env, jobject thiz) { return logout(env, thiz); }
FN(jint, CancelLogin)(JNIEnv *env, jobject thiz) { return logout(env, thiz); }
FN(jint, GetCurrentState)(JNIEnv *env, jobject thiz) LOCKED(jint, state)
FN(jlong, GetID)(JNIEnv *env, jobject thiz) LOCKED(jlong, me() ? me()->id : 0)
FN(jstring, GetSelfName)(JNIEnv *env, jobject thiz) LOCKED_STR(me() ? me()->name : "")
FN(jint, GetPrivilege)(JNIEnv *env, jobject thiz) LOCKED(jint, me() ? me()->privilege : 0)

/* ----------------------------------------------------------------- groups */

FN(jint, GroupCount)(JNIEnv *env, jobject thiz) LOCKED(jint, group_count())
FN(jlong, GetGroupId)(JNIEnv *env, jobject thiz, jint i) LOCKED(jlong, group_at(i) ? group_at(i)->id : 0)
FN(jstring, GetGroupName)(JNIEnv *env, jobject thiz, jint i) LOCKED_STR(group_name(group_at(i)))
FN(jint, GroupUserCount)(JNIEnv *env, jobject thiz, jint i) LOCKED(jint, group_at(i) ? group_at(i)->n : 0)
FN(jint, GroupIsMonitor)(JNIEnv *env, jobject thiz, jint i) LOCKED(jint, group_at(i) ? group_at(i)->monitor : 0)
FN(jint, GroupIsTmpGroup)(JNIEnv *env, jobject thiz, jint i) LOCKED(jint, has_tmp && group_at(i) == &tmp)
FN(jint, HasTmpGroup)(JNIEnv *env, jobject thiz) LOCKED(jint, me() && has_tmp)
FN(jlong, GetGroupUserId)(JNIEnv *env, jobject thiz, jint g, jint u) LOCKED(jlong, member_at(g, u))
FN(jstring, GetGroupUserName)(JNIEnv *env, jobject thiz, jint g, jint u) LOCKED_STR(user_name(member_at(g, u)))
FN(jint, GetGroupUserStatus)(JNIEnv *env, jobject thiz, jint g, jint u) LOCKED(jint, user_status(member_at(g, u)))
FN(jlong, GetActiveGroupId)(JNIEnv *env, jobject thiz) LOCKED(jlong, active() ? active() : NO_GROUP)
FN(jstring, GetActiveGroupName)(JNIEnv *env, jobject thiz) LOCKED_STR(group_name(my_group(active())))

static int enter_group(long long gid)
{
    if (!me())
        return PS_NOT_ONLINE;
    if (!my_group(gid))
        return PS_NO_GROUP;
    me()->loc = gid;
    return 0;
}

static int leave_group(void)
{
    if (!me())
        return PS_NOT_ONLINE;
    if (!active())
        return PS_NOT_IN_GROUP;
    if (has_tmp && active() == tmp.id)
        dissolve_tmp();                 /* he goes back to the group he was in before */
    else
        me()->loc = LOC_NONE;
    return 0;
}

FN(jint, EnterGroup)(JNIEnv *env, jobject thiz, jlong gid) { int r; lock(); r = enter_group(gid); unlock(); return finish(env, CLS, r); }
FN(jint, LeaveGroup)(JNIEnv *env, jobject thiz) { int r; lock(); r = leave_group(); unlock(); return finish(env, CLS, r); }

static jint set_monitor(JNIEnv *env, jobject thiz, jlong gid, int on)
{
    Group *g;
    jmethodID m;
    lock();
    if ((g = my_group(gid)) != NULL)
        g->monitor = on;
    unlock();
    if (g == NULL)
        return -1;
    if ((m = method(env, CLS, "UpdateMonitor", "(JI)V")) != NULL)
        (*env)->CallStaticVoidMethod(env, CLS, m, gid, (jint)on);
    check(env);
    return 0;
}

FN(jint, AddMonitorGroup)(JNIEnv *env, jobject thiz, jlong gid) { return set_monitor(env, thiz, gid, 1); }
FN(jint, RemoveMonitorGroup)(JNIEnv *env, jobject thiz, jlong gid) { return set_monitor(env, thiz, gid, 0); }

/* ------------------------------------------------------- group management */

enum { INVITE, PULL, DISJOIN, FORCE_EXIT };

/* The operations on a list of users: 0 done, -1 nothing to do, else a PocString index. */
static int manage(int op, const long long *ids, int n)
{
    int found[MAX_USERS], k = 0, moved = 0;

    if (!me())
        return PS_NOT_ONLINE;
    if ((op == INVITE && !(me()->privilege & PRIV_TMP_GROUP))
            || (op == FORCE_EXIT && !(me()->privilege & PRIV_FORCE_EXIT)))
        return PS_NO_PRIVILEGE;
    if ((op == PULL || op == DISJOIN) && !active())
        return PS_NOT_IN_GROUP;
    for (int i = 0; i < n; i++) {       /* the online users among ids, not himself, no repeats */
        int u = user_index(ids[i]), dup = 0;
        for (int j = 0; j < k; j++)
            dup |= found[j] == u;
        if (u >= 0 && u != self && users[u].loc != LOC_OFF && !dup)
            found[k++] = u;
    }
    if (op == INVITE && k > 0) {
        dissolve_tmp();                 /* one temporary group at a time */
        memset(&tmp, 0, sizeof tmp);
        tmp.id = TMP_BASE + me()->id;
        strcpy(tmp.name, "Temporary group");
        tmp.members[tmp.n++] = me()->id;
        for (int i = 0; i < k; i++)
            tmp.members[tmp.n++] = users[found[i]].id;
        for (int i = 0; i < tmp.n; i++) {  /* all go in; remember where they were */
            User *u = &users[user_index(tmp.members[i])];
            u->saved = u->loc;
            u->loc = tmp.id;
        }
        has_tmp = 1;
        return 0;
    }
    for (int i = 0; i < k; i++) {
        User *u = &users[found[i]];
        if (op == PULL && u->loc != active() && is_member(my_group(active()), u->id)) {
            u->loc = active();
            moved++;
        } else if (op == DISJOIN && u->loc == active()) {
            u->loc = LOC_NONE;
            moved++;
        } else if (op == FORCE_EXIT) {
            u->loc = LOC_OFF;
            moved++;
        }
    }
    return moved ? 0 : op == DISJOIN ? -1 : PS_USER_OFFLINE;
}

static jint manage_call(JNIEnv *env, jobject thiz, int op, jlongArray arr)
{
    long long ids[MAX_USERS];
    jsize n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    int r;
    if (n > MAX_USERS)
        n = MAX_USERS;
    if (n > 0)
        (*env)->GetLongArrayRegion(env, arr, 0, n, (jlong *)ids);
    lock();
    r = manage(op, ids, n);
    unlock();
    return finish(env, CLS, r);
}

FN(jint, InviteTmpGroup)(JNIEnv *env, jobject thiz, jlongArray a) { return manage_call(env, thiz, INVITE, a); }
FN(jint, PullUsersToGroup)(JNIEnv *env, jobject thiz, jlongArray a) { return manage_call(env, thiz, PULL, a); }
FN(jint, DisJoinUser)(JNIEnv *env, jobject thiz, jlongArray a) { return manage_call(env, thiz, DISJOIN, a); }
FN(jint, ForceUserExit)(JNIEnv *env, jobject thiz, jlongArray a) { return manage_call(env, thiz, FORCE_EXIT, a); }

/* -------------------------------------------------------------------- PTT */

FN(jint, StartPTT)(JNIEnv *env, jobject thiz)
{
    jclass cls = CLS;
    char name[128] = "";
    long long id = 0;
    int r = 0;
    lock();
    if (!me() || talking) {
        r = -1;
    } else if (!active()) {
        r = PS_NOT_IN_GROUP;
    } else {
        talking = 1;
        audio_len = 0;                  /* a new talk */
        id = me()->id;
        strcpy(name, me()->name);
    }
    unlock();
    if (r > 0)
        cb_info(env, cls, r);
    if (r != 0)
        return -1;
    cb_void(env, cls, "StartRecord");
    cb_talker(env, cls, id, name);
    return 0;
}

FN(jint, EndPTT)(JNIEnv *env, jobject thiz)
{
    int was_talking;
    lock();
    was_talking = talking;
    talking = 0;
    unlock();
    if (!was_talking)
        return -1;
    cb_void(env, CLS, "StopRecord");
    cb_talker(env, CLS, 0, NULL);
    return 0;
}

/* The recording thread hands over microphone audio of the current talk; the newest is kept. */
FN(void, RecordData)(JNIEnv *env, jclass cls, jbyteArray buf, jint size)
{
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0, skip;
    if (size < n)
        n = size;
    if (n <= 0)
        return;
    skip = n > AUDIO_MAX ? n - AUDIO_MAX : 0;
    n -= skip;
    lock();
    if (talking) {
        if (audio_len + n > AUDIO_MAX) {
            int drop = audio_len + n - AUDIO_MAX;
            memmove(audio, audio + drop, audio_len - drop);
            audio_len -= drop;
        }
        (*env)->GetByteArrayRegion(env, buf, skip, n, (jbyte *)audio + audio_len);
        audio_len += n;
    }
    unlock();
    check(env);
}

/* The play side asks for audio: the kept audio from the front, then silence. */
FN(void, GetAudioData)(JNIEnv *env, jclass cls, jbyteArray buf, jint size)
{
    static const jbyte zeros[1024];
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0, take;
    if (size < n)
        n = size;
    if (n <= 0)
        return;
    lock();
    take = audio_len < n ? audio_len : n;
    (*env)->SetByteArrayRegion(env, buf, 0, take, (const jbyte *)audio);
    memmove(audio, audio + take, audio_len - take);
    audio_len -= take;
    unlock();
    for (jsize at = take, c; at < n; at += c) {
        c = n - at < (jsize)sizeof zeros ? n - at : (jsize)sizeof zeros;
        (*env)->SetByteArrayRegion(env, buf, at, c, zeros);
    }
    check(env);
}

FN(void, OutNeedDataNotify)(JNIEnv *env, jclass cls, jint size) { lock(); out_need = size; unlock(); }

/* --------------------------------------------------------------- messages */

/* To a user: 0 when he is in the directory and online (himself counts). The server delivers
   to connected addressees only: this phone's user, so only what he sends himself comes back. */
static jint send_user(JNIEnv *env, jobject thiz, jlong uid, jstring msg, jbyteArray data)
{
    jclass cls = CLS;
    char name[128] = "";
    long long id = 0;
    int r = 0, to_self = 0, u;
    jstring jname;
    jmethodID m;

    lock();
    u = user_index(uid);
    if (!me() || (!msg && !data))
        r = -1;
    else if (u < 0 || (u != self && users[u].loc == LOC_OFF))
        r = PS_USER_OFFLINE;
    else if ((to_self = u == self)) {
        id = me()->id;
        strcpy(name, me()->name);
    }
    unlock();
    if (r > 0)
        cb_info(env, cls, r);
    if (r != 0)
        return -1;
    if (!to_self)
        return 0;
    jname = (*env)->NewStringUTF(env, name);
    if (msg && (m = method(env, cls, "NotifyMsg", "(Ljava/lang/String;ILjava/lang/String;)V")))
        (*env)->CallStaticVoidMethod(env, cls, m, msg, (jint)id, jname);
    if (data && (m = method(env, cls, "NotifyData", "([BILjava/lang/String;)V"))) {
        jsize n = (*env)->GetArrayLength(env, data);
        jbyteArray copy = (*env)->NewByteArray(env, n);   /* what arrives is a new array */
        jbyte *bytes = copy ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
        if (bytes) {
            (*env)->SetByteArrayRegion(env, copy, 0, n, bytes);
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
            (*env)->CallStaticVoidMethod(env, cls, m, copy, (jint)id, jname);
        }
    }
    check(env);
    (*env)->DeleteLocalRef(env, jname);
    return 0;
}

FN(jint, SendUserMsg)(JNIEnv *env, jobject thiz, jlong uid, jstring msg) { return send_user(env, thiz, uid, msg, NULL); }
FN(jint, SendUserData)(JNIEnv *env, jobject thiz, jlong uid, jbyteArray d) { return send_user(env, thiz, uid, NULL, d); }

/* To a group of the user (temp group included); the server does not echo to the sender. */
static jint send_group(JNIEnv *env, jobject thiz, jlong gid, jobject payload)
{
    int r;
    lock();
    r = !me() || !payload ? -1 : my_group(gid) ? 0 : PS_NO_GROUP;
    unlock();
    if (r > 0)
        cb_info(env, CLS, r);
    return r ? -1 : 0;
}

FN(jint, SendGroupMsg)(JNIEnv *env, jobject thiz, jlong gid, jstring msg) { return send_group(env, thiz, gid, msg); }
FN(jint, SendGroupData)(JNIEnv *env, jobject thiz, jlong gid, jbyteArray d) { return send_group(env, thiz, gid, d); }
