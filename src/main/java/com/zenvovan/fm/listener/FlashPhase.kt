/*
 * Declares four phase constants whose ordinals follow declaration order, FLIP_IN first and GONE
 * last.
 */
package com.zenvovan.fm.listener

enum class FlashPhase { FLIP_IN, PULSE, SETTLED, GONE }
