/*
 * One menu option; titleValue and idValue just return its fields.
 */
package app.camera

data class MsMenuItem(
    val id: String,
    val title: String
) {
    val titleValue: String get() = title
    val idValue: String get() = id
}
