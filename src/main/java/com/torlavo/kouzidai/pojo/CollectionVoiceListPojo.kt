/*
 * Pairs an integer count with a list of collected voice entries.
 */
package com.torlavo.kouzidai.pojo

data class CollectionVoiceListPojo(
    val count: Int,
    val rows: List<CollectionVoicePojo>
)
