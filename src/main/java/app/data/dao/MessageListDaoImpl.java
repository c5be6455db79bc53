/*
 * Stores and reads in-app messages in the MessageList table. COLUMNS fixes one column order, and
 * the insert statement, bind and the row reader all index by that position. select appends a WHERE
 * clause to SELECT *, binds its arguments and turns each row back into a MessageListEntity.
 * saveAll writes a batch in one transaction, and save is a one-row call of it.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import entity.MessageListEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Room DAO for the MessageList table: the in-app messages that the server sent, keyed by id.
 */
public final class MessageListDaoImpl implements MessageRepository {
   /**
    * Must match the getter order in bind and the constructor order in select; moving one column
    * shifts every later value.
    */
   private static final String[] COLUMNS = {"id", "app_id", "pattern", "trigger", "imageId", "title", "body",
         "button1_text", "button1_background_color", "button1_text_color", "button1_destination_type",
         "button1_destination", "button2_text", "button2_background_color", "button2_text_color",
         "button2_destination_type", "button2_destination", "updated_at"};
   private final RoomDatabase __db;
   private final EntityInsertionAdapter<MessageListEntity> __insertionAdapterOfMessageListEntity;

   public MessageListDaoImpl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfMessageListEntity = new EntityInsertionAdapter<MessageListEntity>(__db) {
         @Override
         public String createQuery() {
            // A message the server sends again replaces the stored row of its id.
            return "INSERT OR REPLACE INTO `MessageList` (`" + String.join("`,`", COLUMNS) + "`) VALUES ("
                  + String.join(",", java.util.Collections.nCopies(COLUMNS.length, "?")) + ")";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, MessageListEntity entity) {
            // Values are in COLUMNS order, and value i binds to placeholder i + 1 because SQLite
            // parameters start at 1.
            Object[] values = {entity.getId(), entity.getApp_id(), entity.getPattern(), entity.getTrigger(),
                  entity.getImageId(), entity.getTitle(), entity.getBody(), entity.getButton1Text(),
                  entity.getButton1BackgroundColor(), entity.getButton1TextColor(), entity.getButton1DestinationType(),
                  entity.getButton1Destination(), entity.getButton2Text(), entity.getButton2BackgroundColor(),
                  entity.getButton2TextColor(), entity.getButton2DestinationType(), entity.getButton2Destination(),
                  entity.getUpdated_at()};
            for (int i = 0; i < values.length; i++) {
               if (values[i] == null) {
                  statement.bindNull(i + 1);
               } else if (values[i] instanceof Integer) {
                  // An Integer is bound as a long and anything else is cast to String, so a getter
                  // of another type throws ClassCastException here.
                  statement.bindLong(i + 1, (Integer) values[i]);
               } else {
                  statement.bindString(i + 1, (String) values[i]);
               }
            }
         }
      };
   }

   private List<MessageListEntity> select(String where, Object... args) {
      // The where text is appended as given, so it must be empty or start with a space, as every
      // caller here passes it.
      RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM MessageList" + where, args.length);
      for (int i = 0; i < args.length; i++) {
         if (args[i] instanceof Integer) {
            statement.bindLong(i + 1, (Integer) args[i]);
         } else {
            statement.bindString(i + 1, (String) args[i]);
         }
      }
      this.__db.assertNotSuspendingTransaction();
      List<MessageListEntity> result = new ArrayList<>();
      try (Cursor cursor = DBUtil.query(this.__db, statement, false, null)) {
         while (cursor.moveToNext()) {
            // Every column is read as text first and the numeric ones are parsed after; for
            // example, a stored imageId of 7 comes back as "7" and becomes Integer 7, and a NULL
            // stays null.
            String[] text = new String[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
               int index = cursor.getColumnIndexOrThrow(COLUMNS[i]);
               text[i] = cursor.isNull(index) ? null : cursor.getString(index);
            }
            // id, app_id and pattern are parsed with no null check, which their NOT NULL columns
            // allow; imageId alone may be null.
            result.add(new MessageListEntity(Integer.parseInt(text[0]), Integer.parseInt(text[1]),
                  Integer.parseInt(text[2]), text[3], text[4] == null ? null : Integer.valueOf(text[4]), text[5],
                  text[6], text[7], text[8], text[9], text[10], text[11], text[12], text[13], text[14], text[15],
                  text[16], text[17]));
         }
      } finally {
         // Returns the pooled query even when reading throws.
         statement.release();
      }
      return result;
   }

   @Override
   public List<MessageListEntity> findByPattern(int pattern) {
      return select(" WHERE pattern = ?", pattern);
   }

   @Override
   public List<MessageListEntity> getAll() {
      return select("");
   }

   @Override
   public List<MessageListEntity> findByTriggers(List<String> triggers) {
      // An empty list would produce IN (), so no query is run and an empty list is returned; two
      // triggers produce IN (?,?).
      if (triggers.isEmpty()) return new ArrayList<>();
      return select(" WHERE `trigger` IN (" + String.join(",", java.util.Collections.nCopies(triggers.size(), "?")) + ")",
            triggers.toArray());
   }

   @Override
   public List<MessageListEntity> findById(int id) {
      // Gives a list of at most one row, since id is the primary key.
      return select(" WHERE id = ?", id);
   }

   @Override
   public void saveAll(MessageListEntity... entity) {
      this.__db.assertNotSuspendingTransaction();
      // All rows commit together. If an insert throws, endTransaction runs without
      // setTransactionSuccessful and the whole batch is rolled back.
      this.__db.beginTransaction();
      try {
         this.__insertionAdapterOfMessageListEntity.insert(Arrays.asList(entity));
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }
   }

   @Override
   public void save(MessageListEntity entity) {
      saveAll(entity);
   }
}
