/*
 * Keeps byte values under string keys in a SQLite table, with an optional in-memory index in front
 * of it, and each entry carries an optional summary string and an absolute expiry time. Reads
 * check memory first, then disk; a disk row whose summary differs is renamed to a random UUID key,
 * and findBySummary may move another row that has the requested summary onto the key. Values are
 * deflated and then RC4-enciphered before storage, and undone in reverse on read. trim enforces
 * expiry and size limits, and vacuum compacts the file and deletes the UUID-keyed rows. open must
 * succeed before any other call, and close ends that state.
 */
package com.lorsalix.petlove.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorsalix.petlove.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class TimeBasedCache {

	/**
	 * One cached item as held in the in-memory index; value holds the plain bytes, not the
	 * compressed form.
	 */
	public static class Entry implements Comparable {
		public	String	key;
		public	String	summary;
		public	byte[]	value;
		public	long	recycleTime;

		/**
		 * Orders by recycleTime first, so iterating entriesByTime visits the soonest-expiring
		 * entries first; key and then summary break ties, with a null summary sorting before a
		 * non-null one, so two entries with the same time and key are equal only when both
		 * summaries are null or equal.
		 */
		public	int	compareTo( Object o ) {
			Entry	obj	= (Entry)o;
			if( recycleTime < obj.recycleTime )
				return	-1;
			else if( recycleTime > obj.recycleTime )
				return	1;
			int		ret	= key.compareTo( obj.key );
			if( ret != 0 )
				return	ret;
			if( summary != null && obj.summary == null )
				return	1;
			else if( summary == null && obj.summary != null )
				return	-1;
			if( summary == null && obj.summary == null )
				return	0;
			return	summary.compareTo( obj.summary );
		}
	}

	/**
	 * Pairs the SQLite handle with the read/write lock that every method here takes around its
	 * queries and statements.
	 */
	public static class Database {
		public SQLiteDatabase	database;
		public ReadWriteLock	lock	= new ReentrantReadWriteLock();
	}

	/**
	 * Both collections must hold the same Entry objects; an entry's recycleTime, key and summary
	 * must not change while it sits in entriesByTime, or the TreeSet can no longer find it to
	 * remove it.
	 */
	public static class Index {
		public TreeMap<String, Entry>	entriesByKey   = new TreeMap<String, Entry>();
		public	TreeSet<Entry>			entriesByTime  = new TreeSet<Entry>();
		public	ReadWriteLock			lock		   = new ReentrantReadWriteLock();
	}

	public static class Stats {
		public	AtomicLong	openCount;
		public	AtomicLong	memoryHitCount;
		public	AtomicLong	diskReadCount;
		public	AtomicLong	diskWriteCount;
		public	AtomicLong	getCount;
		public	AtomicLong	putCount;
		public	AtomicLong	removeCount;
		public	AtomicLong	trimCount;
		public	AtomicLong	clearCount;
		public	AtomicLong	vacuumCount;
		public	AtomicLong	savedBytes;
		
		public	Stats() {
			openCount		= new AtomicLong( 0 );
			memoryHitCount	= new AtomicLong( 0 );
			diskReadCount	= new AtomicLong( 0 );
			diskWriteCount	= new AtomicLong( 0 );
			getCount		= new AtomicLong( 0 );
			putCount		= new AtomicLong( 0 );
			removeCount		= new AtomicLong( 0 );
			trimCount		= new AtomicLong( 0 );
			clearCount		= new AtomicLong( 0 );
			vacuumCount		= new AtomicLong( 0 );
			savedBytes		= new AtomicLong( 0 );
		}
	}
	
	/**
	 * memoryCacheSize is compared against the number of entries in trim, and a value of zero or
	 * less turns the in-memory index off everywhere.
	 */
	public static class Config {
		public String	path;
		public long		memoryCacheSize;
		public long		maxDiskSize;
		
		public Config() {
			path			= "";	
			memoryCacheSize	= 10240L;
			maxDiskSize		= 104857600L;	// 100M
		}
	}

	private static final int	LEGACY_VERSION		= 1;
	private static final int	CURRENT_VERSION		= 2;
	/**
	 * open rebuilds any existing file whose stored user_version is below this value.
	 */
	private static final int	SCHEMA_VERSION		= CURRENT_VERSION;
	
	private	Config			config;
	private	Database		database;
	private	Index			index;
	/**
	 * These compiled statements are shared by all callers, so each one is bound and run only while
	 * holding its matching lock below and the database write lock.
	 */
	private	SQLiteStatement	insertStatement;
	private	SQLiteStatement	updateStatement;
	private	SQLiteStatement	deleteStatement;
	private	SQLiteStatement	renameStatement;
	private	Lock			insertLock;
	private	Lock			updateLock;
	private	Lock			deleteLock;
	private	Lock			renameLock;
	private	Stats			stats;

	public static String	TAG				= "TimeBasedCache";
	public static String	EXCEPTION_TAG	= "TimeBasedCache.Exception";
	
	public	TimeBasedCache() {
		database		= new Database();
		index			= new Index();
		insertLock		= new ReentrantLock();
		updateLock		= new ReentrantLock();
		deleteLock		= new ReentrantLock();
		renameLock		= new ReentrantLock();
		stats			= new Stats();
	}

	/**
	 * Throws if already open; config is stored only after the database work finishes, so isOpen
	 * stays false if anything here throws.
	 */
	public void open( Config config ) {
		if( isOpen() )
			throw new IllegalStateException( "TimeBasedCache had been initialized" );
		
		try {
			database.lock.writeLock().lock();
			boolean	bNeedInit	= false;
			// 检测缓存文件是否已经存在
			// 如果已经存在，而且数据库格式不正确，就尝试删除并重新创建
			if( !new File( config.path ).exists() )
				bNeedInit	= true;
			// bNeedInit was set above only when the file did not yet exist.
			database.database = SQLiteDatabase.openOrCreateDatabase( config.path, null );
			int	nCurrentVersion	= database.database.getVersion();
			// An existing file with version 0 has never had a schema set here, so it is closed,
			// deleted and recreated empty; if the delete fails, bNeedInit stays false.
			if( !bNeedInit && nCurrentVersion == 0 ) {
				database.database.close();
				if( new File( config.path ).delete() ) {
					database.database = SQLiteDatabase.openOrCreateDatabase( config.path, null );
					bNeedInit	= true;
				}
			}
			// Files from an older schema version are thrown away the same way instead of being
			// migrated; for example, a file at version 1 is deleted when SCHEMA_VERSION is 2.
			if( !bNeedInit && (nCurrentVersion < SCHEMA_VERSION) ) {
				database.database.close();
				if( new File( config.path ).delete() ) {
					database.database = SQLiteDatabase.openOrCreateDatabase( config.path, null );
					bNeedInit	= true;
				}
			}
			// The version is written before the tables are created, and every CREATE uses IF NOT
			// EXISTS, so re-running it on a partly built file does no harm.
			if( bNeedInit ) {
				AppUtils.configureTempDir( database.database );
				database.database.setVersion( SCHEMA_VERSION );
	
				database.database.execSQL( "CREATE TABLE IF NOT EXISTS cache(" +
						"k VARCHAR(1024) PRIMARY KEY NOT NULL," +
						"summary VARCHAR(1024)," +
						"recycle_time INT64 NOT NULL," +
						"v BLOB);" );
				database.database.execSQL( "CREATE INDEX IF NOT EXISTS idx_cache_k ON cache(k);" );
				database.database.execSQL( "CREATE INDEX IF NOT EXISTS idx_cache_summary ON cache(summary);" );
				database.database.execSQL( "CREATE INDEX IF NOT EXISTS idx_cache_recycletime ON cache(recycle_time);" );
			}
			// Statements are compiled on every open, including for an existing file, because close
			// releases them.
			insertStatement = database.database.compileStatement( "INSERT INTO cache(k, summary, recycle_time, v) VALUES(?, ?, ?, ?);" );
			updateStatement	= database.database.compileStatement( "UPDATE cache SET summary = ?, recycle_time = ?, v = ? WHERE k = ?;" );
			deleteStatement	= database.database.compileStatement( "DELETE FROM cache WHERE k = ?;" );
			renameStatement	= database.database.compileStatement( "UPDATE cache SET k = ? WHERE k = ?" );
		}
		finally {
			database.lock.writeLock().unlock();
		}
		
		// From here on, isOpen() reports true.
		this.config	= config;
	}

	/**
	 * Reads config.memoryCacheSize, so it must be called on an open cache; the statements are
	 * closed before the database they were compiled against.
	 */
	public	void	close() {
		// Step 0: Close SQLStatement
		if( insertStatement != null )
			insertStatement.close();
		if( updateStatement != null )
			updateStatement.close();
		if( deleteStatement != null )
			deleteStatement.close();
		if( renameStatement != null )
			renameStatement.close();
		
		// Step 2: Close database
		try {
			database.lock.writeLock().lock();
			
			database.database.close();
			
		} finally {
			database.lock.writeLock().unlock();
		}

		// Step 3: Clear index
		if( config.memoryCacheSize > 0 ) {
			try {
				index.lock.writeLock().lock();
				
				index.entriesByKey.clear();
				index.entriesByTime.clear();
				
			} finally {
				index.lock.writeLock().unlock();
			}
		}
		// Marks the cache closed, so open can be called again with a new config.
		config	= null;
	}

	public	boolean	isOpen() {
		return	config != null;
	}
	
	public	Config	getConfig() {
		return	config;
	}
	
	/**
	 * The key is URL-decoded before the 1024-character check, so the limit applies to the decoded
	 * form. Expiry is not checked on read: an entry stays returnable until trim removes it.
	 * Returns null when nothing matches or when the stored bytes fail to decompress.
	 */
	public	byte[]	get( String strKey, String strSummary, boolean bAutoUpdate ) {
		Cursor	cursor	= null;
		byte[]	value	= null;

		if( strKey == null || strKey.isEmpty() )
			throw new InvalidParameterException( "TimeBasedCache request parameter strKey is null or empty" );
		strKey	= HostPool.urlDecode( strKey );
		if( strKey.length() > 1024 )
			throw new InvalidParameterException( "TimeBasedCache request parameter strKey is too long" );
		if( !isOpen() )
			throw new IllegalStateException( "TimeBasedCache not initialized" );
		
		// Step 1: Check cache
		stats.getCount.incrementAndGet();
		if( config.memoryCacheSize > 0 ) {
			try {
				// A write lock is needed even for a lookup, because a hit may fill in the entry's
				// summary or evict the entry.
				index.lock.writeLock().lock();
				
				Entry	entry	= index.entriesByKey.get( strKey );
				if( entry != null ) {
					if( strSummary == null ) {
						value	= entry.value;
						return	value;
					}
					// A cached entry without a summary takes the caller's summary and counts as a
					// hit.
					if( entry.summary == null ) {
						entry.summary	= strSummary;
						value	= entry.value;
						return	value;
					}
					if( strSummary.compareTo( entry.summary ) == 0 ) {
						value	= entry.value;
						return	value;
					}
					else {
						// A summary mismatch evicts the memory entry and falls through to the disk
						// lookup.
						index.entriesByTime.remove( entry );
						index.entriesByKey.remove( strKey );
					}
				}
			} finally {
				index.lock.writeLock().unlock();
			}
		}
		
		// Step 2: Read cache
		try {
			// The database read lock is held only while the query is issued; rows are read from
			// the cursor after it is released.
			database.lock.readLock().lock();

			cursor	= database.database.rawQuery( "SELECT summary, recycle_time, v FROM cache WHERE k = ?;", new String[]{ strKey } );
		}
		finally {
			database.lock.readLock().unlock();
		}
		try {
			Entry	entry	= null;
			if( cursor.moveToNext() ) {
				String		strVersionSummary	= cursor.getString( 0 );
				// summary不一致：把旧记录改成随机key作废，再按summary查找
				if( strSummary != null && (strVersionSummary == null || strVersionSummary.compareTo( strSummary ) != 0) ) {
					// The row under this key carries another summary, so it is renamed to a random
					// UUID key; vacuum later deletes rows with keys of that form.
					try {
						database.lock.writeLock().lock();
						renameLock.lock();
						renameStatement.bindString( 1, UUID.randomUUID().toString() );
						renameStatement.bindString( 2, strKey );
						renameStatement.executeUpdateDelete();
						renameStatement.clearBindings();
					}
					finally {
						renameLock.unlock();
						database.lock.writeLock().unlock();
					}
					// Another row may already hold the requested summary under a different key;
					// findBySummary decides whether that row moves to this key.
					entry	= findBySummary( strKey, strSummary, bAutoUpdate );
				}
				else {
					// The stored summary matches, or the caller gave none; the entry records the
					// caller's summary, which may be null even when the row has one.
					entry	= new Entry();
					entry.key		= strKey;
					entry.summary	= strSummary;
					entry.recycleTime	= cursor.getLong( 1 );
					entry.value			= decompress( cursor.getBlob( 2 ) );
				}
			}
			else if( strSummary != null )
				entry	= findBySummary( strKey, strSummary, bAutoUpdate );
			
			// A disk hit or a summary match is copied into memory, so the next get for this key
			// can skip SQLite.
			if( config.memoryCacheSize > 0 && entry != null ) {
				try {
					index.lock.writeLock().lock();

					index.entriesByKey.put( entry.key, entry );
					index.entriesByTime.add( entry );
				}
				finally {
					index.lock.writeLock().unlock();
				}
			}
			value	= entry == null ? null : entry.value;
		}
		finally {
			if( cursor != null )
				try { cursor.close(); } catch( Exception e ) { AppUtils.logException( e ); }
		}
		return	value;
	}

	/**
	 * Handles a get whose key has no usable row. It returns an entry only when exactly one row
	 * carries strSummary and bAutoUpdate is true; in every other case it returns null after
	 * invalidating the matching rows.
	 */
	private	Entry	findBySummary( String strKey, String strSummary, boolean bAutoUpdate ) {
		Cursor	cursor	= null;
				
		try {
			database.lock.readLock().lock();
			cursor	= database.database.rawQuery( "SELECT k, recycle_time, v FROM cache WHERE summary = ?;", new String[]{ strSummary } );
		}
		finally {
			database.lock.readLock().unlock();
		}
		try {
			Entry	entry	= null;
			// 收集summary相同的所有key；只有一条且允许自动更新时，把它改名为当前key
			ArrayList<String>	array	= new ArrayList<String>();
			while( cursor.moveToNext() )
				array.add( cursor.getString( 0 ) );
			// Exactly one row with this summary and auto-update allowed: that row is renamed onto
			// strKey and served.
			if( array.size() == 1 && bAutoUpdate ) {
				try {
					database.lock.writeLock().lock();
					renameLock.lock();
					renameStatement.bindString( 1, strKey );
					renameStatement.bindString( 2, array.get( 0 ) );
					renameStatement.executeUpdateDelete();
					renameStatement.clearBindings();
				}
				finally {
					renameLock.unlock();
					database.lock.writeLock().unlock();
				}
				// The cursor was filled before the rename, so its recycle_time and v still
				// describe the row that now lives under strKey.
				if( cursor.moveToFirst() ) {
					entry	= new Entry();
					entry.key		= strKey;
					entry.summary	= strSummary;
					entry.recycleTime	= cursor.getLong( 1 );
					entry.value			= decompress( cursor.getBlob( 2 ) );
				}
			}
			else {
				// No rows, several rows, or a single row with auto-update off: nothing is
				// returned, and every matching row is either deleted or renamed away.
				try {
					database.lock.writeLock().lock();
					// Runs from the last index down to 0. For example, with keys [a, b, c], c and
					// b are deleted, then at index 0 all three keys are renamed, and only a still
					// has a row to rename.
					for( int i = array.size() - 1; i >= 0; i -- ) {
						// Delete the extra rows, then rename all collected keys to random ids
						if( i > 0 ) {
							try {
								deleteLock.lock();
								deleteStatement.bindString( 1, array.get( i ) );
								deleteStatement.executeUpdateDelete();
								deleteStatement.clearBindings();
							}
							finally {
								deleteLock.unlock();
							}
							continue;
						}
						try {
							renameLock.lock();
							for( String strInvalidKey : array ) {
								renameStatement.bindString( 1, UUID.randomUUID().toString() );
								renameStatement.bindString( 2, strInvalidKey );
								renameStatement.executeUpdateDelete();
								renameStatement.clearBindings();
							}
						}
						finally {
							renameLock.unlock();
						}
					}
				}
				finally {
					database.lock.writeLock().unlock();
				}
			}
			// Null unless the single-row rename path produced an entry.
			return	entry;
		}
		finally {
			if( cursor != null )
				cursor.close();
		}
	}

	/**
	 * value must be non-null, since its length is read when it is copied and compressed. A null
	 * strSummary leaves an existing summary untouched on both the memory and disk paths.
	 */
	public	void	put( String strKey, String strSummary, byte[] value, long lTTL ) {
		Cursor	cursor	= null;

		if( strKey == null || strKey.isEmpty() )
			throw new InvalidParameterException( "TimeBasedCache update parameter strKey is null or empty" );
		strKey	= HostPool.urlDecode( strKey );
		if( strKey.length() > 1024 )
			throw new InvalidParameterException( "TimeBasedCache update parameter strKey is too long" );
		if( !isOpen() )
			throw new IllegalStateException( "TimeBasedCache not initialized" );
		
		stats.putCount.incrementAndGet();
		if( lTTL <= 0 )
			lTTL	= 3153600000L;
		// Every expiry below is lCurrent + lTTL in milliseconds; a TTL of zero or less has just
		// been replaced by 3153600000 ms, which is 36.5 days.
		long	lCurrent	= System.currentTimeMillis();

		// Step 1: put or replace cache
		if( config.memoryCacheSize > 0 ) {
			try {
				index.lock.writeLock().lock();
				
				Entry	entry	= index.entriesByKey.get( strKey );
				if( entry != null ) {
					if( strSummary != null )
						entry.summary	= strSummary;
					// The caller's array is copied, so later changes the caller makes to it do not
					// reach the cached entry.
					entry.value	= new byte[value.length];
					System.arraycopy( value, 0, entry.value, 0, value.length );
					// The entry is taken out of the TreeSet before recycleTime changes and added
					// back afterwards, because its position depends on that field.
					index.entriesByTime.remove( entry );
					entry.recycleTime	= lCurrent + lTTL;
					index.entriesByTime.add( entry );
				}
				else {
					entry	= new Entry();
					entry.key			= strKey;
					entry.summary		= strSummary;
					entry.recycleTime	= lCurrent + lTTL;
					entry.value			= new byte[value.length];
					System.arraycopy( value, 0, entry.value, 0, value.length );
					index.entriesByKey.put( entry.key, entry );
					index.entriesByTime.add( entry );
				}
			}
			finally {
				index.lock.writeLock().unlock();
			}
		}

		try {
			database.lock.writeLock().lock();
			// The existence check and the write run in one transaction under the write lock, so
			// another put cannot insert the same key between them.
			database.database.beginTransaction();
	
			try {
				// Step 2: check if key is exists
				boolean	bExists	= false;
				cursor	= database.database.rawQuery( "SELECT k, recycle_time, v FROM cache WHERE k = ?;", new String[]{ strKey } );
				if( cursor.moveToNext() )
					bExists	= true;
				// Step 3: replace old cache
				if( bExists && strSummary == null )
					database.database.execSQL( "UPDATE cache SET recycle_time = ?, v = ? WHERE k = ?;", new Object[]{ lCurrent + lTTL, compress( value ), strKey } );
				else if( bExists ) {
					// The summary is non-null on this path, so all four parameters are bound.
					try {
						updateLock.lock();
						if( strSummary != null )
							updateStatement.bindString( 1, strSummary );
						updateStatement.bindLong( 2, lCurrent + lTTL );
						updateStatement.bindBlob( 3, compress( value ) );
						updateStatement.bindString( 4, strKey );
						updateStatement.executeUpdateDelete();
						updateStatement.clearBindings();
					}
					finally {
						updateLock.unlock();
					}
				}
				// Step 4: insert new cache
				else {
					// When strSummary is null, parameter 2 stays unbound after the previous
					// clearBindings, which SQLite stores as NULL.
					try {
						insertLock.lock();
						insertStatement.bindString( 1, strKey );
						if( strSummary != null )
							insertStatement.bindString( 2, strSummary );
						insertStatement.bindLong( 3, lCurrent + lTTL );
						insertStatement.bindBlob( 4, compress( value ) );
						insertStatement.executeInsert();
						insertStatement.clearBindings();
					}
					finally {
						insertLock.unlock();
					}
				}
			}
			finally {
				if( cursor != null )
					cursor.close();
			}
			// Marking success is skipped if any step above throws, so endTransaction then rolls
			// back.
			database.database.setTransactionSuccessful();
		}
		finally {
			database.database.endTransaction();
			database.lock.writeLock().unlock();
		}
	}
	
	/**
	 * Removes the key from disk and from memory and does no counting; the database write lock is
	 * held across both, so a concurrent get cannot reload the row in between.
	 */
	public	void	remove( String strKey ) {
		if( strKey == null || strKey.isEmpty() )
			throw new InvalidParameterException( "TimeBasedCache drop parameter strKey is null or empty" );
		strKey	= HostPool.urlDecode( strKey );
		if( strKey.length() > 1024 )
			throw new InvalidParameterException( "TimeBasedCache drop parameter strKey is too long" );
		if( !isOpen() )
			throw new IllegalStateException( "TimeBasedCache not initialized" );
		
		try {
			database.lock.writeLock().lock();

			// Delete the row, so that findBySummary cannot bring it back under its summary
			try {
				deleteLock.lock();
				deleteStatement.bindString( 1, strKey );
				deleteStatement.executeUpdateDelete();
				deleteStatement.clearBindings();
			}
			finally {
				deleteLock.unlock();
			}

			if( config.memoryCacheSize > 0 ) {
				try {
					index.lock.writeLock().lock();
					Entry	entry	= index.entriesByKey.remove( strKey );
					if( entry != null )
						index.entriesByTime.remove( entry );
				}
				finally {
					index.lock.writeLock().unlock();
				}
			}
		}
		finally {
			database.lock.writeLock().unlock();
		}
	}
	
	/**
	 * Memory first, then disk: drops expired entries, then shrinks each side toward its limit. The
	 * disk size adds LENGTH of key, summary and value, which SQLite counts in characters for text
	 * and in bytes for blobs.
	 */
	public	void	trim() {
		Cursor		cursor	= null;

		if( !isOpen() )
			throw new IllegalStateException( "TimeBasedCache not initialized" );
		stats.trimCount.incrementAndGet();
		long	lCurrent	= System.currentTimeMillis();

		// Step 1: remove memory cache
		if( config.memoryCacheSize > 0 ) {
			try {				
				index.lock.writeLock().lock();
				
				// bFull counts entries, not bytes; for example, 12 entries against a limit of 10
				// makes it true.
				boolean	bFull	= index.entriesByTime.size() > config.memoryCacheSize;
				int		i 		= 0;
				Iterator<Entry>	p	= index.entriesByTime.iterator();
				while( p.hasNext() ) {
					Entry	entry	= p.next();
					// Entries run in expiry order. Expired ones are always dropped, and when full,
					// every fourth position (0, 4, 8, …) is dropped as well, so 12 unexpired
					// entries shrink to 9. When not full, the first unexpired entry ends the loop,
					// since all later ones expire later.
					if( entry.recycleTime < lCurrent || ( bFull && (i%4) == 0 ) ) {
						index.entriesByKey.remove( entry.key );
						p.remove();
					}
					else if( !bFull )
						break;
					i ++;
				}
			}
			finally {
				index.lock.writeLock().unlock();
			}
		}
		
		try {
			database.lock.writeLock().lock();
			// Step 2: recycle with datetime
			database.database.execSQL( "DELETE FROM cache WHERE recycle_time < " + lCurrent + ";" );

			// Step 3: resize db
			cursor	=  database.database.rawQuery( "SELECT SUM(LENGTH(k) + IFNULL(LENGTH(summary), 0) + IFNULL(LENGTH(v), 0)) FROM cache;", null );
			// The SUM query yields one row; over an empty table, SUM is NULL and getLong reads it
			// as 0.
			if( cursor.moveToNext() ) {
				long	lDiskSize	= cursor.getLong( 0 );
				if( lDiskSize > config.maxDiskSize ) {
					cursor.close();
					// Rows are collected soonest-expiring first until the running total drops to
					// maxDiskSize; for example, a total of 120 with a limit of 100 stops after
					// rows worth 20 or more have been taken.
					cursor	= database.database.rawQuery( "SELECT k, LENGTH(k) + IFNULL(LENGTH(summary), 0) + IFNULL(LENGTH(v), 0) FROM cache ORDER BY recycle_time ASC;", null );
					ArrayList<String>	array	= new ArrayList<String>();
					while( lDiskSize > config.maxDiskSize && cursor.moveToNext() ) {
						array.add( cursor.getString( 0 ) );
						lDiskSize	-= cursor.getLong( 1 );
					}
					for( String strKey : array )
						database.database.execSQL( "DELETE FROM cache WHERE k = ?;", new Object[]{ strKey } );
				}
			}
		}
		finally {
			if( cursor != null )
				cursor.close();
			database.lock.writeLock().unlock();
		}
	}
	
	/**
	 * Empties memory and the table, then runs vacuum to shrink the file; the clear is counted even
	 * if the vacuum is interrupted.
	 */
	public	void	clear() {
		if( !isOpen() )
			throw new IllegalStateException( "TimeBasedCache not initialized" );
		stats.clearCount.incrementAndGet();

		if( config.memoryCacheSize > 0 ) {
			try {
				index.lock.writeLock().lock();
				
				index.entriesByKey.clear();
				index.entriesByTime.clear();
			}
			finally {
				index.lock.writeLock().unlock();
			}
		}
		
		try {
			database.lock.writeLock().lock();
			
			database.database.execSQL( "DELETE FROM cache;" );
		}
		finally {
			database.lock.writeLock().unlock();
		}

		vacuum();
	}

	/**
	 * Holds the write lock throughout, so every other cache operation waits. An interrupt on the
	 * calling thread ends it early without counting a vacuum; the finally blocks still close the
	 * cursor and release the lock.
	 */
	public	void	vacuum() {
		Cursor	cursor	= null;

		if( !isOpen() )
			throw new IllegalStateException( "TimeBasedCache not initialized" );

		try {
			Thread	thread	= Thread.currentThread();
			database.lock.writeLock().lock();
			
			// VACUUM runs first, so space freed by the UUID deletions below is not reclaimed by
			// this call.
			database.database.execSQL( "VACUUM;" );
			try {
				// Keys in random UUID form are rows that were marked as deleted
				ArrayList<String>	array	= new ArrayList<String>();
				// Keys are collected first and deleted after the scan, rather than deleted while
				// the cursor is still iterating the table.
				cursor					= database.database.rawQuery( "SELECT k FROM cache;", null );
				while( cursor.moveToNext() ) {
					String		strKey	= cursor.getString( 0 );
					// Matches the lowercase version-4 form that UUID.randomUUID().toString()
					// produces, which get and findBySummary use to invalidate rows.
					if( strKey.length() == 36 && strKey.matches( "[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}" ) )
						array.add( strKey );
					if( thread.isInterrupted() )
						return;
				}
				for( String strKey : array ) {
					database.database.execSQL( "DELETE FROM cache WHERE k = ?;", new Object[]{ strKey } );
					if( thread.isInterrupted() )
						return;
				}
			}
			finally {
				if( cursor != null )
					cursor.close();
			}
		}
		finally {
			database.lock.writeLock().unlock();
		}
		stats.vacuumCount.incrementAndGet();
	}

//////////////////////////////////////////////////////////////////////////////////////////////////
// Getters

	public	Stats		getStats() {
		return	stats;
	}
	
	public	Database	getDatabase() {
		return	database;
	}

	public	Index		getIndex() {
		return	index;
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////
// Utils

	private	byte[]	compress( byte[] data ) {
		// Deflates at the highest level, then enciphers the compressed bytes in place; returns
		// null if anything throws.
		try {
			ByteArrayOutputStream	unzippedStream	= new ByteArrayOutputStream();
			OutputStream			zipStream		= new DeflaterOutputStream( unzippedStream , new Deflater( Deflater.BEST_COMPRESSION ) );
			zipStream.write( data );
			zipStream.flush();
			zipStream.close();			
			byte[]	zipData	= unzippedStream.toByteArray();
			// savedBytes can go down when the deflated output is longer than the input, which
			// happens with data that is already compressed.
			stats.savedBytes.addAndGet( data.length - zipData.length );
			
			// A fresh cipher is keyed for every call, so decompress, which builds its own, starts
			// from the same keystream; RC4 is symmetric, so the same call reverses it.
			Rc4Cipher cipher	= new Rc4Cipher();
			cipher.setKey( "CACHE_KEY_PLACEHOLDER".getBytes() );
			cipher.crypt( zipData, zipData, zipData.length );

			unzippedStream.close();
			
			return	zipData;
		}
		catch( Exception e ) {
			return	null;
		}
	}
	
	/**
	 * Undoes compress in reverse order: decipher, then inflate. Returns null on any failure,
	 * including wrong or corrupt data, and get passes that null on as the value.
	 */
	private	byte[]	decompress( byte[] data ) {
		try {
			// crypt overwrites its buffer, so working on a copy leaves the caller's blob
			// unchanged.
			byte[]					compressedCopy		= new byte[data.length];
			System.arraycopy( data, 0, compressedCopy, 0, data.length );
			
			Rc4Cipher cipher	= new Rc4Cipher();
			cipher.setKey( "CACHE_KEY_PLACEHOLDER".getBytes() );
			cipher.crypt( compressedCopy, compressedCopy, compressedCopy.length );
			
			ByteArrayInputStream	zippedStream	= new ByteArrayInputStream( compressedCopy );
			InputStream				unzipStream		= new InflaterInputStream( zippedStream, new Inflater() );
			ByteArrayOutputStream	unzippedStream	= new ByteArrayOutputStream();
			// Reads stop when read returns 0 or -1; output grows in chunks of up to 64 KiB.
			byte[]					buffer			= new byte[65536];
			int						readBytes		= 0;
			while( (readBytes = unzipStream.read( buffer ))  > 0 )
				unzippedStream.write( buffer, 0, readBytes );
			unzippedStream.flush();
			unzipStream.close();
			zippedStream.close();
			byte[]	uncompressdData	= unzippedStream.toByteArray();
			unzippedStream.close();
			return	uncompressdData;
		}
		catch( Exception e ) {
			return	null;
		}
	}

	/**
	 * RC4 stream cipher: setKey builds the permutation, and crypt XORs data with the keystream.
	 * Being a non-static inner class, each instance also holds a reference to its TimeBasedCache.
	 */
	public class Rc4Cipher {
		private final int STATE_SIZE = 256;

		private boolean ready;

		private int[] permutation;
		private int[] workState;

		public Rc4Cipher() {
			ready = false;

			permutation = new int[STATE_SIZE];
			workState = new int[STATE_SIZE];
		}

		/**
		 * Returns false and stays unready for a null or empty key. The key bytes are read unsigned
		 * and reused cyclically, so a 21-byte key is read 12 full times plus 4 more bytes over the
		 * 256 steps.
		 */
		public boolean setKey(byte[] key) {
			if (key == null || key.length == 0)
				return false;

			for (int i = 0; i < STATE_SIZE; i++)
				permutation[i] = i;

			int index1 = 0;
			int index2 = 0;
			for (int i = 0; i < STATE_SIZE; i++) {
				index2 = (index2 + ((key[index1] & 0xFF) + (permutation[i]))) % STATE_SIZE;

				int tmp = permutation[i];
				permutation[i] = permutation[index2];
				permutation[index2] = tmp;

				index1++;
				index1 %= key.length;
			}
			ready = true;
			resetState();

			return true;
		}

		public boolean isReady() {
			return ready;
		}

		/**
		 * Copies the keyed permutation into workState; without this, crypt would continue from the
		 * state a previous call left behind.
		 */
		public boolean resetState() {
			if (ready) {
				System.arraycopy(permutation, 0, workState, 0, STATE_SIZE);
				return true;
			} else
				return false;
		}

		/**
		 * index1 and index2 start at 0 on each call, but workState carries over from earlier
		 * calls, so equal output needs a fresh setKey or resetState. src and dst may be the same
		 * array, since each byte is read before it is written.
		 */
		public boolean crypt(byte[] src, byte[] dst, int dataLength) {
			if (!ready)
				return false;

			int index1 = 0;
			int index2 = 0;

			// index1 is incremented before its first use, so keystream generation starts at slot
			// 1, not slot 0.
			for (int i = 0; i < dataLength; i++) {
				index1++;
				index1 %= STATE_SIZE;

				index2 = (index2 + workState[index1]) % STATE_SIZE;

				int tmp = workState[index1];
				workState[index1] = workState[index2];
				workState[index2] = tmp;

				int kIndex = (workState[index1] + workState[index2]) % STATE_SIZE;

				int t = workState[kIndex];
				// The & 0xFF masks keep every index in 0..255, and XOR with the keystream byte
				// both enciphers and deciphers.
				byte a = src[i];
				dst[i] = (byte) (t ^ a);
			}

			return true;
		}
	}	
}
