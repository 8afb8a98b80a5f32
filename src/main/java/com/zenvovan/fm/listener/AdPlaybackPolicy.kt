package com.zenvovan.fm.listener

/** Whether an ad player should exist for the current ads. */
object AdPlaybackPolicy {
    fun shouldKeepPlayer(ads: List<AdItem>): Boolean = ads.isNotEmpty()
}
