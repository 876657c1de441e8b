/*
 * Parses the settings menu XML into Menu objects keyed by command id, in a LinkedHashMap that
 * keeps document order. Each Item gives Cmd text with type, min and max attributes, a Name, an
 * optional NeedRefresh and an optional MenuList of options. Slide menus get numeric options
 * instead. Any exception stops parsing but still returns the menus already collected.
 */
package app.parser

import app.api.HttpClient
import org.jsoup.Jsoup

/**
 * 设置菜单的内容转换
 */
internal class MenuResponseConverter : HttpClient.Converter<Map<String, Menu>> {
    override fun convert(content: String?): Map<String, Menu> {
        if (content.isNullOrEmpty()) {
            return emptyMap()
        }
        val menus = LinkedHashMap<String, Menu>()
        try {
            val styleItems = Jsoup.parse(content).select("Item")
            styleItems.forEach { item ->
                val menu = Menu()
                // Cmd and Name are required; a missing one throws and keeps only the earlier
                // items.
                menu.id = item.selectFirst("Cmd")!!.text()
                menu.type = item.selectFirst("Cmd")!!.attr("type") ?: ""
                menu.min = item.selectFirst("Cmd")!!.attr("min") ?: ""
                menu.max = item.selectFirst("Cmd")!!.attr("max") ?: ""
                println("======== item=$menu")
                menu.title = item.selectFirst("Name")!!.text()
                // An absent or non-numeric NeedRefresh counts as 0.
                val needRefresh = item.selectFirst("NeedRefresh")?.text()?.toIntOrNull() ?: 0
                menu.needRefresh = needRefresh
                if (menu.type == "park") { //停车监控跳转前刷新
                    menu.needRefresh = 1
                }
                if (menu.id == "2107") { //P2P 需要监听配置，
                    menu.needRefresh = 1
                }
                val options = item.selectFirst("MenuList")
                options?.apply {
                    val items = arrayListOf<MenuItem2>()
                    select("Option").forEach { option ->
                        val id: String = option.selectFirst("Index")!!.text()
                        val title: String = option.selectFirst("Id")!!.text()
                        val menuItem = MenuItem2(id, title)
                        items.add(menuItem)
                    }
                    menu.items = items.toTypedArray()
                }
                // Replaces any MenuList options, e.g. min 1 and max 3 give items 1, 2, 3; if max
                // is not above min, the parsed options stay.
                if (menu.type == "slide") { //滑动选择，按min到max生成选项
                    val min = menu.min.toIntOrNull() ?: 0
                    val max = menu.max.toIntOrNull() ?: 0
                    if (max > min) {
                        val items = arrayListOf<MenuItem2>()
                        for (i in min..max) {
                            val id: String = i.toString()
                            val title: String = i.toString()
                            val menuItem = MenuItem2(id, title)
                            items.add(menuItem)
                        }
                        menu.items = items.toTypedArray()
                    }
                }
                // A repeated Cmd id overwrites the earlier menu but keeps its first position.
                menus[menu.id] = menu
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return menus
    }
}
