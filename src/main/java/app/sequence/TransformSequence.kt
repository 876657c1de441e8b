/*
 * Lazily applies the transformer to each source element as it is read, so iterating twice calls
 * the transformer twice per element. flatten passes the source and transformer on rather than this
 * sequence's iterator.
 */
package app.sequence

/** 转换线性表。*/
class TransformSequence<T, R>(
    /** 实际对照线性表 */
    private val sequence: Sequence<T>,
    /** 转换函数：根据实际元素，获取对照元素。 */
    private val transformer: (T) -> R,
) : Sequence<R> {

    /**
     * 生成扁平化线性表。
     * @param iterator 扁平化函数：根据对照元素，获取对照迭代器
     */
    fun <E> flatten(iterator: (R) -> Iterator<E>): Sequence<E> =
        FlatteningSequence(sequence, transformer, iterator)

    /** 生成转换线性表迭代器。 */
    override fun iterator(): Iterator<R> = object : Iterator<R> {

        // Each iterator gets its own source iterator, so separate iterations advance
        // independently.
        val sourceIterator = sequence.iterator() // 实际对照线性表迭代器

        // 是否包含下一个元素
        override fun hasNext() = sourceIterator.hasNext()

        // 获取下一个对照元素
        override fun next(): R = transformer(sourceIterator.next())
    }
}
