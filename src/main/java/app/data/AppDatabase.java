package app.data;

import androidx.room.RoomDatabase;

import app.data.dao.MessageRepository;
import app.data.dao.MessageShowDao;
import app.data.dao.UserAnswerDao;

/**
 * The app's local database: the in-app messages, the messages shown, and the users' answers.
 * Room.databaseBuilder makes it through AppDatabase_Impl.
 */
public abstract class AppDatabase extends RoomDatabase {
   /**
    * Returns the MessageRepository type; AppDatabase_Impl supplies a MessageListDaoImpl.
    */
   public abstract MessageRepository messageListDao();

   public abstract MessageShowDao messageShowDao();

   public abstract UserAnswerDao userAnswerDao();
}
