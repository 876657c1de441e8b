package config

/** Build flavour: the Tencent (China app-store) flavour, with the privacy consent and the cellular VPN (see also app.config.Flags). */
object Flags {
    const val IS_TECENT = true
}
