/*
 * Immutable record of an integer id, title and image URL strings, six more integers, and createdAt
 * kept as text.
 */
package com.torlavo.kouzidai.pojo

data class VoicePojo(
    val id: Int,
    val title: String,
    val imgUrl: String,
    val needShare: Int,
    val num: Int,
    val needPay: Int,
    val clickNum: Int,
    val isBlur: Int,
    val state: Int,
    val createdAt: String
)
