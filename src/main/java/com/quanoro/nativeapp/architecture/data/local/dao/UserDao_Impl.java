/*
 * Implements UserDao over a Room database for the users_v2 table, where every query and write is
 * filtered by a profileScope value. Whole-row writes go through one upsert adapter: it tries an
 * INSERT and, on a key conflict, runs an UPDATE that matches the row by profileScope and id.
 * Targeted UPDATE and DELETE statements change presence, change story flags or remove a whole
 * scope. Reads run once through DBUtil.performSuspending, or as Flows from FlowUtil.createFlow
 * that re-run the query when users_v2 changes. Every read maps rows to UserEntity the same way,
 * and each statement is prepared inside the connection lambda and closed in a finally block.
 */
package com.quanoro.nativeapp.architecture.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Each DAO method wraps its SQL in a lambda that receives a connection from the database. The
 * class keeps no per-call state, so one instance can serve concurrent callers; the shared fields
 * are only the database and the upsert adapter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDao_Impl implements UserDao {
  // Every call passes this database to DBUtil or FlowUtil, which supply the connection. For flows,
  // the database is also where the observer on users_v2 is registered.
  private final RoomDatabase __db;

  // upsert and upsertAll share this adapter, so both follow the same insert-then-update rules and
  // the same column binding.
  private final EntityUpsertAdapter<UserEntity> __upsertAdapterOfUserEntity;

  public UserDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter is built from an insert half and an update half. Both bind the ten entity fields
    // in the same order, so a change to UserEntity's columns must be made in both bind methods.
    this.__upsertAdapterOfUserEntity = new EntityUpsertAdapter<UserEntity>(new EntityInsertAdapter<UserEntity>() {
      @Override
      protected String createQuery() {
        // The bind method below fills parameters 1 to 10 in exactly this column order. Reordering
        // the columns here without changing bind would store values in the wrong columns.
        return "INSERT INTO `users_v2` (`profileScope`,`id`,`name`,`handle`,`avatarUrl`,`online`,`lastSeenAtMs`,`hasStory`,`storySeen`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final UserEntity entity) {
        // Nullable text fields bind SQL NULL explicitly, because bindText takes a non-null string.
        if (entity.getProfileScope() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getProfileScope());
        }
        if (entity.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        if (entity.getHandle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getHandle());
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAvatarUrl());
        }
        // Booleans are stored as integers: true binds 1 and false binds 0. The reads turn them
        // back by testing for nonzero.
        final int _tmp = entity.getOnline() ? 1 : 0;
        statement.bindLong(6, _tmp);
        // lastSeenAtMs is a boxed Long, so it can be absent and then binds NULL. updatedAtMs below
        // is a primitive long and is always bound as a number.
        if (entity.getLastSeenAtMs() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getLastSeenAtMs());
        }
        final int _tmp_1 = entity.getHasStory() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        final int _tmp_2 = entity.getStorySeen() ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        statement.bindLong(10, entity.getUpdatedAtMs());
      }
    }, new EntityDeleteOrUpdateAdapter<UserEntity>() {
      @Override
      protected String createQuery() {
        // The UPDATE rewrites all ten columns, including the two key columns. It then names the
        // same key again in the WHERE clause as parameters 11 and 12.
        return "UPDATE `users_v2` SET `profileScope` = ?,`id` = ?,`name` = ?,`handle` = ?,`avatarUrl` = ?,`online` = ?,`lastSeenAtMs` = ?,`hasStory` = ?,`storySeen` = ?,`updatedAtMs` = ? WHERE `profileScope` = ? AND `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final UserEntity entity) {
        if (entity.getProfileScope() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getProfileScope());
        }
        if (entity.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        if (entity.getHandle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getHandle());
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAvatarUrl());
        }
        final int _tmp = entity.getOnline() ? 1 : 0;
        statement.bindLong(6, _tmp);
        if (entity.getLastSeenAtMs() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getLastSeenAtMs());
        }
        final int _tmp_1 = entity.getHasStory() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        final int _tmp_2 = entity.getStorySeen() ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        statement.bindLong(10, entity.getUpdatedAtMs());
        // Parameters 11 and 12 repeat the values bound at 1 and 2, so the matched row's key is set
        // to itself and only the other eight columns really change.
        if (entity.getProfileScope() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getProfileScope());
        }
        if (entity.getId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getId());
        }
      }
    });
  }

  @Override
  public Object upsert(final UserEntity user, final Continuation<? super Unit> $completion) {
    // Calling getClass on the argument throws NullPointerException for a null user before any
    // database work starts.
    user.getClass();
    // The flags false and true ask for a read-write connection inside a transaction, so the insert
    // and the fallback update commit together.
    return DBUtil.performSuspending(__db, false, true, (__connection) -> {
      // The adapter first runs the INSERT. If that hits a unique-key conflict, it runs the UPDATE
      // for the same entity instead.
      __upsertAdapterOfUserEntity.upsert(__connection, user);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<UserEntity> users,
      final Continuation<? super Unit> $completion) {
    // A null list fails here with NullPointerException; an empty list reaches the adapter and
    // writes nothing.
    users.getClass();
    return DBUtil.performSuspending(__db, false, true, (__connection) -> {
      // Every element is upserted one by one within this single transaction. If one element
      // throws, the exception leaves the block and the whole batch is rolled back instead of being
      // partly written.
      __upsertAdapterOfUserEntity.upsert(__connection, users);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<UserEntity>> observeAll(final String profileScope) {
    // The query has no ORDER BY, so the query itself does not fix the order of the list.
    final String _sql = "SELECT * FROM users_v2 WHERE profileScope = ?";
    // createFlow re-runs the lambda whenever a write touches users_v2, including writes to other
    // profileScopes. Collectors can therefore receive an equal list again. The false flag means
    // the read does not run in a transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"users_v2"}, (__connection) -> {
      final SQLiteStatement _stmt = __connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null scope binds NULL, and profileScope = NULL is never true in SQL. For example,
        // observeAll(null) emits an empty list.
        if (profileScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileScope);
        }
        // Column positions are looked up by name once per run, before the row loop.
        // getColumnIndexOrThrow throws if a column is missing from the SELECT * result.
        final int _columnIndexOfProfileScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileScope");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handle");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarUrl");
        final int _columnIndexOfOnline = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "online");
        final int _columnIndexOfLastSeenAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSeenAtMs");
        final int _columnIndexOfHasStory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hasStory");
        final int _columnIndexOfStorySeen = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storySeen");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        // No matching rows give an empty list, never null.
        final List<UserEntity> _result = new ArrayList<UserEntity>();
        while (_stmt.step()) {
          final UserEntity _item;
          final String _tmpProfileScope;
          if (_stmt.isNull(_columnIndexOfProfileScope)) {
            _tmpProfileScope = null;
          } else {
            _tmpProfileScope = _stmt.getText(_columnIndexOfProfileScope);
          }
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpHandle;
          if (_stmt.isNull(_columnIndexOfHandle)) {
            _tmpHandle = null;
          } else {
            _tmpHandle = _stmt.getText(_columnIndexOfHandle);
          }
          final String _tmpAvatarUrl;
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final boolean _tmpOnline;
          final int _tmp;
          // Flags are read as long and cast to int, and any nonzero value counts as true. For
          // example, a stored 1 gives online true and a stored 0 gives false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfOnline));
          _tmpOnline = _tmp != 0;
          final Long _tmpLastSeenAtMs;
          if (_stmt.isNull(_columnIndexOfLastSeenAtMs)) {
            _tmpLastSeenAtMs = null;
          } else {
            _tmpLastSeenAtMs = _stmt.getLong(_columnIndexOfLastSeenAtMs);
          }
          final boolean _tmpHasStory;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfHasStory));
          _tmpHasStory = _tmp_1 != 0;
          final boolean _tmpStorySeen;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfStorySeen));
          _tmpStorySeen = _tmp_2 != 0;
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          // The constructor arguments follow the same ten-column order used by the INSERT.
          _item = new UserEntity(_tmpProfileScope,_tmpId,_tmpName,_tmpHandle,_tmpAvatarUrl,_tmpOnline,_tmpLastSeenAtMs,_tmpHasStory,_tmpStorySeen,_tmpUpdatedAtMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        // The statement is closed even if binding or mapping throws, so a failed read does not
        // leave it open on the connection.
        _stmt.close();
      }
    });
  }

  @Override
  public Object all(final String profileScope, final Continuation<? super List<UserEntity>> $completion) {
    final String _sql = "SELECT * FROM users_v2 WHERE profileScope = ?";
    // This is the one-shot form of observeAll. The flags true and false request a read-only
    // connection with no transaction, and the caller gets one list instead of a stream.
    return DBUtil.performSuspending(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = __connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (profileScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileScope);
        }
        final int _columnIndexOfProfileScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileScope");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handle");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarUrl");
        final int _columnIndexOfOnline = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "online");
        final int _columnIndexOfLastSeenAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSeenAtMs");
        final int _columnIndexOfHasStory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hasStory");
        final int _columnIndexOfStorySeen = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storySeen");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final List<UserEntity> _result = new ArrayList<UserEntity>();
        while (_stmt.step()) {
          final UserEntity _item;
          final String _tmpProfileScope;
          if (_stmt.isNull(_columnIndexOfProfileScope)) {
            _tmpProfileScope = null;
          } else {
            _tmpProfileScope = _stmt.getText(_columnIndexOfProfileScope);
          }
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpHandle;
          if (_stmt.isNull(_columnIndexOfHandle)) {
            _tmpHandle = null;
          } else {
            _tmpHandle = _stmt.getText(_columnIndexOfHandle);
          }
          final String _tmpAvatarUrl;
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final boolean _tmpOnline;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfOnline));
          _tmpOnline = _tmp != 0;
          final Long _tmpLastSeenAtMs;
          if (_stmt.isNull(_columnIndexOfLastSeenAtMs)) {
            _tmpLastSeenAtMs = null;
          } else {
            _tmpLastSeenAtMs = _stmt.getLong(_columnIndexOfLastSeenAtMs);
          }
          final boolean _tmpHasStory;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfHasStory));
          _tmpHasStory = _tmp_1 != 0;
          final boolean _tmpStorySeen;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfStorySeen));
          _tmpStorySeen = _tmp_2 != 0;
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          _item = new UserEntity(_tmpProfileScope,_tmpId,_tmpName,_tmpHandle,_tmpAvatarUrl,_tmpOnline,_tmpLastSeenAtMs,_tmpHasStory,_tmpStorySeen,_tmpUpdatedAtMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<UserEntity> observe(final String profileScope, final String userId) {
    // LIMIT 1 lets the mapping below read at most one row. Because profileScope and id are the key
    // matched by the upsert's UPDATE, there is at most one such row anyway.
    final String _sql = "SELECT * FROM users_v2 WHERE profileScope = ? AND id = ? LIMIT 1";
    return FlowUtil.createFlow(__db, false, new String[] {"users_v2"}, (__connection) -> {
      final SQLiteStatement _stmt = __connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (profileScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileScope);
        }
        _argIndex = 2;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final int _columnIndexOfProfileScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileScope");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handle");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarUrl");
        final int _columnIndexOfOnline = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "online");
        final int _columnIndexOfLastSeenAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSeenAtMs");
        final int _columnIndexOfHasStory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hasStory");
        final int _columnIndexOfStorySeen = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storySeen");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final UserEntity _result;
        // A single step is taken instead of a loop. If it returns false, no row matched and the
        // flow emits null.
        if (_stmt.step()) {
          final String _tmpProfileScope;
          if (_stmt.isNull(_columnIndexOfProfileScope)) {
            _tmpProfileScope = null;
          } else {
            _tmpProfileScope = _stmt.getText(_columnIndexOfProfileScope);
          }
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpHandle;
          if (_stmt.isNull(_columnIndexOfHandle)) {
            _tmpHandle = null;
          } else {
            _tmpHandle = _stmt.getText(_columnIndexOfHandle);
          }
          final String _tmpAvatarUrl;
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final boolean _tmpOnline;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfOnline));
          _tmpOnline = _tmp != 0;
          final Long _tmpLastSeenAtMs;
          if (_stmt.isNull(_columnIndexOfLastSeenAtMs)) {
            _tmpLastSeenAtMs = null;
          } else {
            _tmpLastSeenAtMs = _stmt.getLong(_columnIndexOfLastSeenAtMs);
          }
          final boolean _tmpHasStory;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfHasStory));
          _tmpHasStory = _tmp_1 != 0;
          final boolean _tmpStorySeen;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfStorySeen));
          _tmpStorySeen = _tmp_2 != 0;
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          _result = new UserEntity(_tmpProfileScope,_tmpId,_tmpName,_tmpHandle,_tmpAvatarUrl,_tmpOnline,_tmpLastSeenAtMs,_tmpHasStory,_tmpStorySeen,_tmpUpdatedAtMs);
        } else {
          // Collectors see null when the user is absent or is deleted later, because clear and
          // other writes to users_v2 re-run this query.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object getByIds(final String profileScope, final List<String> ids,
      final Continuation<? super List<UserEntity>> $completion) {
    // The SQL is built before the lambda because its placeholder count depends on the list. For
    // example, three ids give "id IN (?,?,?)". A null ids list throws NullPointerException at
    // size() before any database work.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM users_v2 WHERE profileScope = ? AND id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = __connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (profileScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileScope);
        }
        // Parameter 1 holds profileScope, so the ids start at index 2. For example, ids [a, b]
        // bind to 2 and 3, matching the placeholders appended above.
        _argIndex = 2;
        // Each id binds in list order, and null ids bind NULL, which matches no row. A duplicate
        // id still returns its row only once, and the result order is not tied to the order of
        // ids.
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        final int _columnIndexOfProfileScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileScope");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfHandle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handle");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarUrl");
        final int _columnIndexOfOnline = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "online");
        final int _columnIndexOfLastSeenAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSeenAtMs");
        final int _columnIndexOfHasStory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hasStory");
        final int _columnIndexOfStorySeen = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storySeen");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final List<UserEntity> _result = new ArrayList<UserEntity>();
        while (_stmt.step()) {
          final UserEntity _item_1;
          final String _tmpProfileScope;
          if (_stmt.isNull(_columnIndexOfProfileScope)) {
            _tmpProfileScope = null;
          } else {
            _tmpProfileScope = _stmt.getText(_columnIndexOfProfileScope);
          }
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpHandle;
          if (_stmt.isNull(_columnIndexOfHandle)) {
            _tmpHandle = null;
          } else {
            _tmpHandle = _stmt.getText(_columnIndexOfHandle);
          }
          final String _tmpAvatarUrl;
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final boolean _tmpOnline;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfOnline));
          _tmpOnline = _tmp != 0;
          final Long _tmpLastSeenAtMs;
          if (_stmt.isNull(_columnIndexOfLastSeenAtMs)) {
            _tmpLastSeenAtMs = null;
          } else {
            _tmpLastSeenAtMs = _stmt.getLong(_columnIndexOfLastSeenAtMs);
          }
          final boolean _tmpHasStory;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfHasStory));
          _tmpHasStory = _tmp_1 != 0;
          final boolean _tmpStorySeen;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfStorySeen));
          _tmpStorySeen = _tmp_2 != 0;
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          _item_1 = new UserEntity(_tmpProfileScope,_tmpId,_tmpName,_tmpHandle,_tmpAvatarUrl,_tmpOnline,_tmpLastSeenAtMs,_tmpHasStory,_tmpStorySeen,_tmpUpdatedAtMs);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object updatePresence(final String profileScope, final String userId, final boolean online,
      final Long lastSeenAtMs, final long updatedAtMs,
      final Continuation<? super Integer> $completion) {
    // The presence update runs as a read-write transaction and touches only online, lastSeenAtMs
    // and updatedAtMs. The other columns, such as name and story flags, keep their stored values.
    return DBUtil.performSuspending(__db, false, true, (__connection) -> {
      final String _sql = "UPDATE users_v2 SET online = ?, lastSeenAtMs = ?, updatedAtMs = ? WHERE profileScope = ? AND id = ?";
      final SQLiteStatement _stmt = __connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // online is stored as 1 or 0, the same encoding used by the upsert.
        final int _tmp = online ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        // A null lastSeenAtMs writes NULL, clearing any earlier value instead of keeping it.
        if (lastSeenAtMs == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, lastSeenAtMs);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 4;
        if (profileScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileScope);
        }
        _argIndex = 5;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        // One step runs the UPDATE; there are no result rows to read.
        _stmt.step();
        // The Integer result is the changed-row count, read from the same connection right after
        // the step. The caller can use it to tell whether a row with this scope and id exists.
        return SQLiteConnectionUtil.getTotalChangedRows(__connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clearStoryPresence(final String profileScope, final long updatedAtMs,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (__connection) -> {
      // This clears hasStory and storySeen for every user in the scope at once and gives all of
      // them the same updatedAtMs. Unlike updatePresence, it returns no row count.
      final String _sql = "UPDATE users_v2 SET hasStory = 0, storySeen = 0, updatedAtMs = ? WHERE profileScope = ?";
      final SQLiteStatement _stmt = __connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // updatedAtMs is parameter 1 here because it comes before the WHERE value in the SQL.
        // profileScope follows as parameter 2.
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 2;
        if (profileScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileScope);
        }
        // If the scope has no rows, the step changes nothing and the call still completes
        // normally.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object updateStoryPresence(final String profileScope, final String userId,
      final boolean hasStory, final boolean storySeen, final long updatedAtMs,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (__connection) -> {
      // This sets both story flags for one user and leaves presence and profile columns untouched.
      // If no row matches, nothing is written and nothing is reported.
      final String _sql = "UPDATE users_v2 SET hasStory = ?, storySeen = ?, updatedAtMs = ? WHERE profileScope = ? AND id = ?";
      final SQLiteStatement _stmt = __connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // hasStory is bound at parameter 1 and storySeen at parameter 2, each as 1 or 0, following
        // the SQL's SET order.
        final int _tmp = hasStory ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        final int _tmp_1 = storySeen ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_1);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 4;
        if (profileScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileScope);
        }
        _argIndex = 5;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clear(final String profileScope, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (__connection) -> {
      // This removes every row for the scope, which is a different action from clearStoryPresence,
      // where the rows stay. A null scope deletes nothing, because = NULL never matches.
      final String _sql = "DELETE FROM users_v2 WHERE profileScope = ?";
      final SQLiteStatement _stmt = __connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (profileScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileScope);
        }
        // Running this delete invalidates users_v2, so observeAll and observe flows re-query and
        // emit an empty list or null.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
