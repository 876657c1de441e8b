package app.camera.model

import app.camera.core.CaseMode

/** A mode a camera offers and the name its protocol gives it. */
data class ModeOption(val mode: CaseMode, val name: String)
