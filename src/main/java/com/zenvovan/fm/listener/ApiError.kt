/*
 * Failures with fixed user-facing messages; Network carries its own text.
 */
package com.zenvovan.fm.listener

sealed class ApiError(msg: String) : Exception(msg) {
    class BadPasscode : ApiError("Wrong passcode")
    class Full : ApiError("Station is full, try later")
    class RateLimited : ApiError("Too many attempts, wait a minute")
    class Network(m: String) : ApiError(m)
}
