/*
 * Stores and reads MessageShow rows for BadgeInfo objects, each row pairing a message_id with a
 * user_message_id, through the Room database passed to the constructor. The constructor builds one
 * insert adapter and one delete adapter, each binding BadgeInfo fields to SQL parameters.
 * insertAll and delete run those adapters inside a transaction, and findByMessageId runs a select
 * that reads one row. Each of the three database methods runs synchronously on the calling thread.
 * Each also opens a Sentry child span only when a span is already active, records any failure on
 * it, and finishes it once the work ends.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import entity.BadgeInfo;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.Collections;
import java.util.List;

public final class MessageShowDaoImpl implements MessageShowDao {
   /**
    * Shared by both adapters and every query, and writes go through its transactions, so a failed
    * batch is rolled back as a whole.
    */
   private final RoomDatabase __db;
   private final EntityInsertionAdapter __insertionAdapterOfBadgeInfo;
   private final EntityDeletionOrUpdateAdapter __deletionAdapterOfBadgeInfo;

   public MessageShowDaoImpl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfBadgeInfo = new EntityInsertionAdapter<BadgeInfo>(__db) {
         @Override
         public String createQuery() {
            // OR ABORT makes a constraint conflict throw instead of skipping the row. Because
            // insertAll has not yet marked its transaction successful, the whole batch rolls back:
            // if the second of three rows conflicts, none of the three is stored.
            return "INSERT OR ABORT INTO `MessageShow` (`message_id`,`user_message_id`) VALUES (?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, BadgeInfo entity) {
            // Parameter positions follow the column list above: 1 is message_id and 2 is
            // user_message_id.
            statement.bindLong(1, entity.getMessageId());
            statement.bindLong(2, entity.getUserMessageId());
         }
      };
      this.__deletionAdapterOfBadgeInfo = new EntityDeletionOrUpdateAdapter<BadgeInfo>(__db) {
         @Override
         public String createQuery() {
            // Rows are matched on message_id alone, so the passed BadgeInfo's user_message_id has
            // no effect on which rows are removed.
            return "DELETE FROM `MessageShow` WHERE `message_id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, BadgeInfo entity) {
            statement.bindLong(1, entity.getMessageId());
         }
      };
   }

   /**
    * Reports that no type converters are needed, since both columns are plain integers.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   @Override
   public BadgeInfo findByMessageId(int id) {
      // Null when no span is active; in that case no timing is recorded and every later span step
      // is skipped.
      ISpan _sentryTracer = Sentry.getSpan();
      BadgeInfo _result = null;
      ISpan _sentrySpan = null;
      if (_sentryTracer != null) {
         _sentrySpan = _sentryTracer.startChild("db", "jp.gartador.kobeshoes.omiseapp.data.dao.MessageShowDao");
      }

      // Takes a pooled query object with one argument slot. It must be released on every exit
      // path, and both the error branch and the normal branch below do so.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM MessageShow WHERE message_id == (?)", 1);
      _statement.bindLong(1, id);
      this.__db.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
      try {
         try {
            // Column indexes are looked up by name, so the result does not depend on column order
            // in SELECT *; a missing column throws.
            int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
            int _cursorIndexOfUserMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_message_id");
            // Only the first matching row is read. With no match the method returns null rather
            // than throwing.
            if (_cursor.moveToFirst()) {
               int _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
               int _tmpUserMessageId = _cursor.getInt(_cursorIndexOfUserMessageId);
               _result = new BadgeInfo(_tmpMessageId, _tmpUserMessageId);
            }
         } catch (Exception e) {
            if (_sentrySpan != null) {
               _sentrySpan.setStatus(SpanStatus.INTERNAL_ERROR);
               _sentrySpan.setThrowable(e);
            }
            throw e;
         }
      } catch (Throwable e) {
         // Cleanup for any failure, including errors the inner catch does not tag. The cursor is
         // closed and the statement released before rethrowing, and the span is finished without
         // overriding a status set above.
         _cursor.close();
         if (_sentrySpan != null) {
            _sentrySpan.finish();
         }
         _statement.release();
         throw e;
      }

      // The normal path does the same cleanup and finishes the span as OK.
      _cursor.close();
      if (_sentrySpan != null) {
         _sentrySpan.finish(SpanStatus.OK);
      }
      _statement.release();
      return _result;
   }

   @Override
   public void insertAll(BadgeInfo... messageShow) {
      ISpan _sentryTracer = Sentry.getSpan();
      ISpan _sentrySpan = null;
      if (_sentryTracer != null) {
         _sentrySpan = _sentryTracer.startChild("db", "jp.gartador.kobeshoes.omiseapp.data.dao.MessageShowDao");
      }

      this.__db.assertNotSuspendingTransaction();
      // One transaction wraps all rows, so they are inserted together or not at all.
      this.__db.beginTransaction();
      try {
         // Inserts each BadgeInfo in argument order. An empty call inserts nothing and still
         // commits.
         this.__insertionAdapterOfBadgeInfo.insert(messageShow);
         this.__db.setTransactionSuccessful();
         if (_sentrySpan != null) {
            _sentrySpan.setStatus(SpanStatus.OK);
         }
      } catch (Exception e) {
         if (_sentrySpan != null) {
            _sentrySpan.setStatus(SpanStatus.INTERNAL_ERROR);
            _sentrySpan.setThrowable(e);
         }
         throw e;
      } finally {
         // Runs on both success and failure; if setTransactionSuccessful was never reached, the
         // transaction is rolled back here.
         this.__db.endTransaction();
         if (_sentrySpan != null) {
            _sentrySpan.finish();
         }
      }
   }

   @Override
   public void delete(BadgeInfo messageShow) {
      ISpan _sentryTracer = Sentry.getSpan();
      ISpan _sentrySpan = null;
      if (_sentryTracer != null) {
         _sentrySpan = _sentryTracer.startChild("db", "jp.gartador.kobeshoes.omiseapp.data.dao.MessageShowDao");
      }

      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();
      try {
         // The count of removed rows is discarded, so deleting a message_id that has no row is not
         // an error.
         this.__deletionAdapterOfBadgeInfo.handle(messageShow);
         this.__db.setTransactionSuccessful();
         if (_sentrySpan != null) {
            _sentrySpan.setStatus(SpanStatus.OK);
         }
      } catch (Exception e) {
         if (_sentrySpan != null) {
            _sentrySpan.setStatus(SpanStatus.INTERNAL_ERROR);
            _sentrySpan.setThrowable(e);
         }
         throw e;
      } finally {
         this.__db.endTransaction();
         if (_sentrySpan != null) {
            _sentrySpan.finish();
         }
      }
   }
}
