/*
 * dordevel-pty: the JNI side of org.dordevel.terminal.pty.NativePty. It spawns a process on a new
 * pseudo-terminal, sets the terminal's window size, waits for the process and closes the master.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pty.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/syscall.h>
#include <sys/wait.h>
#include <termios.h>
#include <unistd.h>

/* Copies a Java String[] into a NULL-terminated array; `first`, when given, goes before it. */
static char **to_c_array(JNIEnv *env, jobjectArray array, const char *first) {
    jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
    int offset = first ? 1 : 0;
    char **out = calloc((size_t) n + offset + 1, sizeof(char *));
    if (!out) return NULL;
    if (first) out[0] = strdup(first);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        out[i + offset] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_c_array(char **array) {
    if (!array) return;
    for (char **p = array; *p; p++) free(*p);
    free(array);
}

JNIEXPORT jint JNICALL Java_org_dordevel_terminal_pty_NativePty_createSubprocess(
        JNIEnv *env, jclass clazz, jstring cmd, jobjectArray args, jobjectArray envVars,
        jstring cwd, jintArray processIdOut) {
    const char *cmd_chars = (*env)->GetStringUTFChars(env, cmd, NULL);
    const char *cwd_chars = (*env)->GetStringUTFChars(env, cwd, NULL);
    char *command = strdup(cmd_chars);
    char *dir = strdup(cwd_chars);
    (*env)->ReleaseStringUTFChars(env, cmd, cmd_chars);
    (*env)->ReleaseStringUTFChars(env, cwd, cwd_chars);
    char **argv = to_c_array(env, args, command);
    char **envp = to_c_array(env, envVars, NULL);

    int master = -1;
    pid_t pid = forkpty(&master, NULL, NULL, NULL);
    if (pid == 0) {
        /* Child: forkpty made it a session leader with the slave as its terminal and stdio. */
        sigset_t all;
        sigfillset(&all);
        sigprocmask(SIG_UNBLOCK, &all, NULL);
        for (int sig = 1; sig < NSIG; sig++) signal(sig, SIG_DFL);
        if (syscall(SYS_close_range, 3U, ~0U, 0U) != 0) {
            for (int fd = 3; fd < 4096; fd++) close(fd);
        }
        struct termios tio;
        if (tcgetattr(STDIN_FILENO, &tio) == 0) {
            tio.c_iflag |= IUTF8;
            tcsetattr(STDIN_FILENO, TCSANOW, &tio);
        }
        if (chdir(dir) != 0) chdir("/");
        execve(command, argv, envp);
        _exit(127);
    }

    free(command);
    free(dir);
    free_c_array(argv);
    free_c_array(envp);
    if (pid < 0) return -1;

    fcntl(master, F_SETFD, FD_CLOEXEC);
    jint out = (jint) pid;
    (*env)->SetIntArrayRegion(env, processIdOut, 0, 1, &out);
    return master;
}

JNIEXPORT void JNICALL Java_org_dordevel_terminal_pty_NativePty_setPtyWindowSize(
        JNIEnv *env, jclass clazz, jint fd, jint rows, jint cols, jint widthPx, jint heightPx) {
    struct winsize size = {
        .ws_row = (unsigned short) rows, .ws_col = (unsigned short) cols,
        .ws_xpixel = (unsigned short) widthPx, .ws_ypixel = (unsigned short) heightPx,
    };
    ioctl(fd, TIOCSWINSZ, &size);
}

/* Returns the exit status, or 128 plus the signal number for a process killed by a signal. */
JNIEXPORT jint JNICALL Java_org_dordevel_terminal_pty_NativePty_waitFor(
        JNIEnv *env, jclass clazz, jint pid) {
    int status = 0;
    while (waitpid((pid_t) pid, &status, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return 128 + WTERMSIG(status);
    return 0;
}

JNIEXPORT void JNICALL Java_org_dordevel_terminal_pty_NativePty_close(
        JNIEnv *env, jclass clazz, jint fd) {
    close(fd);
}
