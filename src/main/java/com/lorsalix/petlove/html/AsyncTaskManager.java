/*
 * Keeps a persistent queue of HTTP POST tasks in an SQLite table and sends them one at a time on a
 * background thread, retrying each a limited number of times. A counting semaphore mirrors the
 * number of queued rows: start releases one permit per row already in the table, insertTask
 * releases one per new row, and the worker consumes one before each attempt. The worker waits for
 * an active Wi-Fi or mobile network, takes the oldest row, lowers its remaining-attempt count,
 * posts it through the app's shared HTTP dispatcher and blocks on a latch until the dispatcher's
 * batch callback fires. start must be called before enqueue, insertTask or clearTasks, because
 * those use the database that start opens.
 */
package com.lorsalix.petlove.html;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

public class AsyncTaskManager
{
    private Context                 context;
    private boolean                 running;
    /**
     * Starts at zero; each permit stands for one row the worker may still process.
     */
    private Semaphore               permits;
    /**
     * Replaced by a new thread on restart, since a Java thread can only be started once.
     */
    WorkerThread                    worker;
    /**
     * Null until the first successful start; the queue methods need it.
     */
    private TaskDbHelper            database;
    private TaskListener            listener;

    /**
     * Only the string form is stored in the type column, and fromString turns it back into a
     * constant.
     */
    public enum                     TaskType
    {
        INVALID,
        POST;
        /**
         * Only the exact string "post" gives POST; any other stored value gives INVALID.
         */
        public static TaskType fromString(String string)
        {
            return string.equals(TaskType.POST.toString())?POST:INVALID;
        }

        /**
         * INVALID has no case in the switch, so its string form is null.
         */
        public String toString()
        {
            String taskType = null;
            switch (this)
            {
            case POST:
                taskType = "post";
                break;
            }

            return taskType;
        }

    }

    public AsyncTaskManager(Context c)
    {
        worker = new WorkerThread("AsyncTaskManager");
        permits = new Semaphore(0);
        running = false;
        context = c;
    }

