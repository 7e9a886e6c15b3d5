// Stand-in for droid4me's DbPersistence, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Instance i stores its values in the SQLite table {@code TABLE_NAMES[i]} of the file
 * {@code CACHE_DIRECTORY_PATHS[i]/FILE_NAMES[i]}; instances on the same file share one database connection.
 */
public final class DbPersistence
    extends Persistence
{

  public static String[] FILE_NAMES;

  public static String[] TABLE_NAMES;

  private static final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

  private final SQLiteDatabase database;

  private final String tableName;

  public DbPersistence(String directoryPath, int position)
  {
    tableName = TABLE_NAMES[position];
    final File file = new File(directoryPath, FILE_NAMES[position]);
    synchronized (databases)
    {
      SQLiteDatabase sharedDatabase = databases.get(file.getAbsolutePath());
      if (sharedDatabase == null)
      {
        file.getParentFile().mkdirs();
        sharedDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
        databases.put(file.getAbsolutePath(), sharedDatabase);
      }
      database = sharedDatabase;
    }
    database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (uri TEXT PRIMARY KEY, contents BLOB, lastUpdate INTEGER)");
  }

  @Override
  public Entry read(String uri)
      throws PersistenceException
  {
    try
    {
      final Cursor cursor = database.query(tableName, new String[] { "contents", "lastUpdate" }, "uri = ?", new String[] { uri }, null,
          null, null);
      try
      {
        return cursor.moveToFirst() == false ? null : new Entry(cursor.getBlob(0), cursor.getLong(1));
      }
      finally
      {
        cursor.close();
      }
    }
    catch (SQLException exception)
    {
      throw new PersistenceException(exception);
    }
  }

  @Override
  public void write(String uri, byte[] contents, long lastUpdate)
      throws PersistenceException
  {
    final ContentValues values = new ContentValues();
    values.put("uri", uri);
    values.put("contents", contents);
    values.put("lastUpdate", lastUpdate);
    try
    {
      database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    catch (SQLException exception)
    {
      throw new PersistenceException(exception);
    }
  }

  @Override
  public void remove(String uri)
      throws PersistenceException
  {
    try
    {
      database.delete(tableName, "uri = ?", new String[] { uri });
    }
    catch (SQLException exception)
    {
      throw new PersistenceException(exception);
    }
  }

}
