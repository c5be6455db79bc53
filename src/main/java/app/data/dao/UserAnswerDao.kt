/*
 * Storage access for user answers, where remove writes the given entity through either update or
 * insert, chosen by countAnswers.
 */
package app.data.dao

import entity.UserAnswerEntity
import kotlinx.coroutines.flow.Flow

interface UserAnswerDao {
    fun remove(user: UserAnswerEntity) {
        // A positive count for the user id updates the existing row; zero inserts a new one.
        if (countAnswers(user.user_id) > 0) {
            update(user)
        } else {
            insert(user)
        }
    }

    fun get(userId: Int): Flow<UserAnswerEntity?>

    fun countAnswers(userId: Int): Int

    fun update(entity: UserAnswerEntity)

    fun insert(entity: UserAnswerEntity)

    fun clear()
}
