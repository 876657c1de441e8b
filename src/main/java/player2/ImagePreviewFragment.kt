package player2

/** The photo viewer (ContentActivity TYPE_MEDIA_VIEWER) is PhotoPreviewFragment under the name its callers use. */
typealias ImagePreviewFragment = PhotoPreviewFragment
