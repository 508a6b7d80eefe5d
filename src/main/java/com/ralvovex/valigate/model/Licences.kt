/*
 * Renders an AboutLibraries Library as HTML: a name header, optional version, developer and
 * license lines, then the full license texts.
 */
package com.ralvovex.valigate.model

import com.mikepenz.aboutlibraries.entity.Library

object Licences {
    fun Library.developers(): List<String> =
        developers.map {
            // Null or blank organisation URLs are dropped, so an entry reads "name(url)" with no
            // space, or just "name".
            it.name +
                (it.organisationUrl?.ifBlank { null })?.let { organisationUrl: String ->
                    "($organisationUrl)"
                }.orEmpty()
        }

    fun Library.licenses(): List<String> =
        licenses.map {
            // The year follows directly after the name, e.g. name "MIT" and year "2020" give "MIT@
            // 2020".
            it.name +
                (it.year?.ifBlank { null })?.let { year: String ->
                    "@ $year"
                }.orEmpty()
        }

    fun Html.Builder.printLibrary(library: Library) {
        inHeader2(library.name)
        library.artifactVersion?.let { inParagraph("version: " + it) }

        library.developers().let { developers ->
            if (developers.isNotEmpty()) {
                inParagraph("developers: " + developers.joinToString(", "))
            }
        }

        library.licenses().let { licenses ->
            if (licenses.isNotEmpty()) { inParagraph("licenses: " + licenses.joinToString(", ")) }
        }

        // This paragraph is always added, even if empty; license texts are separated by a blank
        // line.
        inParagraph(
            library.licenses.mapNotNull { it.licenseContent }.joinToString("\n\n"),
        )
    }
}
