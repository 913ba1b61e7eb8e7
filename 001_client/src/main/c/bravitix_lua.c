/*
 * bravitix_lua: the JNI bridge between Lua54Engine (com.bravitix.client.lua54) and Lua 5.4.
 * Implements the engine's native methods; Lua calls back into Kotlin through
 * CallbackRegistry.dispatch. Strings cross as UTF-8 bytes, so any character survives.
 * Built by 001_client/pom.xml into native/linux/<arch>/libckmud_lua.so.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>

#define J(type, name) JNIEXPORT type JNICALL Java_com_bravitix_client_lua54_Lua54Engine_##name
#define STATE(ptr) ((lua_State *)(intptr_t)(ptr))

/* Set once in JNI_OnLoad and only read afterwards, so every entry stays re-entrant. */
static JavaVM *vm;
static jclass cObject, cObjectArray, cString, cBoolean, cLong, cDouble, cFloat, cNumber, cList, cRegistry;
static jobject utf8;
static jmethodID mGetBytes, mNewString, mBooleanOf, mBooleanValue, mLongOf, mDoubleOf, mLongValue,
    mDoubleValue, mSize, mGet, mToString, mGetMessage, mDispatch;

static jclass global_class(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    jclass global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    JNIEnv *env;
    jclass charsets;
    vm = jvm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    cObject = global_class(env, "java/lang/Object");
    cObjectArray = global_class(env, "[Ljava/lang/Object;");
    cString = global_class(env, "java/lang/String");
    cBoolean = global_class(env, "java/lang/Boolean");
    cLong = global_class(env, "java/lang/Long");
    cDouble = global_class(env, "java/lang/Double");
    cFloat = global_class(env, "java/lang/Float");
    cNumber = global_class(env, "java/lang/Number");
    cList = global_class(env, "java/util/List");
    cRegistry = global_class(env, "com/bravitix/client/lua54/CallbackRegistry");
    charsets = (*env)->FindClass(env, "java/nio/charset/StandardCharsets");
    utf8 = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, charsets,
        (*env)->GetStaticFieldID(env, charsets, "UTF_8", "Ljava/nio/charset/Charset;")));
    mGetBytes = (*env)->GetMethodID(env, cString, "getBytes", "(Ljava/nio/charset/Charset;)[B");
    mNewString = (*env)->GetMethodID(env, cString, "<init>", "([BLjava/nio/charset/Charset;)V");
    mBooleanOf = (*env)->GetStaticMethodID(env, cBoolean, "valueOf", "(Z)Ljava/lang/Boolean;");
    mBooleanValue = (*env)->GetMethodID(env, cBoolean, "booleanValue", "()Z");
    mLongOf = (*env)->GetStaticMethodID(env, cLong, "valueOf", "(J)Ljava/lang/Long;");
    mDoubleOf = (*env)->GetStaticMethodID(env, cDouble, "valueOf", "(D)Ljava/lang/Double;");
    mLongValue = (*env)->GetMethodID(env, cNumber, "longValue", "()J");
    mDoubleValue = (*env)->GetMethodID(env, cNumber, "doubleValue", "()D");
    mSize = (*env)->GetMethodID(env, cList, "size", "()I");
    mGet = (*env)->GetMethodID(env, cList, "get", "(I)Ljava/lang/Object;");
    mToString = (*env)->GetMethodID(env, cObject, "toString", "()Ljava/lang/String;");
    mGetMessage = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Throwable"), "getMessage", "()Ljava/lang/String;");
    mDispatch = (*env)->GetStaticMethodID(env, cRegistry, "dispatch", "(J[Ljava/lang/Object;)Ljava/lang/Object;");
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_8;
}

/* Pushes a Java String as its UTF-8 bytes (nil for null). */
static void push_jstring(JNIEnv *env, lua_State *L, jstring s) {
    jbyteArray bytes;
    jbyte *b;
    if (s == NULL) { lua_pushnil(L); return; }
    bytes = (*env)->CallObjectMethod(env, s, mGetBytes, utf8);
    b = (*env)->GetByteArrayElements(env, bytes, NULL);
    lua_pushlstring(L, (const char *)b, (*env)->GetArrayLength(env, bytes));
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    (*env)->DeleteLocalRef(env, bytes);
}

/* Returns the value at idx as text (luaL_tolstring), decoded from UTF-8; leaves that text pushed. */
static jstring to_jstring(JNIEnv *env, lua_State *L, int idx) {
    size_t len;
    const char *s = luaL_tolstring(L, idx, &len);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)len);
    jstring result;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (const jbyte *)s);
    result = (*env)->NewObject(env, cString, mNewString, bytes, utf8);
    (*env)->DeleteLocalRef(env, bytes);
    return result;
}

/* Converts the Lua value at idx: nil, boolean, integer, float and string map to their Java
 * counterparts; anything else becomes its text. */
