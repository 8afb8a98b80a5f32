/*
 * Resolves a join code through FirebaseLookup, using the project id, API key and stored base.
 */
package com.zenvovan.fm.listener

suspend fun joinFirebaseLookup(activity: MainActivity, code: String): FirebaseLookup.Result =
    FirebaseLookup.lookup(BuildConfig.FIREBASE_PROJECT_ID, activity.apiKey(), code, activity.prefs.firestoreBase)
