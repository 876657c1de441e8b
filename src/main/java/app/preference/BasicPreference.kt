/*
 * Header row preference carrying only a title, with an empty key.
 */
package app.preference

class BasicPreference constructor(
    title: String
) : Preference(title, "", 0, UiTypes.header.value().toInt()) {
}
