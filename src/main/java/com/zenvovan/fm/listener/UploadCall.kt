package com.zenvovan.fm.listener

/** Envia una llamada con el idioma fijado; devuelve la respuesta tipada. */
private suspend fun MainActivity.uploadCall(
    station: Station, lang: String, dur: Long, wav: ByteArray,
): CallIn.UploadOk = ListenerApi.uploadCallIn(
    station = station,
    passcode = s.passcode,
    lang = lang,
    durationMs = dur,
    wav = wav,
    myLang = s.listenLang,
)