static jobject to_java(JNIEnv *env, lua_State *L, int idx) {
    jobject s;
    switch (lua_type(L, idx)) {
    case LUA_TNONE: case LUA_TNIL: return NULL;
    case LUA_TBOOLEAN: return (*env)->CallStaticObjectMethod(env, cBoolean, mBooleanOf, (jboolean)lua_toboolean(L, idx));
    case LUA_TNUMBER:
        if (lua_isinteger(L, idx)) return (*env)->CallStaticObjectMethod(env, cLong, mLongOf, (jlong)lua_tointeger(L, idx));
        return (*env)->CallStaticObjectMethod(env, cDouble, mDoubleOf, (jdouble)lua_tonumber(L, idx));
    default:
        s = to_jstring(env, L, idx);
        lua_pop(L, 1);
        return s;
    }
}

/* Pushes a Java value: null, Boolean, Double/Float, other Numbers as integers, String, a List or
 * Object[] as a 1-based table; anything else as its toString(). */
static void push_java(JNIEnv *env, lua_State *L, jobject o) {
    jint i, n;
    jobject e;
    int list;
    if (o == NULL) lua_pushnil(L);
    else if ((*env)->IsInstanceOf(env, o, cString)) push_jstring(env, L, o);
    else if ((*env)->IsInstanceOf(env, o, cBoolean)) lua_pushboolean(L, (*env)->CallBooleanMethod(env, o, mBooleanValue));
    else if ((*env)->IsInstanceOf(env, o, cDouble) || (*env)->IsInstanceOf(env, o, cFloat))
        lua_pushnumber(L, (*env)->CallDoubleMethod(env, o, mDoubleValue));
    else if ((*env)->IsInstanceOf(env, o, cNumber)) lua_pushinteger(L, (*env)->CallLongMethod(env, o, mLongValue));
    else if ((list = (*env)->IsInstanceOf(env, o, cList)) || (*env)->IsInstanceOf(env, o, cObjectArray)) {
        n = list ? (*env)->CallIntMethod(env, o, mSize) : (*env)->GetArrayLength(env, o);
        lua_checkstack(L, 4);
        lua_createtable(L, n, 0);
        for (i = 0; i < n; i++) {
            e = list ? (*env)->CallObjectMethod(env, o, mGet, i) : (*env)->GetObjectArrayElement(env, o, i);
            push_java(env, L, e);
            lua_rawseti(L, -2, i + 1);
            (*env)->DeleteLocalRef(env, e);
        }
    } else {
        e = (*env)->CallObjectMethod(env, o, mToString);
        push_jstring(env, L, e);
        (*env)->DeleteLocalRef(env, e);
    }
}

/* Pushes the name, then the table that holds its last dotted part, and returns that part. Missing
 * tables on the way are created when create is set; otherwise NULL is returned. */
static const char *push_owner(JNIEnv *env, lua_State *L, jstring jname, int create) {
    const char *name, *dot;
    push_jstring(env, L, jname);
    name = lua_tostring(L, -1);
    lua_pushglobaltable(L);
    while ((dot = strchr(name, '.')) != NULL) {
        lua_pushlstring(L, name, dot - name);
        if (lua_gettable(L, -2) != LUA_TTABLE) {
            if (!create) return NULL;
            lua_pop(L, 1);
            lua_newtable(L);
            lua_pushlstring(L, name, dot - name);
            lua_pushvalue(L, -2);
            lua_settable(L, -4);
        }
        lua_remove(L, -2);
        name = dot + 1;
    }
    return name;
}

/* Pushes the value of a dotted global name (nil when a table on the way is missing). */
static void push_dotted(JNIEnv *env, lua_State *L, jstring jname) {
    const char *key = push_owner(env, L, jname, 0);
    if (key) lua_getfield(L, -1, key); else lua_pushnil(L);
}

/* Message handler: appends a traceback to the error message. */
static int traceback(lua_State *L) {
    luaL_traceback(L, L, luaL_tolstring(L, 1, NULL), 1);
    return 1;
}

/* The C closure behind every registered callback; upvalue 1 is the callback id. */
static int callback(lua_State *L) {
    JNIEnv *env;
    jobjectArray args;
    jobject a, r;
    jthrowable ex;
    int i, n = lua_gettop(L);
    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    (*env)->PushLocalFrame(env, 16);
    args = (*env)->NewObjectArray(env, n, cObject, NULL);
    for (i = 0; i < n; i++) {
        a = to_java(env, L, i + 1);
        (*env)->SetObjectArrayElement(env, args, i, a);
        (*env)->DeleteLocalRef(env, a);
    }
    r = (*env)->CallStaticObjectMethod(env, cRegistry, mDispatch, (jlong)lua_tointeger(L, lua_upvalueindex(1)), args);
    if ((ex = (*env)->ExceptionOccurred(env)) != NULL) {
        (*env)->ExceptionClear(env);
        a = (*env)->CallObjectMethod(env, ex, mGetMessage);
        if (a == NULL) a = (*env)->CallObjectMethod(env, ex, mToString);
        push_jstring(env, L, a);
        (*env)->PopLocalFrame(env, NULL);
        return lua_error(L);
    }
    push_java(env, L, r);
    (*env)->PopLocalFrame(env, NULL);
    return 1;
}

J(jlong, nativeNewState)(JNIEnv *env, jclass c) {
    lua_State *L = luaL_newstate();
    if (L != NULL) luaL_openlibs(L);
    return (jlong)(intptr_t)L;
}

