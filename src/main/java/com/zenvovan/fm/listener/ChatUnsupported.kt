/*
 * Defines an exception type whose message is always "unsupported".
 */
package com.zenvovan.fm.listener

class ChatUnsupported : Exception("unsupported")
