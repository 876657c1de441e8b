/*
 * Supplies the a_2 random operations by forwarding every call to ThreadLocalRandom.current(), so
 * each thread draws from its own generator.
 */
package app.random

import ee.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : a_2() {
    /**
     * Upper bounds are exclusive, and from must be below until.
     */
    override fun n(from: Int, until: Int): Int =
        ThreadLocalRandom.current().nextInt(from, until)

    override fun q(until: Long): Long =
        ThreadLocalRandom.current().nextLong(until)

    override fun r(from: Long, until: Long): Long =
        ThreadLocalRandom.current().nextLong(from, until)

    override fun i(until: Double): Double =
        ThreadLocalRandom.current().nextDouble(until)

    override fun s(): Random = ThreadLocalRandom.current()
}
