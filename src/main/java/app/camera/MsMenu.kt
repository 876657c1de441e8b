/*
 * Holds one parsed menu: id, title, selected value, options.
 */
package app.camera

class MsMenu {
    var id: String = ""
    var title: String = ""
    var selected: String = ""
    var items: Array<MsMenuItem> = emptyArray()
}
