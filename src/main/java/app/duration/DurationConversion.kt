/*
 * Converts between java.time.Duration and Kotlin Duration through whole seconds plus the
 * nanosecond remainder, adding them or splitting with toComponents.
 */
package app.duration

import java.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@SinceKotlin("1.6")
fun Duration.toKotlinDuration(): kotlin.time.Duration {
    return seconds.toDuration(DurationUnit.SECONDS) + nano.toDuration(DurationUnit.NANOSECONDS)
}

@SinceKotlin("1.6")
fun kotlin.time.Duration.toJavaDuration(): Duration {
    return Duration.ofSeconds(
        this.toComponents { seconds, _ -> seconds },
        this.toComponents { _, nanoseconds -> nanoseconds.toLong() })
}
