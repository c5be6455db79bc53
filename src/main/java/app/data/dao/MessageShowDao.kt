/*
 * Finds, inserts and deletes BadgeInfo rows by message id.
 */
package app.data.dao

import entity.BadgeInfo

interface MessageShowDao {
    fun findByMessageId(id: Int): BadgeInfo?

    fun insertAll(vararg messageShow: BadgeInfo)

    fun delete(messageShow: BadgeInfo)
}
