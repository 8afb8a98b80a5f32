package com.zenvovan.fm.listener.ui

// Single source of the app version string; screens read it from here.
internal object BuildInfo {
    /**
     * A compile-time constant, so it also works in annotations and const expressions.
     */
    const val VERSION = "0.8.0"
}
