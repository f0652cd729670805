package app.constants

import java.util.ArrayDeque
import java.util.Deque
import java.util.NoSuchElementException

/**
 * A non-blocking queue which automatically evicts elements from the head of the queue when
 * attempting to add new elements onto the queue and it is full.
 */
class BoundedQueue<E : Any>(
    maxSize: Int,
    private val delegate: Deque<E> = ArrayDeque(maxSize),
) : Deque<E> by delegate {
    /**
     * A non-positive maxSize becomes 1, so the newest element is always kept.
     */
    private val maxSize: Int = if (maxSize <= 0) 1 else maxSize

    override fun offer(e: E): Boolean = add(e)

    override val size: Int
        get() = delegate.size

    /**
     * When full, the head is removed first, so adding never fails and the oldest element is lost.
     */
    override fun add(e: E): Boolean {
        if (delegate.size == maxSize) {
            delegate.remove()
        }
        return delegate.add(e)
    }

    /**
     * Input of at least maxSize items clears the queue and keeps only its last maxSize, e.g.
     * maxSize 3 with five items keeps the last three.
     */
    override fun addAll(elements: Collection<E>): Boolean =
        elements.let {
            val inputSize = it.size
            if (inputSize < maxSize) {
                it
            } else {
                delegate.clear()
                elements.drop(inputSize - maxSize)
            }
        }.fold(initial = false) { result, item -> result or add(item) }

    override fun element(): E =
        if (delegate.isNotEmpty()) {
            delegate.first()
        } else {
            throw NoSuchElementException("EvictingQueue is empty.")
        }
}
