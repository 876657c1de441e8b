/*
 * Turns a camera's XML menu description into MsMenu objects, one for each menu element, in
 * document order. The id and title come from the menu's attributes. Its child elements become
 * MsMenuItem options built from their id attribute and text, except for a leading sel child, whose
 * text becomes the selected value.
 */
package app.camera

import app.api.HttpClient
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

class MsMenuParser : HttpClient.Converter<List<MsMenu>> {



    /**
     * Sample of the expected input, in which a menu may have no item children.
     */
    val xml = """<?xml version="1.0"?>
<camera xmlns="urn:schemas-ait-dvr:device-1-0">
	<version>0.1</version>
	<menu title="VIDEO RESOLUTION" id="Videores">
		<item id="1080P30">FHD 30fps</item>
		<item id="720P30">HD 30fps</item>
	</menu>
	<menu title="SYNC TIME" id="SyncTime">
	</menu>
	<menu title="FORMAT SD" id="SD0">
	</menu>
	<menu title="RESET MACHINE" id="FactoryReset">
	</menu>
</camera>"""

    override fun convert(content: String?): List<MsMenu> {
        if (content == null) return emptyList()
        val root = Jsoup.parse(content, "", Parser.xmlParser())
        val result = ArrayList<MsMenu>()
        for (menu in root.getElementsByTag("menu")) {
            // The menu is added before it is filled, so a menu with no children keeps an empty
            // items array and an empty selected value.
            val msMenu = MsMenu().also { result.add(it) }
            msMenu.id = menu.attr("id")
            msMenu.title = menu.attr("title")
            var firstChild = menu.children()
            if (firstChild.isNotEmpty()) {
                var hasSelected = false
                // Only the first child is checked, so for [sel, item, item] selected takes the sel
                // text and items holds the two item children.
                if (firstChild[0].tagName() == "sel") {
                    msMenu.selected = firstChild[0].text()
                    hasSelected = true
                }
                var dropped = if (hasSelected) 1 else 0
                msMenu.items = Array(firstChild.size - dropped) {
                    val item = firstChild[it + dropped]
                    MsMenuItem(item.attr("id"), item.text())
                }
            }
        }
        return result
    }
}
