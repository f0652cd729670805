/*
 * Carries dispatch errors on a conflated channel, so sends never suspend and only the latest
 * unread error is kept.
 */
package app.flow

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.SelectClause1

class ErrorChannel(
    val errorChannel: Channel<Throwable> = Channel(Channel.CONFLATED)
) {
    /**
     * Lets a select expression wait on incoming errors.
     */
    val errorClause: SelectClause1<Throwable> = errorChannel.onReceive
}
