package com.zenvovan.fm.listener

/** A station's brand: its name, logo and ARGB colours; any part may be missing. */
data class StationBrand(
    val name: String?,
    val logoUrl: String?,
    val primary: Long?,
    val secondary: Long?,
)
