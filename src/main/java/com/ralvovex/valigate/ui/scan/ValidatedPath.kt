package com.ralvovex.valigate.ui.scan

import androidx.compose.ui.graphics.Path

/**
 * Wrapper class for Compose Path to ensure it can be parsed to the correct representation
 */
class ValidatedPath(val rawPath: String) {

    /**
     * The path is parsed once at construction; null marks rawPath as unparseable and makes path()
     * throw.
     */
    private val _path: Path? = parseRawPath(rawPath)

    val isValid get() = _path != null

    /**
     * Returns valid path, only call this when isValid() returns true
     */
    fun path(): Path = _path ?: throw IllegalStateException("no valid path given only call this when isValid() returns true, invalid path: $rawPath")
}
