package com.zenvovan.fm.listener

/** Envia una llamada con el idioma fijado; devuelve la respuesta tipada. */
internal suspend fun MainActivity.uploadCall(
    station: Station, lang: String, dur: Long, wav: ByteArray,
): CallIn.UploadOk = ListenerApi.uploadCallIn(
    st = station,
    passcode = s.passcode,
    lang = lang,
    durationMs = dur,
    audio = wav,
    channel = s.listenLang,
)
