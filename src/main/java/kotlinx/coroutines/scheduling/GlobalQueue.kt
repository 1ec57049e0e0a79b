package kotlinx.coroutines.scheduling

import kotlinx.coroutines.internal.LockFreeTaskQueue
import kotlinx.coroutines.internal.LockFreeTaskQueueCore

internal open class GlobalQueue : LockFreeTaskQueue<Task>(singleConsumer = false) {
    /**
     * Removes and returns the head task if its mode matches [mode], otherwise returns null.
     */
    fun removeFirstWithModeOrNull(mode: TaskMode): Task? {
        while (true) { // lock-free loop on cur
            val cur = _cur.value
            val result = cur.removeFirstOrNullIf { it.mode == mode }
            // A frozen core cannot give up items. Move _cur to the next core and retry. A failed
            // CAS just means another thread already moved it.
            if (result === LockFreeTaskQueueCore.REMOVE_FROZEN) {
                _cur.compareAndSet(cur, cur.next())
                continue
            }
            @Suppress("UNCHECKED_CAST")
            return result as Task?
        }
    }
}
