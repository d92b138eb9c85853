/* Stand-in for the game engine library (libtitan.so): it implements the JNI native methods the
 * Java side calls and does nothing with them except print one line per call, "<method>(<args>)",
 * through Java's System.out.println, so that a run or a test can read what reached the engine.
 * Strings are printed raw (null as "null"), booleans as true/false, integers as decimals,
 * floating point numbers with %g, byte arrays as text with non-printable bytes shown as '.'. */

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* A growable string buffer. On allocation failure it sets failed and stops growing. */
typedef struct {
    char *buf;
    size_t len;
    size_t cap;
    int failed;
} strbuf;

static void sb_init(strbuf *sb) {
    sb->buf = NULL;
    sb->len = 0;
    sb->cap = 0;
    sb->failed = 0;
}

static void sb_free(strbuf *sb) {
    free(sb->buf);
    sb_init(sb);
}

static void sb_append_n(strbuf *sb, const char *s, size_t n) {
    if (sb->failed) {
        return;
    }
    if (sb->len + n + 1 > sb->cap) {
        size_t cap = sb->cap ? sb->cap : 64;
        while (sb->len + n + 1 > cap) {
            cap *= 2;
        }
        char *grown = realloc(sb->buf, cap);
        if (grown == NULL) {
            sb->failed = 1;
            return;
        }
        sb->buf = grown;
        sb->cap = cap;
    }
    memcpy(sb->buf + sb->len, s, n);
    sb->len += n;
    sb->buf[sb->len] = '\0';
}

static void sb_append(strbuf *sb, const char *s) {
    sb_append_n(sb, s, strlen(s));
}

static void sb_append_jstring(JNIEnv *env, strbuf *sb, jstring s) {
    if (s == NULL) {
        sb_append(sb, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        sb->failed = 1;
        return;
    }
    sb_append(sb, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void sb_append_bool(strbuf *sb, jboolean b) {
    sb_append(sb, b ? "true" : "false");
}

static void sb_append_long(strbuf *sb, long long v) {
    char num[32];
    snprintf(num, sizeof num, "%lld", v);
    sb_append(sb, num);
}

static void sb_append_double(strbuf *sb, double v) {
    char num[64];
    snprintf(num, sizeof num, "%g", v);
    sb_append(sb, num);
}

static void sb_append_bytes(JNIEnv *env, strbuf *sb, jbyteArray data) {
    if (data == NULL) {
        sb_append(sb, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) {
        sb->failed = 1;
        return;
    }
    for (jsize i = 0; i < n; i++) {
        unsigned char c = (unsigned char) bytes[i];
        char out = (c >= 0x20 && c < 0x7f) ? (char) c : '.';
        sb_append_n(sb, &out, 1);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

static void sb_sep(strbuf *sb) {
    sb_append(sb, ", ");
}

/* Prints the buffer with System.out.println (looked up on every call, as tests swap System.out)
 * and frees it. */
static void print_line(JNIEnv *env, strbuf *sb) {
    if (sb->failed || sb->buf == NULL) {
        sb_free(sb);
        return;
    }
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) {
        sb_free(sb);
        return;
    }
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = outField ? (*env)->GetStaticObjectField(env, system, outField) : NULL;
    if (out != NULL) {
        jclass stream = (*env)->GetObjectClass(env, out);
        jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
        jstring line = (*env)->NewStringUTF(env, sb->buf);
        if (println != NULL && line != NULL) {
            (*env)->CallVoidMethod(env, out, println, line);
        }
        (*env)->DeleteLocalRef(env, line);
        (*env)->DeleteLocalRef(env, stream);
        (*env)->DeleteLocalRef(env, out);
    }
    (*env)->DeleteLocalRef(env, system);
    sb_free(sb);
}

/* Prints "<name>()" for methods without arguments. */
static void print_call0(JNIEnv *env, const char *name) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, name);
    sb_append(&sb, "()");
    print_line(env, &sb);
}

/* Prints "<name>(<s>)" for methods with one string argument. */
static void print_call_str(JNIEnv *env, const char *name, jstring s) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, name);
    sb_append(&sb, "(");
    sb_append_jstring(env, &sb, s);
    sb_append(&sb, ")");
    print_line(env, &sb);
}

/* Prints "<name>(<a>, <b>)" for methods with two string arguments. */
static void print_call_str2(JNIEnv *env, const char *name, jstring a, jstring b) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, name);
    sb_append(&sb, "(");
    sb_append_jstring(env, &sb, a);
    sb_sep(&sb);
    sb_append_jstring(env, &sb, b);
    sb_append(&sb, ")");
    print_line(env, &sb);
}

