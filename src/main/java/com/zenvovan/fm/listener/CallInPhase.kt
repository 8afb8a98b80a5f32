/*
 * Names the call-in stages, from IDLE through RECORDING and UPLOADING to SENT or ERROR.
 */
package com.zenvovan.fm.listener

enum class CallInPhase { IDLE, NEED_MIC, INTRO, RECORDING, UPLOADING, SENT, ERROR }
