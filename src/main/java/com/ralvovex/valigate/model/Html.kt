/*
 * Builds a minimal HTML page: the block appends h2 and p tags to a string, which is then wrapped
 * in html and body tags.
 */
package com.ralvovex.valigate.model

object Html {
    class Builder {
        var content = ""

        fun inHeader2(headerContent: String) {
            content += "<h2>" + headerContent + "</h2>"
        }

        fun inParagraph(paragraphContent: String) {
            content += "<p>" + paragraphContent + "</p>"
        }
    }

    /**
     * Each call makes a fresh Builder, so content never carries over between pages.
     */
    fun html(block: Builder.() -> Unit): String =
        Builder()
            .apply(block).let {
                """<html>
		<body>

		${it.content}

		</body>
		</html>"""
            }
}
