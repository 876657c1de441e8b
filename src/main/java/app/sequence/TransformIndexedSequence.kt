/*
 * Lazily maps each element together with its zero-based position. Every iterator call starts again
 * at index 0 with a fresh source iterator, and the transformer runs only inside next.
 */
package app.sequence

/** 下标转换线性表。*/
class TransformIndexedSequence<T, R>(
    /** 实际线性表 */
    private val sequence: Sequence<T>,
    /** 转换函数：根据下标和值，转换为对照对象 */
    private val transformer: (Int, T) -> R
) : Sequence<R> {

    /** 下标转换线性表迭代器 */
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        /** 下标 */
        var index = 0

        /** 实际线性表迭代器 */
        val sourceIterator = sequence.iterator()

        /** 实际线性表迭代器是否包含下一个元素 */
        override fun hasNext(): Boolean = sourceIterator.hasNext()

        /** 获取下标转换线性表的下一个元素 */
        override fun next(): R {
            // After the element at Int.MAX_VALUE is returned, index wraps to Int.MIN_VALUE, so the
            // following call throws before the source is advanced.
            val currentIndex = index++
            // 下标溢出时抛出异常
            if (currentIndex < 0) throw ArithmeticException("Index overflow has happened.")
            return transformer(
                currentIndex,
                sourceIterator.next()
            )
        }
    }
}
