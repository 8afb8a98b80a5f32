package com.zenvovan.fm.listener

/** A station the phone has saved so it can be restored without re-entering the
 *  passcode: its name, passcode and server. */
data class SavedStation(
    val name: String,
    val passcode: String,
    val server: String,
)
