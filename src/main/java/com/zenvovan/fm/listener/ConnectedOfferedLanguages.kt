/*
 * Asks the station API for its offered languages, passing the session passcode.
 */
package com.zenvovan.fm.listener

suspend fun connectedOfferedLanguages(station: Station, activity: MainActivity): List<String> =
    ListenerApi.languages(station, activity.s.passcode)
