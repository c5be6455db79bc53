/*
 * Persists UserAnswer rows as UserAnswerEntity objects, each holding a user_id, an app_id and a
 * nullable answers string, through the Room database given to the constructor. The constructor
 * prepares insert, delete and update adapters plus a reusable delete-all statement. The write
 * methods run these inside a transaction that rolls back when an exception escapes. countAnswers
 * reads once and returns a number, while get returns a Flow that reruns its query whenever the
 * UserAnswer table changes. Each database call opens a Sentry child span only when a span is
 * active, marks it with the outcome, and finishes it during cleanup.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import entity.UserAnswerEntity;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

public final class UserAnswerDaoImpl implements UserAnswerDao {
   private final RoomDatabase __db;
   private final EntityInsertionAdapter __insertionAdapterOfUserAnswerEntity;
   private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUserAnswerEntity;
   private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserAnswerEntity;
   /**
    * Compiled once and shared. clear must acquire it and release it after use so the next caller
    * can reuse it.
    */
   private final SharedSQLiteStatement __preparedStmtOfClear;

   public UserAnswerDaoImpl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfUserAnswerEntity = new EntityInsertionAdapter<UserAnswerEntity>(__db) {
         @Override
         public String createQuery() {
            // OR IGNORE silently skips a row that would break a constraint, so the stored row
            // stays as it was; update is the path that changes an existing row.
            return "INSERT OR IGNORE INTO `UserAnswer` (`user_id`,`app_id`,`answers`) VALUES (?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, UserAnswerEntity entity) {
            statement.bindLong(1, entity.getUserId());
            statement.bindLong(2, entity.getAppId());
            // answers may be null, so it is bound as SQL NULL rather than passed to bindString.
            if (entity.getAnswers() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, entity.getAnswers());
            }

         }
      };
      this.__deletionAdapterOfUserAnswerEntity = new EntityDeletionOrUpdateAdapter<UserAnswerEntity>(__db) {
         @Override
         public String createQuery() {
            // Deletion matches on user_id only; the entity's app_id and answers are ignored.
            return "DELETE FROM `UserAnswer` WHERE `user_id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, UserAnswerEntity entity) {
            statement.bindLong(1, entity.getUserId());
         }
      };
      this.__updateAdapterOfUserAnswerEntity = new EntityDeletionOrUpdateAdapter<UserAnswerEntity>(__db) {
         @Override
         public String createQuery() {
            // OR ABORT makes a conflict raise an exception, which rolls back the calling
            // transaction.
            return "UPDATE OR ABORT `UserAnswer` SET `user_id` = ?,`app_id` = ?,`answers` = ? WHERE `user_id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, UserAnswerEntity entity) {
            // Positions 1 to 3 carry the new values and position 4 is the WHERE key, so user_id is
            // bound twice. An entity whose user_id is not in the table updates no row.
            statement.bindLong(1, entity.getUserId());
            statement.bindLong(2, entity.getAppId());
            if (entity.getAnswers() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, entity.getAnswers());
            }

            statement.bindLong(4, entity.getUserId());
         }
      };
      this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // There is no WHERE clause, so this removes every row for every user.
            return "delete from UserAnswer";
         }
      };
   }

   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   @Override
   public void clear() {
      ISpan _sentryTracer = Sentry.getSpan();
      ISpan _sentrySpan = null;
      if (_sentryTracer != null) {
         _sentrySpan = _sentryTracer.startChild("db", "jp.gartador.kobeshoes.omiseapp.data.dao.UserAnswerDao");
      }

      this.__db.assertNotSuspendingTransaction();
      // The statement is acquired before the transaction begins and released in the finally block,
      // so it is returned to the shared slot even when the delete throws.
      SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
      this.__db.beginTransaction();
      try {
         // The affected-row count is discarded, so clearing an empty table succeeds.
         _stmt.executeUpdateDelete();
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
         this.__preparedStmtOfClear.release(_stmt);
      }
   }

   @Override
   public void remove(UserAnswerEntity user) {
      ISpan _sentryTracer = Sentry.getSpan();
      ISpan _sentrySpan = null;
      if (_sentryTracer != null) {
         _sentrySpan = _sentryTracer.startChild("db", "jp.gartador.kobeshoes.omiseapp.data.dao.UserAnswerDao");
      }

      // Any statements the delegated body runs join this transaction, so an exception from it
      // rolls all of them back.
      this.__db.beginTransaction();
      try {
         // the interface's default implementation runs inside this transaction
         UserAnswerDao.DefaultImpls.remove(this, user);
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

   @Override
   public void insert(UserAnswerEntity userAnswerEntity) {
      ISpan _sentryTracer = Sentry.getSpan();
      ISpan _sentrySpan = null;
      if (_sentryTracer != null) {
         _sentrySpan = _sentryTracer.startChild("db", "jp.gartador.kobeshoes.omiseapp.data.dao.UserAnswerDao");
      }

      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();
      try {
         // With OR IGNORE, a skipped row does not throw, so the call still reaches
         // setTransactionSuccessful and is marked OK.
         this.__insertionAdapterOfUserAnswerEntity.insert(userAnswerEntity);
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

   @Override
   public void update(UserAnswerEntity userAnswerEntity) {
      ISpan _sentryTracer = Sentry.getSpan();
      ISpan _sentrySpan = null;
      if (_sentryTracer != null) {
         _sentrySpan = _sentryTracer.startChild("db", "jp.gartador.kobeshoes.omiseapp.data.dao.UserAnswerDao");
      }

      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();
      try {
         // An update that matches no row is not an error and still commits.
         this.__updateAdapterOfUserAnswerEntity.handle(userAnswerEntity);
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

   @Override
   public int countAnswers(int userId) {
      ISpan _sentryTracer = Sentry.getSpan();
      ISpan _sentrySpan = null;
      if (_sentryTracer != null) {
         _sentrySpan = _sentryTracer.startChild("db", "jp.gartador.kobeshoes.omiseapp.data.dao.UserAnswerDao");
      }

      // COUNT(*) yields exactly one row even when nothing matches. For example, no rows for userId
      // 7 yields a single row containing 0, so the default 0 matters only if the cursor were
      // empty.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM UserAnswer WHERE user_id = ?", 1);
      _statement.bindLong(1, userId);
      this.__db.assertNotSuspendingTransaction();
      int _result = 0;
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
      try {
         try {
            if (_cursor.moveToFirst()) {
               // The count is read by position 0 because the expression has no column name in the
               // query.
               _result = _cursor.getInt(0);
            }
         } catch (Exception e) {
            if (_sentrySpan != null) {
               _sentrySpan.setStatus(SpanStatus.INTERNAL_ERROR);
               _sentrySpan.setThrowable(e);
            }
            throw e;
         }
      } catch (Throwable e) {
         // Failure cleanup mirrors the normal path below but leaves the span status as the inner
         // catch set it.
         _cursor.close();
         if (_sentrySpan != null) {
            _sentrySpan.finish();
         }
         _statement.release();
         throw e;
      }

      _cursor.close();
      if (_sentrySpan != null) {
         _sentrySpan.finish(SpanStatus.OK);
      }
      _statement.release();
      return _result;
   }

   @Override
   public Flow<UserAnswerEntity> get(int userId) {
      // The argument is bound once, when get is called, and every rerun of the callable below
      // queries with this same value.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM UserAnswer WHERE user_id = ?", 1);
      _statement.bindLong(1, userId);
      // The table list tells Room which invalidations rerun the callable, and false means no run
      // is wrapped in a transaction. The Flow emits the first row's entity, or null when the user
      // has no row.
      return CoroutinesRoom.createFlow(this.__db, false, new String[]{"UserAnswer"}, new Callable<UserAnswerEntity>() {
         @Override
         public UserAnswerEntity call() {
            // The span is looked up on every rerun, so each emission gets its own span when one is
            // active.
            ISpan _sentryTracer = Sentry.getSpan();
            UserAnswerEntity _result = null;
            ISpan _sentrySpan = null;
            if (_sentryTracer != null) {
               _sentrySpan = _sentryTracer.startChild("db", "jp.gartador.kobeshoes.omiseapp.data.dao.UserAnswerDao");
            }

            // The statement is not released after this query, because the Flow may run the
            // callable again after the cursor closes.
            Cursor _cursor = DBUtil.query(UserAnswerDaoImpl.this.__db, _statement, false, null);
            try {
               try {
                  int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
                  int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
                  int _cursorIndexOfAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "answers");
                  // Only the first row is mapped; any further rows for the same user_id are
                  // ignored.
                  if (_cursor.moveToFirst()) {
                     int _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                     int _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                     String _tmpAnswers;

                     // The isNull check keeps a stored NULL as null rather than reading it through
                     // getString.
                     if (_cursor.isNull(_cursorIndexOfAnswers)) {
                        _tmpAnswers = null;
                     } else {
                        _tmpAnswers = _cursor.getString(_cursorIndexOfAnswers);
                     }

                     _result = new UserAnswerEntity(_tmpUserId, _tmpAppId, _tmpAnswers);
                  }
               } catch (Exception e) {
                  if (_sentrySpan != null) {
                     _sentrySpan.setStatus(SpanStatus.INTERNAL_ERROR);
                     _sentrySpan.setThrowable(e);
                  }
                  throw e;
               }
            } catch (Throwable e) {
               // On failure the cursor is closed and the exception is rethrown. The statement
               // stays held, since later reruns still need it.
               _cursor.close();
               if (_sentrySpan != null) {
                  _sentrySpan.finish();
               }
               throw e;
            }

            _cursor.close();
            if (_sentrySpan != null) {
               _sentrySpan.finish(SpanStatus.OK);
            }
            return _result;
         }

         // the query is reused on every emission, so it is released only when the callable is collected
         @Override
         protected void finalize() {
            _statement.release();
         }
      });
   }
}