    /**
     * Returns true only if this call started the worker; it returns false when already running or
     * when the database file cannot be created.
     */
    public boolean start(TaskListener l)
    {
        boolean started = false;
        if(running==false)
        {
            listener = l;
            try
            {
                // Opens or creates asynctask.db at schema version 2, upgrading an older file
                // before the worker uses it.
                TaskDbHelper opened = new TaskDbHelper(context, "asynctask.db", 2);
                // On a restart the connection from the previous start is closed before the new one
                // replaces it.
                if(database!=null)
                    database.db.close();
                database = opened;
                int count;

                Cursor cursor = null;

                try
                {
                    cursor = database.db.rawQuery("select count() from asynctask", null);
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
                finally
                {
                    if(cursor!=null)
                        cursor.close();
                }

                // Releases one permit per row already stored, so tasks left from an earlier run
                // are processed; for example 4 leftover rows let the worker make 4 acquisitions
                // before blocking.
                permits.release(count);
                // After a stop the old thread is TERMINATED, so a fresh one is built before
                // starting.
                if(worker.getState()!=Thread.State.NEW)
                    worker = new WorkerThread("AsyncTaskManager");
                worker.start();
                running = true;
                started = running;
            }
            catch (IOException e)
            {
                // 数据库文件创建失败
            }
        }

        return started;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Sets the stop flag, then interrupts the worker so it leaves a sleep, a permit wait or a
     * latch wait, and blocks in join until the thread has ended.
     */
    public void stop()
    {
        if(isRunning())
        {
            worker.requestStop();
            worker.interrupt();
            try
            {
                worker.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            } // wait to terminate
            listener = null;
            running = false;
        }
    }

    /**
     * New tasks get 3 attempts; a zero-length name or any body is stored as given.
     */
    public long enqueue(String name, CachedHttpDispatcher.CacheRequest request, byte[] body, TaskType type)
    {
        TaskRecord record = new TaskRecord(name, request, body, type, 3);

        return insertTask(record);
    }

    /**
     * Returns the new row id, or -1 if the insert failed or threw; on success the id is also
     * written into the record and one permit is released so the worker wakes for it.
     */
    public long insertTask(TaskRecord record)
    {
        long result = -1;

        try
        {
            ContentValues values = new ContentValues();

            values.put("name", record.name);
            values.put("url", serializeRequest(record.request));
            values.put("body", record.body);
            values.put("type", record.type.toString());
            values.put("remaintime", record.remainTime);

            result = database.db.insert("asynctask", null, values);
            if(result!=-1)
            {
                record.taskId = result;
                permits.release(1);
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
        }

        return result;
    }

    /**
     * True if a row with that id was removed; a row already deleted gives false.
     */
    private boolean deleteTask(long taskId)
    {
        int count = database.db.delete("asynctask", "_id=?", new String[]{taskId + ""});
        return count>0;
    }

    /*
    * 更新剩余时间
    * */
    private boolean updateRemainTime(long taskId, int remainTime)
    {
        ContentValues values = new ContentValues();
        values.put("remaintime", remainTime);
        int count = database.db.update("asynctask", values, "_id=?", new String[]{taskId + ""});
        return (count==1);
    }

    /**
     * Removes every row but leaves the semaphore count as it is, so later acquisitions may find an
     * empty table, where peekTask returns null and the worker simply loops.
     */
    public void clearTasks()
    {
        database.db.delete("asynctask", null, null);
    }

    /**
     * Reads the oldest row by id without removing it, so a task stays stored until a result or
     * running out of attempts deletes it; returns null when the table is empty.
     */
    private TaskRecord peekTask()
    {
        Cursor cursor = null;
        TaskRecord res = null;
        try
        {
            cursor = database.db.rawQuery("select * from asynctask order by _id asc limit 1", null);
            if(cursor==null || cursor.getCount()<=0)
                return res;

            cursor.moveToFirst();
            int     taskId = cursor.getInt(cursor.getColumnIndex("_id"));
            String  name = cursor.getString(cursor.getColumnIndex("name"));
            String  url = cursor.getString(cursor.getColumnIndex("url"));
            byte[]  body = cursor.getBlob(cursor.getColumnIndex("body"));
            String  type = cursor.getString(cursor.getColumnIndex("type"));
            int     remain = cursor.getInt(cursor.getColumnIndex("remaintime"));

            CachedHttpDispatcher.CacheRequest request = deserializeRequest(url);

            res = new TaskRecord(name, request, body, TaskType.fromString(type), remain);
            res.taskId = taskId;
        }
        finally
        {

            if(cursor!=null)
                cursor.close();
        }

        return res;
    }

    /**
     * Polls every second until the active network is Wi-Fi or mobile; other network types or no
     * network keep it waiting, and an interrupt ends the wait with an exception.
     */
    private void waitForNetwork() throws InterruptedException
    {
        while(true)
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if(info!=null && (info.getType()==ConnectivityManager.TYPE_WIFI || info.getType()==ConnectivityManager.TYPE_MOBILE))
                return;
            Thread.sleep(1000);
        }
    }

    /**
     * Blocks until at least one task is counted, then pauses 10 ms before the worker reads the
     * table.
     */
    private void acquirePermit() throws InterruptedException
    {
        permits.acquire(1);
        Thread.sleep(10);
    }

    /**
     * Used after a failed send so the same row is counted again and retried.
     */
    private void releasePermit()
    {
        permits.release(1);
    }

    /**
     * Flattens the request into one ordered JSON object: the URL under the key "url" and each
     * parameter as its own key, so "url" is reserved and cannot also be used as a parameter name.
     */
    private String serializeRequest(CachedHttpDispatcher.CacheRequest request)
    {
        JSONObject json = new JSONObject(true);
        json.put("url", request.url);
        for(Map.Entry<String, String> entry:request.params.entrySet())
        {
            json.put(entry.getKey(), entry.getValue());
        }

        return json.toString();
    }

    /**
     * Reverses serializeRequest: the "url" key sets the request URL and every other key becomes a
     * parameter.
     */
    private CachedHttpDispatcher.CacheRequest deserializeRequest(String json)
    {
        CachedHttpDispatcher.CacheRequest request = new CachedHttpDispatcher.CacheRequest();
        JSONObject jo = JSONObject.parseObject(json);
        for(String key:jo.keySet())
        {
            String value = jo.getString(key);
            if(key.equals("url"))
            {
                request.url = value;
                continue;
            }

            request.putParam(key, value);
        }

        return request;
    }

    /**
     * All tasks go through the app-wide dispatcher held by the application object.
     */
    public CachedHttpDispatcher getHttpClient()
    {
        return AppMain.getInstance().getNetworkManager();
    }

    public static class TaskListener
    {
    }

    /**
     * Handles one task per loop pass and waits for the dispatcher callback before taking the next.
     */
    class WorkerThread extends NamedThread
    {
        private boolean stopped = false;

        public WorkerThread(String name)
        {
            super(name);
        }

        @Override
        public void run()
        {
            super.run();

            // Holds the handle of the last post; -2 means there is no request to cancel when the
            // loop ends.
            long taskHandler = -2;
            loop:
            while(true)
            {
                try
                {
                    if(stopped)
                    {
                        return;
                    }

                    // Network is checked before a permit is taken, so no attempt is used up while
                    // offline.
                    waitForNetwork();

                    acquirePermit();

                    TaskRecord task = peekTask();
                    if(task==null)
                        continue;

                    // 更新剩余时间，小于0就放弃
                    task.remainTime -= 1;
                    // With 3 attempts stored, the stored count goes 2, 1, 0 over three sends; on
                    // the fourth pass it would become -1 and the row is deleted unsent.
                    if(task.remainTime<0)
                    {
                        deleteTask(task.taskId);
                        continue;
                    }
                    else
                    {
                        // The lowered count is written before sending, so an attempt is counted
                        // even if the app stops mid-request.
                        updateRemainTime(task.taskId, task.remainTime);
                    }

                    // Counted down in onBatchFinished; awaiting it keeps only one request in
                    // flight.
                    final CountDownLatch latch = new CountDownLatch(1);
                    switch (task.type)
                    {
                    case INVALID:
                        break;
                    case POST:
                        CachedHttpDispatcher.DispatchListener  listener = new CachedHttpDispatcher.DispatchListener()
                        {
                            boolean failed = false;
                            @Override
                            public boolean onItemResult(CachedHttpDispatcher.CacheRequest[] requests, int index, HttpDispatcher.ErrorCode error, Map<String, String> headers, byte[] body, boolean fromCache)
                            {
                                // Once the dispatcher reports success, the row is deleted whatever
                                // code the body carries, and a parse error in the body is only
                                // printed.
                                if (PostApi.getStatusCode(error))
                                {
                                    try
                                    {
                                        String str = PostApi.decodeBody(headers, body);
                                        JSONObject jo = JSONObject.parseObject(str);
                                        PostApi.Response response = new PostApi.Response();
                                        response.code = jo.getInteger("code");
                                        response.message = jo.getString("msg");
                                        if (PostApi.isSuccessCode(response.code))
                                        {
                                            failed = false;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    deleteTask(task.taskId);
                                }
                                else
                                {
                                    // 失败时保留任务，稍后重试
                                    failed = true;
                                }
                                return false;
                            }

                            @Override
                            public void onBatchFinished(CachedHttpDispatcher.CacheRequest[] requests)
                            {
                                super.onBatchFinished(requests);

                                // On failure the permit consumed for this attempt is given back so
                                // the row is picked up again on a later pass.
                                if(failed)
                                    releasePermit();

                                latch.countDown();
                            }
                        };

                        CachedHttpDispatcher.CacheRequest request = task.request;
                        taskHandler = getHttpClient().post(request, listener, HttpDispatcher.Priority.NORMAL, task.body);
                        try
                        {
                            // Blocks the worker until the dispatcher finishes this request.
                            latch.await();
                        }
                        catch (InterruptedException e)
                        {
                            // 等待时被打断，退出并取消该请求
                            break loop;
                        }

                        break;
                    }
                }
                catch (InterruptedException e)
                {
                    // Interrupts outside the latch wait happen with no request outstanding, so
                    // nothing is cancelled.
                    taskHandler = -2;
                    break;
                }
            }

            // Reached when the latch wait was interrupted, so the post still in flight is
            // cancelled.
            if(taskHandler!= -2)
            {
                getHttpClient().cancel(taskHandler);
            }
        }

        /**
         * Only seen at the top of the next pass, so it is paired with interrupt in stop.
         */
        public void requestStop()
        {
            stopped = true;
        }
    }

    public static class TaskRecord
    {
        /**
         * -2 until the record is inserted or read back from a row.
         */
        private long                            taskId = -2;
        private String                          name;
        private CachedHttpDispatcher.CacheRequest        request;
        private byte[]                          body;
        private TaskType                        type;
        /**
         * Attempts still allowed; the worker lowers it by one before each send.
         */
        private int                             remainTime;

        public TaskRecord(String n, CachedHttpDispatcher.CacheRequest req, byte[] b, TaskType t, int remain)
        {
            name = n;
            request = req;
            body = b;
            type = t;
            remainTime = remain;
        }
    }

    /**
     * Opens the queue database in the app's files directory and upgrades its schema inside one
     * transaction.
     */
    private static class TaskDbHelper
    {
        private SQLiteDatabase db;

        public TaskDbHelper(Context app, String dbName, int version) throws IOException
        {
            boolean fresh = false;
            String path = app.getFilesDir().getAbsolutePath() + "/";
            String dbFilename = path + dbName;
            File dir = new File(path);
            if (!dir.exists())
            {
                dir.mkdirs();
            }

            File dbFile = new File(dbFilename);

            // fresh marks a file made by this call, so the table is created and a failed setup can
            // delete the file.
            if (!dbFile.exists())
            {
                try
                {
                    final boolean db_file_create = dbFile.createNewFile();
                    if (db_file_create)
                    {
                        fresh = true;
                    }
                    else
                    {
                        throw new IOException("Create db file error");
                    }

                }
                catch (IOException e)
                {
                    throw e;
                }
            }
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            try
            {
                db.beginTransaction();

                int old;
                if (fresh)
                {
                    // A new table has no remaintime column, and starting the upgrade at 1 adds it
                    // through the same step used for old files.
                    db.execSQL("create table if not exists asynctask (_id integer primary key autoincrement,name varchar,url varchar,body blob ,type varchar)");
                    old = 1;
                }
                else
                {
                    old = db.getVersion();
                }
                // Runs each step from the stored version up to the target; with version 2, step 1
                // adds remaintime and sets it to 3 for existing rows, while a file already at 2
                // skips the loop.
                for (int i = old; i < version; i++)
                {
                    if (i == 1)
                    {
                        db.execSQL("alter table asynctask add  remaintime integer;");
                        db.execSQL("update asynctask set remaintime=3;");
                    }
                }

                db.setTransactionSuccessful();
                // The version is set inside the transaction, so it is only kept together with the
                // schema changes.
                db.setVersion(version);

            }
            catch (Exception e)
            {
                // Removes a file created by this call, so the next start builds it from scratch
                // instead of reading a half-built schema.
                if (fresh)
                {
                    dbFile.delete();
                }
                throw e;
            }
            finally
            {
                db.endTransaction();
            }
        }
    }
}