J(void, nativeCloseState)(JNIEnv *env, jclass c, jlong ptr) {
    lua_close(STATE(ptr));
}

J(jstring, nativeRunString)(JNIEnv *env, jclass c, jlong ptr, jstring source, jstring chunkName) {
    lua_State *L = STATE(ptr);
    int top = lua_gettop(L);
    size_t len;
    const char *src;
    jstring err = NULL;
    lua_pushcfunction(L, traceback);
    push_jstring(env, L, chunkName);
    push_jstring(env, L, source);
    src = lua_tolstring(L, -1, &len);
    if (luaL_loadbuffer(L, src, len, lua_tostring(L, -2)) != LUA_OK) {
        luaL_traceback(L, L, lua_tostring(L, -1), 1);
        err = to_jstring(env, L, -1);
    } else if (lua_pcall(L, 0, 0, top + 1) != LUA_OK) err = to_jstring(env, L, -1);
    lua_settop(L, top);
    return err;
}

J(jstring, nativeEval)(JNIEnv *env, jclass c, jlong ptr, jstring expression) {
    lua_State *L = STATE(ptr);
    int top = lua_gettop(L);
    size_t len;
    const char *src;
    jstring result;
    lua_pushliteral(L, "return ");
    push_jstring(env, L, expression);
    lua_concat(L, 2);
    src = lua_tolstring(L, -1, &len);
    if (luaL_loadbuffer(L, src, len, "=eval") == LUA_OK) lua_pcall(L, 0, 1, 0);
    result = to_jstring(env, L, -1);
    lua_settop(L, top);
    return result;
}

J(jstring, nativeLuaVersion)(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, LUA_RELEASE);
}

J(void, nativeRegisterCallback)(JNIEnv *env, jclass c, jlong ptr, jstring name, jlong callbackId) {
    lua_State *L = STATE(ptr);
    int top = lua_gettop(L);
    const char *key = push_owner(env, L, name, 1);
    lua_pushinteger(L, (lua_Integer)callbackId);
    lua_pushcclosure(L, callback, 1);
    lua_setfield(L, -2, key);
    lua_settop(L, top);
}

/* Shared tail of the setters: the value is on top of the stack. */
static void set_dotted(JNIEnv *env, lua_State *L, jstring name) {
    int top = lua_gettop(L);
    const char *key = push_owner(env, L, name, 1);
    lua_pushvalue(L, top);
    lua_setfield(L, -2, key);
    lua_settop(L, top - 1);
}

J(void, nativeSetGlobalString)(JNIEnv *env, jclass c, jlong ptr, jstring name, jstring value) {
    push_jstring(env, STATE(ptr), value);
    set_dotted(env, STATE(ptr), name);
}

J(void, nativeSetGlobalLong)(JNIEnv *env, jclass c, jlong ptr, jstring name, jlong value) {
    lua_pushinteger(STATE(ptr), (lua_Integer)value);
    set_dotted(env, STATE(ptr), name);
}

J(void, nativeSetGlobalDouble)(JNIEnv *env, jclass c, jlong ptr, jstring name, jdouble value) {
    lua_pushnumber(STATE(ptr), (lua_Number)value);
    set_dotted(env, STATE(ptr), name);
}

J(void, nativeSetGlobalBoolean)(JNIEnv *env, jclass c, jlong ptr, jstring name, jboolean value) {
    lua_pushboolean(STATE(ptr), value);
    set_dotted(env, STATE(ptr), name);
}

J(jstring, nativeGetGlobalAsString)(JNIEnv *env, jclass c, jlong ptr, jstring name) {
    lua_State *L = STATE(ptr);
    int top = lua_gettop(L);
    jstring result = NULL;
    push_dotted(env, L, name);
    if (!lua_isnil(L, -1)) result = to_jstring(env, L, -1);
    lua_settop(L, top);
    return result;
}

J(jobject, nativeCallGlobal)(JNIEnv *env, jclass c, jlong ptr, jstring name, jobjectArray args) {
    lua_State *L = STATE(ptr);
    int i, top = lua_gettop(L), n = args ? (*env)->GetArrayLength(env, args) : 0;
    jobject a, result;
    lua_checkstack(L, n + 8);
    lua_pushcfunction(L, traceback);
    push_dotted(env, L, name);
    if (lua_type(L, -1) != LUA_TFUNCTION) {
        lua_pushfstring(L, "[Lua54] no function '%s'", lua_tostring(L, top + 2));
        result = to_jstring(env, L, -1);
    } else {
        for (i = 0; i < n; i++) {
            a = (*env)->GetObjectArrayElement(env, args, i);
            push_java(env, L, a);
            (*env)->DeleteLocalRef(env, a);
        }
        if (lua_pcall(L, n, 1, top + 1) == LUA_OK) result = to_java(env, L, -1);
        else {
            lua_pushfstring(L, "[Lua54] %s", luaL_tolstring(L, -1, NULL));
            result = to_jstring(env, L, -1);
        }
    }
    lua_settop(L, top);
    return result;
}
