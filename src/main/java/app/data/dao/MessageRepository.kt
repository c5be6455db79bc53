/*
 * Declares queries over stored message-list entries; findTopMessage builds on findByTriggers to
 * pick the single most recently updated match.
 */
package app.data.dao

import entity.MessageListEntity

interface MessageRepository {
    fun findByPattern(pattern: Int): List<MessageListEntity>

    fun getAll(): List<MessageListEntity>

    fun findByTriggers(triggers: List<String>): List<MessageListEntity>

    fun findById(id: Int): List<MessageListEntity>

    fun findTopMessage(triggers: List<String>): MessageListEntity? {
        val messages = findByTriggers(triggers)
        if (messages.size == 0) return null

        // updated_at is compared as text, newest first, so its format must sort chronologically as
        // a string; null timestamps sort last.
        return messages.sortedByDescending { it.updated_at }.first()
    }

    fun saveAll(vararg entity: MessageListEntity)

    fun save(entity: MessageListEntity)
}
