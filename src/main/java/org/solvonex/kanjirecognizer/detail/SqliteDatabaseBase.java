package org.solvonex.kanjirecognizer.detail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens one connection per path on first use and reopens it if it was closed.
 */
public abstract class SqliteDatabaseBase {
  private SQLiteDatabase database;
  protected String path;

  // Set while the database is being opened, to detect recursive calls to getDb().
  private boolean opening = false;

  protected SqliteDatabaseBase(String path) {
    this.path = path;
  }

  /**
   * synchronized so concurrent callers share a single open. The flag rejects a re-entrant call
   * made during the open. NO_LOCALIZED_COLLATORS opens the file read-write without the localized
   * collator setup.
   */
  protected synchronized SQLiteDatabase getDb() {
    if (database != null && database.isOpen())
      return database;

    if (opening)
      throw new IllegalStateException("getDb() called recursively");

    try {
      opening = true;
      database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
    finally {
      opening = false;
    }

    return database;
  }

  /**
   * Closes the connection, so that the next use opens the file anew (after a download replaced it).
   */
  public synchronized void close() {
    if (database != null) {
      database.close();
      database = null;
    }
  }

  /**
   * Expects the version table to hold a single row and returns the value in its first row.
   */
  public int getVersion() {
    Cursor c = null;
    try {
      c = getDb().rawQuery("select version from version", null);
      c.moveToNext();
      return c.getInt(0);
    }
    finally {
      if (c != null)
        c.close();
    }

  }
}
