package com.torlavo.kouzidai.utils

import com.torlavo.kouzidai.MainApplication

import java.io.File
import java.util.UUID

/**
 * One id per install: made on first use and kept in the app's files.
 */
object Installation {
    private const val INSTALLATION = "INSTALLATION"

    @Synchronized
    fun id(): String {
        val file = File(MainApplication.instance.filesDir, INSTALLATION)
        if (!file.exists()) {
            file.writeText(UUID.randomUUID().toString())
        }
        return file.readText()
    }
}
