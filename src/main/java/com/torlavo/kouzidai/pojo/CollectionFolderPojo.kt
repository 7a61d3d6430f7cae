/*
 * Holds a collection folder's type id and its display title.
 */
package com.torlavo.kouzidai.pojo

data class CollectionFolderPojo(
    val typeId: Int,
    val title: String
)
