package config

/** Build flavour switches: this build is the Tencent (China app-store) flavour, not the Google Play one. */
object Flags {
    const val IS_TECENT = true
    const val IS_GOOGLE = false
}
