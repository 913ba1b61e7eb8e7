package com.bravitix.client

/** Feature flag: use the native Lua 5.4 engine. */
const val USE_NATIVE_LUA_54 = true
