/*
 * Event and data types for install referrer results, compared by value so tests can check
 * dispatched sequences.
 */
package events

data class ReferrerValue(val value: String)

data class ReferrerReceivedEvent(val value: ReferrerValue)

data class ErrorEvent(val value: ReferrerValue)

class ReferrerDoneEvent {
    /**
     * Has no fields, so every instance is equal and hashCode is constant.
     */
    override fun equals(other: Any?) = other is ReferrerDoneEvent
    override fun hashCode() = 0
}

data class ReferrerInfo(
    val referrer: String,
    val installVersion: String,
    val referrerClickTimestamp: Long,
    val referrerClickServerTimestamp: Long,
    val installBeginTimestamp: Long,
    val installBeginServerTimestamp: Long
)
