/*
 * Backs AppDatabase with three SQLite tables, an invalidation tracker over the same names, and one
 * DAO per table built on first use. TABLES is read by both the tracker and clearAllTables, so a
 * new table must be added there as well as in onCreate.
 */
package app.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

import app.data.dao.MessageListDaoImpl;
import app.data.dao.MessageRepository;
import app.data.dao.MessageShowDao;
import app.data.dao.MessageShowDaoImpl;
import app.data.dao.UserAnswerDao;
import app.data.dao.UserAnswerDaoImpl;

/**
 * The implementation of AppDatabase: its tables and its DAOs.
 */
public final class AppDatabase_Impl extends AppDatabase {
   /**
    * These names must match the tables created in onCreate.
    */
   private static final String[] TABLES = {"MessageList", "MessageShow", "UserAnswer"};
   /**
    * Each DAO is built once; volatile fields with synchronized getters give every caller the same
    * instance.
    */
   private volatile MessageRepository _messageListDao;
   private volatile MessageShowDao _messageShowDao;
   private volatile UserAnswerDao _userAnswerDao;

   @NonNull
   @Override
   protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
      // The schema version is 1, and onUpgrade is empty, so raising this number alone leaves
      // existing tables as they are.
      SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(1) {
         @Override
         public void onCreate(@NonNull SupportSQLiteDatabase db) {
            // IF NOT EXISTS makes a rerun harmless. The column order matches
            // MessageListDaoImpl.COLUMNS, and only id, app_id and pattern are NOT NULL.
            db.execSQL("CREATE TABLE IF NOT EXISTS `MessageList` (`id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, "
                  + "`pattern` INTEGER NOT NULL, `trigger` TEXT, `imageId` INTEGER, `title` TEXT, `body` TEXT, "
                  + "`button1_text` TEXT, `button1_background_color` TEXT, `button1_text_color` TEXT, "
                  + "`button1_destination_type` TEXT, `button1_destination` TEXT, `button2_text` TEXT, "
                  + "`button2_background_color` TEXT, `button2_text_color` TEXT, `button2_destination_type` TEXT, "
                  + "`button2_destination` TEXT, `updated_at` TEXT, PRIMARY KEY(`id`))");
            // One row per message_id, so a second row with the same id breaks the primary key.
            db.execSQL("CREATE TABLE IF NOT EXISTS `MessageShow` (`message_id` INTEGER NOT NULL, "
                  + "`user_message_id` INTEGER NOT NULL, PRIMARY KEY(`message_id`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS `UserAnswer` (`user_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, "
                  + "`answers` TEXT, PRIMARY KEY(`user_id`))");
         }

         @Override
         public void onUpgrade(@NonNull SupportSQLiteDatabase db, int oldVersion, int newVersion) {
         }

         @Override
         public void onOpen(@NonNull SupportSQLiteDatabase db) {
            // Connects the invalidation tracker to each newly opened connection.
            internalInitInvalidationTracker(db);
         }
      };
      return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name).callback(callback).build());
   }

   @NonNull
   @Override
   protected InvalidationTracker createInvalidationTracker() {
      // There are no shadow tables or views, so both maps are empty and the tracker watches
      // exactly TABLES.
      return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), TABLES);
   }

   @Override
   public void clearAllTables() {
      // Empties the rows but keeps the tables. No transaction is opened here, so each DELETE
      // commits on its own.
      SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
      for (String table : TABLES) {
         db.execSQL("DELETE FROM `" + table + "`");
      }
   }

   @Override
   public synchronized MessageRepository messageListDao() {
      if (_messageListDao == null) _messageListDao = new MessageListDaoImpl(this);
      return _messageListDao;
   }

   @Override
   public synchronized MessageShowDao messageShowDao() {
      if (_messageShowDao == null) _messageShowDao = new MessageShowDaoImpl(this);
      return _messageShowDao;
   }

   @Override
   public synchronized UserAnswerDao userAnswerDao() {
      if (_userAnswerDao == null) _userAnswerDao = new UserAnswerDaoImpl(this);
      return _userAnswerDao;
   }
}
