package com.jaldario.hangman;

import com.talvovel.droid4me.cache.DbPersistence;
import com.talvovel.droid4me.cache.Persistence;

/**
 * The application singleton class.
 */
public final class HangmanApplication
    extends BaseHangmanApplication
{

  @Override
  protected void initializePersistence()
  {
    if (log.isDebugEnabled())
    {
      log.debug("Initializing the new generation Persistence");
    }

    // getExternalCacheDir() returns null when external storage is unavailable, hence the fallback
    // to the internal cache directory.
    final String cacheDirectory = (getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir()).getAbsolutePath();

    // Two database files are used: the legacy one kept for the migration, and the current one, each with a data and an images table
    Persistence.CACHE_DIRECTORY_PATHS = new String[]{cacheDirectory, cacheDirectory, cacheDirectory, cacheDirectory};
    // The three arrays are parallel: instance i uses CACHE_DIRECTORY_PATHS[i], FILE_NAMES[i] and
    // TABLE_NAMES[i]. Their length must equal INSTANCES_COUNT.
    DbPersistence.FILE_NAMES = new String[]{DB_PERSISTENCE_OLD_FILE_NAME, DB_PERSISTENCE_OLD_FILE_NAME, "cache.db", "cache.db"};
    DbPersistence.TABLE_NAMES = new String[]{"data", "images", "data", "images"};
    Persistence.INSTANCES_COUNT = 4;
    Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();
  }

  @Override
  public String getMigrationDbPersistenceFileName()
  {
    // Must match the file name at indices 0 and 1 of FILE_NAMES.
    return DB_PERSISTENCE_OLD_FILE_NAME;
  }

}
