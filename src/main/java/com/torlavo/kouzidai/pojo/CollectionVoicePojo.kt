/*
 * Describes one collected media entry: its content, note, source tab, category and device ids,
 * state and creation time.
 */
package com.torlavo.kouzidai.pojo

data class CollectionVoicePojo(
    val id: Int,
//  收藏的媒体文件内容
    val content: String,
    val title: Any,
//  内容简介,备注
    val intro: String,
//  收藏收源
    val tab: String,
//  被收藏的媒体文件id
    val rowId: Int,
//  分类id
    val typeId: Int,
    val seq: Any,
//  设备id
    val deviceId: Int,
    val uid: Any,

    val state: Int,
    val createdAt: String
)
