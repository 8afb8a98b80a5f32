package com.zenvovan.fm.listener

object BrandLogic {
    /** Local langs the studio allows (null = all offered; no overlap = first enabled one). */
    fun allowedLangs(offered: List<String>, enabled: List<String>?): List<String> {
        if (enabled == null) return offered
        // For example, offered [en, fr] with enabled [de] gives [de]; empty enabled gives empty.
        return offered.filter { it in enabled }.ifEmpty { enabled.take(1) }
    }

    /** Header title: brand name unless blank, else the station name. */
    fun title(brand: StationBrand?, stationName: String?): String? =
        brand?.name?.ifBlank { null } ?: stationName
}