/* Prints "<name>(<result>, <tag>, <data>, <responseCode>)" for the HTTP callbacks. */
static void print_http(JNIEnv *env, const char *name, jboolean result, jint tag, jbyteArray data,
                       jint responseCode) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, name);
    sb_append(&sb, "(");
    sb_append_bool(&sb, result);
    sb_sep(&sb);
    sb_append_long(&sb, tag);
    sb_sep(&sb);
    sb_append_bytes(env, &sb, data);
    sb_sep(&sb);
    sb_append_long(&sb, responseCode);
    sb_append(&sb, ")");
    print_line(env, &sb);
}

/* com.sellerex.titan.NativeHTTPClientManager */

JNIEXPORT void JNICALL Java_com_sellerex_titan_NativeHTTPClientManager_getFinished(
        JNIEnv *env, jclass cls, jboolean result, jint tag, jbyteArray receivedData, jint responseCode) {
    print_http(env, "getFinished", result, tag, receivedData, responseCode);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_NativeHTTPClientManager_postFinished(
        JNIEnv *env, jclass cls, jboolean result, jint tag, jbyteArray receivedData, jint responseCode) {
    print_http(env, "postFinished", result, tag, receivedData, responseCode);
}

/* com.sellerex.titan.TitanWebView (instance methods) */

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_hideNative(JNIEnv *env, jobject thiz) {
    print_call0(env, "hideNative");
}

JNIEXPORT jboolean JNICALL Java_com_sellerex_titan_TitanWebView_shouldOverrideUrlLoading(
        JNIEnv *env, jobject thiz, jstring url) {
    print_call_str(env, "shouldOverrideUrlLoading", url);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onPageStarted(
        JNIEnv *env, jobject thiz, jstring url) {
    print_call_str(env, "onPageStarted", url);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onPageFinished(
        JNIEnv *env, jobject thiz, jstring url) {
    print_call_str(env, "onPageFinished", url);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onReceivedError(
        JNIEnv *env, jobject thiz, jstring url) {
    print_call_str(env, "onReceivedError", url);
}

/* Answers type + ":" + msgJson. */
JNIEXPORT jstring JNICALL Java_com_sellerex_titan_TitanWebView_postMessage(
        JNIEnv *env, jobject thiz, jstring type, jstring msgJson) {
    print_call_str2(env, "postMessage", type, msgJson);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }

    strbuf joined;
    sb_init(&joined);
    sb_append_jstring(env, &joined, type);
    sb_append(&joined, ":");
    sb_append_jstring(env, &joined, msgJson);
    if (joined.failed) {
        sb_free(&joined);
        return NULL;
    }
    jstring answer = (*env)->NewStringUTF(env, joined.buf);
    sb_free(&joined);
    return answer;
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onSwipeRight(JNIEnv *env, jobject thiz) {
    print_call0(env, "onSwipeRight");
}

/* com.sellerex.titan.VirtualKeyboardHandler */

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_inputTextChanged(
        JNIEnv *env, jclass cls, jstring str) {
    print_call_str(env, "inputTextChanged", str);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_inputEscPressed(
        JNIEnv *env, jclass cls) {
    print_call0(env, "inputEscPressed");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_inputOkPressed(
        JNIEnv *env, jclass cls) {
    print_call0(env, "inputOkPressed");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_inputKeyboardDismissed(
        JNIEnv *env, jclass cls) {
    print_call0(env, "inputKeyboardDismissed");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_inputSelectionChanged(
        JNIEnv *env, jclass cls, jint selectionStart, jint selectionEnd) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, "inputSelectionChanged(");
    sb_append_long(&sb, selectionStart);
    sb_sep(&sb);
    sb_append_long(&sb, selectionEnd);
    sb_append(&sb, ")");
    print_line(env, &sb);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_keyboardSizeChanged(
        JNIEnv *env, jclass cls, jfloat width, jfloat height) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, "keyboardSizeChanged(");
    sb_append_double(&sb, width);
    sb_sep(&sb);
    sb_append_double(&sb, height);
    sb_append(&sb, ")");
    print_line(env, &sb);
}

JNIEXPORT jstring JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_getFontPath(
        JNIEnv *env, jclass cls, jstring fontName) {
    print_call_str(env, "getFontPath", fontName);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, "");
}

/* com.sellerex.titan.LocationService */

JNIEXPORT void JNICALL Java_com_sellerex_titan_LocationService_locationChanged(
        JNIEnv *env, jclass cls, jlong ptr, jdouble latitude, jdouble longitude) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, "locationChanged(");
    sb_append_long(&sb, ptr);
    sb_sep(&sb);
    sb_append_double(&sb, latitude);
    sb_sep(&sb);
    sb_append_double(&sb, longitude);
    sb_append(&sb, ")");
    print_line(env, &sb);
}

/* com.sellerex.titan.tencent.Pandora */

JNIEXPORT void JNICALL Java_com_sellerex_titan_tencent_Pandora_nOnViewCreatedDelegate(
        JNIEnv *env, jclass cls, jstring appId, jstring windowInfo) {
    print_call_str2(env, "nOnViewCreatedDelegate", appId, windowInfo);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_tencent_Pandora_nOnViewAboutToDestroyDelegate(
        JNIEnv *env, jclass cls, jstring appId, jstring windowInfo) {
    print_call_str2(env, "nOnViewAboutToDestroyDelegate", appId, windowInfo);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_tencent_Pandora_nOnRefreshUserDataDelegate(
        JNIEnv *env, jclass cls) {
    print_call0(env, "nOnRefreshUserDataDelegate");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_tencent_Pandora_nOnSDKMessageDelegate(
        JNIEnv *env, jclass cls, jstring message) {
    print_call_str(env, "nOnSDKMessageDelegate", message);
}

/* com.sellerex.titan.GameApp */

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_dialogDismissed(
        JNIEnv *env, jclass cls, jint id, jint button) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, "dialogDismissed(");
    sb_append_long(&sb, id);
    sb_sep(&sb);
    sb_append_long(&sb, button);
    sb_append(&sb, ")");
    print_line(env, &sb);
}

/* com.sellerex.titan.tencent.GameAppTencent */

JNIEXPORT void JNICALL Java_com_sellerex_titan_tencent_GameAppTencent_userLoggedOut(
        JNIEnv *env, jclass cls, jint reason) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, "userLoggedOut(");
    sb_append_long(&sb, reason);
    sb_append(&sb, ")");
    print_line(env, &sb);
}

/* com.sellerex.titan.PurchaseManager */

JNIEXPORT void JNICALL Java_com_sellerex_titan_PurchaseManager_productUpdated(
        JNIEnv *env, jclass cls, jstring productID, jstring name, jstring description, jstring price) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, "productUpdated(");
    sb_append_jstring(env, &sb, productID);
    sb_sep(&sb);
    sb_append_jstring(env, &sb, name);
    sb_sep(&sb);
    sb_append_jstring(env, &sb, description);
    sb_sep(&sb);
    sb_append_jstring(env, &sb, price);
    sb_append(&sb, ")");
    print_line(env, &sb);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_PurchaseManager_purchaseSucceeded(
        JNIEnv *env, jclass cls, jstring productID, jstring transactionId, jstring signature) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, "purchaseSucceeded(");
    sb_append_jstring(env, &sb, productID);
    sb_sep(&sb);
    sb_append_jstring(env, &sb, transactionId);
    sb_sep(&sb);
    sb_append_jstring(env, &sb, signature);
    sb_append(&sb, ")");
    print_line(env, &sb);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_PurchaseManager_purchaseCanceled(
        JNIEnv *env, jclass cls, jstring productID) {
    print_call_str(env, "purchaseCanceled", productID);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_PurchaseManager_purchaseFailed(
        JNIEnv *env, jclass cls, jstring productID, jint errorCode) {
    strbuf sb;
    sb_init(&sb);
    sb_append(&sb, "purchaseFailed(");
    sb_append_jstring(env, &sb, productID);
    sb_sep(&sb);
    sb_append_long(&sb, errorCode);
    sb_append(&sb, ")");
    print_line(env, &sb);
}
