/*
 * Keeps chat summaries in the chats_v2 table, where each row is identified by the pair
 * (profileScope, id), and reads them back as ChatEntity objects. All writes of whole entities go
 * through one upsert adapter built in the constructor; it pairs an INSERT with an UPDATE matched
 * on profileScope and id, and Room's EntityUpsertAdapter falls back to the update when the insert
 * hits a unique-constraint conflict. One-shot reads and targeted updates run through
 * DBUtil.performSuspending on the shared RoomDatabase, and the two observe methods return Flows
 * from FlowUtil.createFlow that re-run their query whenever chats_v2 is invalidated. Every query
 * decodes rows the same way: it looks up column indexes by name, maps SQL NULL to Java null for
 * nullable columns and turns the 0/1 integer columns back into booleans. Each prepared statement
 * is closed in a finally block, so a failed bind or step still releases it.
 */
package com.quanoro.nativeapp.architecture.data.local.dao;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Suppresses the raw-type, deprecation and removal warnings that the Room adapter and utility
 * calls below would otherwise raise.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class ChatDao_Impl implements ChatDao {
  // Database every query in this class runs against; performSuspending and createFlow take their
  // connections from it rather than this class holding one.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by both upsert methods, so the SQL strings and bind
  // logic below are shared by single and bulk writes.
  private final EntityUpsertAdapter<ChatEntity> __upsertAdapterOfChatEntity;

  public ChatDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The first adapter is the insert path and the second is the update path; the upsert adapter
    // tries the insert first and switches to the update for a row whose key already exists.
    this.__upsertAdapterOfChatEntity = new EntityUpsertAdapter<ChatEntity>(new EntityInsertAdapter<ChatEntity>() {
      @Override
      protected String createQuery() {
        // Thirteen placeholders in the same column order that bind uses; reordering either the
        // column list or the bind calls would silently write values into the wrong columns.
        return "INSERT INTO `chats_v2` (`profileScope`,`id`,`peerUserId`,`title`,`avatarUrl`,`lastMessage`,`latestMessageAtMs`,`unreadCount`,`pinned`,`pinOrder`,`isGroup`,`updatedAtMs`,`rawJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 13 from the entity. Each nullable String gets bindNull instead of
      // bindText, so a missing title or avatar URL is stored as SQL NULL, not as a string.
      @Override
      protected void bind(final SQLiteStatement statement,
          final ChatEntity entity) {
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
        if (entity.getPeerUserId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPeerUserId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAvatarUrl());
        }
        if (entity.getLastMessage() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getLastMessage());
        }
        // Timestamps and the unread count are primitives on the entity, so they are bound directly
        // without a null check.
        statement.bindLong(7, entity.getLatestMessageAtMs());
        statement.bindLong(8, entity.getUnreadCount());
        // Booleans are stored as integers 1 or 0; the read paths below turn any nonzero value back
        // into true.
        final int _tmp = entity.getPinned() ? 1 : 0;
        statement.bindLong(9, _tmp);
        // pinOrder is a nullable Integer, so an absent order becomes SQL NULL; observeAll treats
        // that NULL as the largest possible order when sorting pinned chats.
        if (entity.getPinOrder() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getPinOrder());
        }
        final int _tmp_1 = entity.isGroup() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        statement.bindLong(12, entity.getUpdatedAtMs());
        // rawJson is the last inserted column and is stored as text exactly as the entity holds
        // it, or NULL when absent.
        if (entity.getRawJson() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getRawJson());
        }
      }
    }, new EntityDeleteOrUpdateAdapter<ChatEntity>() {
      @Override
      protected String createQuery() {
        // Rewrites all thirteen columns, including both key columns, for the row whose key matches
        // placeholders 14 and 15.
        return "UPDATE `chats_v2` SET `profileScope` = ?,`id` = ?,`peerUserId` = ?,`title` = ?,`avatarUrl` = ?,`lastMessage` = ?,`latestMessageAtMs` = ?,`unreadCount` = ?,`pinned` = ?,`pinOrder` = ?,`isGroup` = ?,`updatedAtMs` = ?,`rawJson` = ? WHERE `profileScope` = ? AND `id` = ?";
      }

      // Placeholders 1 to 13 repeat the insert binding so both paths write identical column values
      // for the same entity.
      @Override
      protected void bind(final SQLiteStatement statement,
          final ChatEntity entity) {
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
        if (entity.getPeerUserId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPeerUserId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAvatarUrl());
        }
        if (entity.getLastMessage() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getLastMessage());
        }
        statement.bindLong(7, entity.getLatestMessageAtMs());
        statement.bindLong(8, entity.getUnreadCount());
        final int _tmp = entity.getPinned() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getPinOrder() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getPinOrder());
        }
        final int _tmp_1 = entity.isGroup() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        statement.bindLong(12, entity.getUpdatedAtMs());
        if (entity.getRawJson() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getRawJson());
        }
        // The key is bound a second time for the WHERE clause. Because the same values are also
        // written by SET, an update never moves a row to a different key.
        if (entity.getProfileScope() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getProfileScope());
        }
        if (entity.getId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getId());
        }
      }
    });
  }

  // Writes one chat, inserting it or replacing the existing row with the same profileScope and id.
  // The getClass call throws NullPointerException at once for a null chat, before any database
  // work starts.
  @Override
  public Object upsert(final ChatEntity chat, final Continuation<? super Unit> $completion) {
    chat.getClass();
    // false and true request a writable connection and a transaction; the result reaches the
    // caller through the continuation.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfChatEntity.upsert(_connection, chat);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Writes a batch of chats with the same insert-or-update rule as upsert, all within the one
  // transaction opened below. A null list throws NullPointerException through getClass; an empty
  // list writes nothing.
  @Override
  public Object upsertAll(final List<ChatEntity> chats,
      final Continuation<? super Unit> $completion) {
    chats.getClass();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter walks the list in order, so if it holds two entities with the same key the
      // later one's values are the ones left in the table.
      __upsertAdapterOfChatEntity.upsert(_connection, chats);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Streams every chat of one scope in display order, re-emitting the whole list after any change
  // to chats_v2.
  @Override
  public Flow<List<ChatEntity>> observeAll(final String scope) {
    // Pinned rows (pinned = 1) come first. Among them the CASE sorts by pinOrder ascending, with a
    // NULL pinOrder replaced by Integer.MAX_VALUE so it sorts after every explicit order. For
    // unpinned rows the CASE yields NULL for all of them, so they tie there and fall through to
    // newest latestMessageAtMs, then newest updatedAtMs. Example: pinned C order 0, pinned A order
    // 2, pinned B no order, unpinned E at 900 and D at 500 come out as C, A, B, E, D.
    final String _sql = "\n"
            + "        SELECT * FROM chats_v2\n"
            + "        WHERE profileScope = ?\n"
            + "        ORDER BY pinned DESC,\n"
            + "            CASE WHEN pinned = 1 THEN COALESCE(pinOrder, 2147483647) END ASC,\n"
            + "            latestMessageAtMs DESC,\n"
            + "            updatedAtMs DESC\n"
            + "    ";
    // false means the query is not wrapped in a transaction; the table array is what invalidation
    // watches, so changes to any other table do not trigger a new emission.
    return FlowUtil.createFlow(__db, false, new String[] {"chats_v2"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null scope binds NULL, and profileScope = NULL is never true in SQL, so a null scope
        // yields an empty list rather than the rows with a NULL scope.
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        // Column positions are looked up by name once per run instead of being assumed from SELECT
        // *; a renamed or dropped column makes the lookup throw before any row is read.
        final int _columnIndexOfProfileScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileScope");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPeerUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerUserId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarUrl");
        final int _columnIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage");
        final int _columnIndexOfLatestMessageAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latestMessageAtMs");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfPinned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinned");
        final int _columnIndexOfPinOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinOrder");
        final int _columnIndexOfIsGroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isGroup");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfRawJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawJson");
        // Starts empty, so a scope with no chats emits an empty list, never null.
        final List<ChatEntity> _result = new ArrayList<ChatEntity>();
        // Each step advances to the next row in ORDER BY order, and rows are appended in that
        // order.
        while (_stmt.step()) {
          final ChatEntity _item;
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
          final String _tmpPeerUserId;
          if (_stmt.isNull(_columnIndexOfPeerUserId)) {
            _tmpPeerUserId = null;
          } else {
            _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpAvatarUrl;
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final String _tmpLastMessage;
          if (_stmt.isNull(_columnIndexOfLastMessage)) {
            _tmpLastMessage = null;
          } else {
            _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage);
          }
          final long _tmpLatestMessageAtMs;
          _tmpLatestMessageAtMs = _stmt.getLong(_columnIndexOfLatestMessageAtMs);
          final int _tmpUnreadCount;
          // The stored count is read as a long and narrowed to int, so values outside the int
          // range would wrap.
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final boolean _tmpPinned;
          final int _tmp;
          // Any nonzero stored value counts as pinned, not only 1.
          _tmp = (int) (_stmt.getLong(_columnIndexOfPinned));
          _tmpPinned = _tmp != 0;
          final Integer _tmpPinOrder;
          if (_stmt.isNull(_columnIndexOfPinOrder)) {
            _tmpPinOrder = null;
          } else {
            // Read as a long, narrowed to int and boxed; a NULL column stays null so callers can
            // tell an absent order from order 0.
            _tmpPinOrder = (int) (_stmt.getLong(_columnIndexOfPinOrder));
          }
          final boolean _tmpIsGroup;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsGroup));
          _tmpIsGroup = _tmp_1 != 0;
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final String _tmpRawJson;
          if (_stmt.isNull(_columnIndexOfRawJson)) {
            _tmpRawJson = null;
          } else {
            _tmpRawJson = _stmt.getText(_columnIndexOfRawJson);
          }
          // Arguments must follow the ChatEntity constructor order, which here matches the table's
          // column order.
          _item = new ChatEntity(_tmpProfileScope,_tmpId,_tmpPeerUserId,_tmpTitle,_tmpAvatarUrl,_tmpLastMessage,_tmpLatestMessageAtMs,_tmpUnreadCount,_tmpPinned,_tmpPinOrder,_tmpIsGroup,_tmpUpdatedAtMs,_tmpRawJson);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Runs on both normal return and exception, so each Flow emission releases its statement.
        _stmt.close();
      }
    });
  }

  // Streams a single chat, emitting a fresh value whenever chats_v2 changes, including changes to
  // other chats in the table.
  @Override
  public Flow<ChatEntity> observe(final String scope, final String chatId) {
    // LIMIT 1 stops the scan after the first match; with (profileScope, id) as the row key there
    // is at most one match anyway.
    final String _sql = "SELECT * FROM chats_v2 WHERE profileScope = ? AND id = ? LIMIT 1";
    return FlowUtil.createFlow(__db, false, new String[] {"chats_v2"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        // Placeholders are numbered from 1 in the order they appear in the SQL, so scope is 1 and
        // chatId is 2.
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, chatId);
        }
        final int _columnIndexOfProfileScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileScope");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPeerUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerUserId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarUrl");
        final int _columnIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage");
        final int _columnIndexOfLatestMessageAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latestMessageAtMs");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfPinned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinned");
        final int _columnIndexOfPinOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinOrder");
        final int _columnIndexOfIsGroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isGroup");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfRawJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawJson");
        final ChatEntity _result;
        // Only the first row is read; when step returns false the Flow emits null, which is how a
        // deleted or not-yet-stored chat shows up to collectors.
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
          final String _tmpPeerUserId;
          if (_stmt.isNull(_columnIndexOfPeerUserId)) {
            _tmpPeerUserId = null;
          } else {
            _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpAvatarUrl;
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final String _tmpLastMessage;
          if (_stmt.isNull(_columnIndexOfLastMessage)) {
            _tmpLastMessage = null;
          } else {
            _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage);
          }
          final long _tmpLatestMessageAtMs;
          _tmpLatestMessageAtMs = _stmt.getLong(_columnIndexOfLatestMessageAtMs);
          final int _tmpUnreadCount;
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final boolean _tmpPinned;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfPinned));
          _tmpPinned = _tmp != 0;
          final Integer _tmpPinOrder;
          if (_stmt.isNull(_columnIndexOfPinOrder)) {
            _tmpPinOrder = null;
          } else {
            _tmpPinOrder = (int) (_stmt.getLong(_columnIndexOfPinOrder));
          }
          final boolean _tmpIsGroup;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsGroup));
          _tmpIsGroup = _tmp_1 != 0;
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final String _tmpRawJson;
          if (_stmt.isNull(_columnIndexOfRawJson)) {
            _tmpRawJson = null;
          } else {
            _tmpRawJson = _stmt.getText(_columnIndexOfRawJson);
          }
          _result = new ChatEntity(_tmpProfileScope,_tmpId,_tmpPeerUserId,_tmpTitle,_tmpAvatarUrl,_tmpLastMessage,_tmpLatestMessageAtMs,_tmpUnreadCount,_tmpPinned,_tmpPinOrder,_tmpIsGroup,_tmpUpdatedAtMs,_tmpRawJson);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // One-shot lookup of a single chat; completes with null when no row matches, including when
  // scope or chatId is null.
  @Override
  public Object get(final String scope, final String chatId,
      final Continuation<? super ChatEntity> $completion) {
    final String _sql = "SELECT * FROM chats_v2 WHERE profileScope = ? AND id = ? LIMIT 1";
    // true and false request a read-only connection without a transaction, since the query only
    // reads.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, chatId);
        }
        final int _columnIndexOfProfileScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileScope");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPeerUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerUserId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarUrl");
        final int _columnIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage");
        final int _columnIndexOfLatestMessageAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latestMessageAtMs");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfPinned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinned");
        final int _columnIndexOfPinOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinOrder");
        final int _columnIndexOfIsGroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isGroup");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfRawJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawJson");
        final ChatEntity _result;
        // Same decoding as observe, but the value is delivered once through the continuation
        // instead of as a stream.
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
          final String _tmpPeerUserId;
          if (_stmt.isNull(_columnIndexOfPeerUserId)) {
            _tmpPeerUserId = null;
          } else {
            _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpAvatarUrl;
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final String _tmpLastMessage;
          if (_stmt.isNull(_columnIndexOfLastMessage)) {
            _tmpLastMessage = null;
          } else {
            _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage);
          }
          final long _tmpLatestMessageAtMs;
          _tmpLatestMessageAtMs = _stmt.getLong(_columnIndexOfLatestMessageAtMs);
          final int _tmpUnreadCount;
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final boolean _tmpPinned;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfPinned));
          _tmpPinned = _tmp != 0;
          final Integer _tmpPinOrder;
          if (_stmt.isNull(_columnIndexOfPinOrder)) {
            _tmpPinOrder = null;
          } else {
            _tmpPinOrder = (int) (_stmt.getLong(_columnIndexOfPinOrder));
          }
          final boolean _tmpIsGroup;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsGroup));
          _tmpIsGroup = _tmp_1 != 0;
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final String _tmpRawJson;
          if (_stmt.isNull(_columnIndexOfRawJson)) {
            _tmpRawJson = null;
          } else {
            _tmpRawJson = _stmt.getText(_columnIndexOfRawJson);
          }
          _result = new ChatEntity(_tmpProfileScope,_tmpId,_tmpPeerUserId,_tmpTitle,_tmpAvatarUrl,_tmpLastMessage,_tmpLatestMessageAtMs,_tmpUnreadCount,_tmpPinned,_tmpPinOrder,_tmpIsGroup,_tmpUpdatedAtMs,_tmpRawJson);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns up to limit chats of one scope, newest latestMessageAtMs first. Unlike observeAll it
  // ignores pinning, so a pinned chat with an old last message may be left out.
  @Override
  public Object preload(final String scope, final int limit,
      final Continuation<? super List<ChatEntity>> $completion) {
    final String _sql = "SELECT * FROM chats_v2 WHERE profileScope = ? ORDER BY latestMessageAtMs DESC LIMIT ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _argIndex = 2;
        // The int limit is widened to a long for binding. In SQLite a limit of 0 returns no rows
        // and a negative limit means no upper bound.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfProfileScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileScope");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPeerUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerUserId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarUrl");
        final int _columnIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage");
        final int _columnIndexOfLatestMessageAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latestMessageAtMs");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfPinned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinned");
        final int _columnIndexOfPinOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinOrder");
        final int _columnIndexOfIsGroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isGroup");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfRawJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawJson");
        // Holds at most limit entries in newest-first order; empty when the scope has no chats.
        final List<ChatEntity> _result = new ArrayList<ChatEntity>();
        while (_stmt.step()) {
          final ChatEntity _item;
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
          final String _tmpPeerUserId;
          if (_stmt.isNull(_columnIndexOfPeerUserId)) {
            _tmpPeerUserId = null;
          } else {
            _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpAvatarUrl;
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final String _tmpLastMessage;
          if (_stmt.isNull(_columnIndexOfLastMessage)) {
            _tmpLastMessage = null;
          } else {
            _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage);
          }
          final long _tmpLatestMessageAtMs;
          _tmpLatestMessageAtMs = _stmt.getLong(_columnIndexOfLatestMessageAtMs);
          final int _tmpUnreadCount;
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final boolean _tmpPinned;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfPinned));
          _tmpPinned = _tmp != 0;
          final Integer _tmpPinOrder;
          if (_stmt.isNull(_columnIndexOfPinOrder)) {
            _tmpPinOrder = null;
          } else {
            _tmpPinOrder = (int) (_stmt.getLong(_columnIndexOfPinOrder));
          }
          final boolean _tmpIsGroup;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsGroup));
          _tmpIsGroup = _tmp_1 != 0;
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final String _tmpRawJson;
          if (_stmt.isNull(_columnIndexOfRawJson)) {
            _tmpRawJson = null;
          } else {
            _tmpRawJson = _stmt.getText(_columnIndexOfRawJson);
          }
          _item = new ChatEntity(_tmpProfileScope,_tmpId,_tmpPeerUserId,_tmpTitle,_tmpAvatarUrl,_tmpLastMessage,_tmpLatestMessageAtMs,_tmpUnreadCount,_tmpPinned,_tmpPinOrder,_tmpIsGroup,_tmpUpdatedAtMs,_tmpRawJson);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns every chat of one scope with no ORDER BY, so the list order is whatever SQLite
  // produces and callers should not rely on it.
  @Override
  public Object all(final String scope,
      final Continuation<? super List<ChatEntity>> $completion) {
    final String _sql = "SELECT * FROM chats_v2 WHERE profileScope = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        final int _columnIndexOfProfileScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileScope");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPeerUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerUserId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarUrl");
        final int _columnIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage");
        final int _columnIndexOfLatestMessageAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latestMessageAtMs");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfPinned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinned");
        final int _columnIndexOfPinOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinOrder");
        final int _columnIndexOfIsGroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isGroup");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfRawJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawJson");
        // Filled in row order from the query; empty when the scope has no rows or scope is null.
        final List<ChatEntity> _result = new ArrayList<ChatEntity>();
        while (_stmt.step()) {
          final ChatEntity _item;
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
          final String _tmpPeerUserId;
          if (_stmt.isNull(_columnIndexOfPeerUserId)) {
            _tmpPeerUserId = null;
          } else {
            _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpAvatarUrl;
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final String _tmpLastMessage;
          if (_stmt.isNull(_columnIndexOfLastMessage)) {
            _tmpLastMessage = null;
          } else {
            _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage);
          }
          final long _tmpLatestMessageAtMs;
          _tmpLatestMessageAtMs = _stmt.getLong(_columnIndexOfLatestMessageAtMs);
          final int _tmpUnreadCount;
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final boolean _tmpPinned;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfPinned));
          _tmpPinned = _tmp != 0;
          final Integer _tmpPinOrder;
          if (_stmt.isNull(_columnIndexOfPinOrder)) {
            _tmpPinOrder = null;
          } else {
            _tmpPinOrder = (int) (_stmt.getLong(_columnIndexOfPinOrder));
          }
          final boolean _tmpIsGroup;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsGroup));
          _tmpIsGroup = _tmp_1 != 0;
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final String _tmpRawJson;
          if (_stmt.isNull(_columnIndexOfRawJson)) {
            _tmpRawJson = null;
          } else {
            _tmpRawJson = _stmt.getText(_columnIndexOfRawJson);
          }
          _item = new ChatEntity(_tmpProfileScope,_tmpId,_tmpPeerUserId,_tmpTitle,_tmpAvatarUrl,_tmpLastMessage,_tmpLatestMessageAtMs,_tmpUnreadCount,_tmpPinned,_tmpPinOrder,_tmpIsGroup,_tmpUpdatedAtMs,_tmpRawJson);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Counts the chats stored for one scope; COUNT(*) gives 0 for an unknown or null scope.
  @Override
  public Object count(final String scope, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM chats_v2 WHERE profileScope = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        final Integer _result;
        // An aggregate query returns one row even when nothing matches, so the count is read from
        // column 0 of that row.
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            // SQLite returns the count as a 64-bit integer, which is narrowed to int here.
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Clears the unread count of one chat and stamps updatedAtMs with the caller's time. If no row
  // matches, nothing changes and no error is raised.
  @Override
  public Object markRead(final String scope, final String chatId, final long now,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE chats_v2 SET unreadCount = 0, updatedAtMs = ? WHERE profileScope = ? AND id = ?";
    // Runs on a writable connection inside a transaction, like the other writes, so Flows watching
    // chats_v2 are re-run after it commits.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // now goes to placeholder 1 because updatedAtMs = ? appears before the WHERE placeholders
        // in the SQL.
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _argIndex = 3;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, chatId);
        }
        // A single step executes the UPDATE; there is no row data to read back.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Changes only the pin flag, pin order and updatedAtMs of one chat, leaving its other columns
  // untouched.
  @Override
  public Object setPinned(final String scope, final String chatId, final boolean pinned,
      final Integer pinOrder, final long now,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE chats_v2 SET pinned = ?, pinOrder = ?, updatedAtMs = ? WHERE profileScope = ? AND id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Stored as 1 or 0 to match how the upsert adapter writes the pinned column.
        final int _tmp = pinned ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        // A null pinOrder stores NULL; if the chat is pinned, observeAll then sorts it after every
        // pinned chat that has an explicit order.
        if (pinOrder == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, pinOrder);
        }
        _argIndex = 3;
        // The order of bindings follows the SQL: pinned, pinOrder and updatedAtMs, then scope and
        // chatId in the WHERE clause.
        _stmt.bindLong(_argIndex, now);
        _argIndex = 4;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _argIndex = 5;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, chatId);
        }
        // A missing chat matches no row, so this executes without effect and without error.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes one chat by its scope and id; deleting a chat that does not exist is a no-op.
  @Override
  public Object delete(final String scope, final String chatId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM chats_v2 WHERE profileScope = ? AND id = ?";
    // Uses a writable connection inside a transaction so observers of chats_v2 see the removal
    // after commit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, chatId);
        }
        // One step executes the DELETE; observe will then emit null for that chat.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list because every column here maps straight to text or integer storage, so
  // no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
