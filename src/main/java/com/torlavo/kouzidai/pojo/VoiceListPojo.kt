/*
 * Immutable value that pairs an integer count with a list of VoicePojo rows.
 */
package com.torlavo.kouzidai.pojo

data class VoiceListPojo(
    val count: Int,
    val rows: List<VoicePojo>
)
