/*
 * Parses the response text with Jsoup and passes the document, or null when parsing throws, to the
 * supplied convert function.
 */
package app.parser

import app.api.HttpClient
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

open class DocumentConverter<T>(val convert: (Document?) -> T) : HttpClient.Converter<T> {
    override fun convert(content: String?): T {
        var document: Document? = null
        try {
            document = Jsoup.parse(content)
        } catch (e: Exception) {
        }
        return convert.invoke(document)
    }
}
