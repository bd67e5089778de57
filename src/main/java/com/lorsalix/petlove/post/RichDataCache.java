/*
 * Keeps post and reply drafts in one in-memory list and mirrors each draft to its own file, named
 * by its serial id, under the current user's RichData/Entity folder. Images named by a draft live
 * in RichData/Image and are deleted with it. Drafts are written as JSON with most values as
 * strings and read back by loadDrafts, which picks the subclass from the stored type. Serial ids
 * come from the clock and a shared lastSerial value, so a new id is always larger than the last
 * one handed out or loaded. List changes lock on the list itself, and id generation locks on the
 * class.
 */
package com.lorsalix.petlove.post;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.FileUtils;
import com.lorsalix.petlove.PetLoveUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class RichDataCache
{
    public static class DraftTypes
    {
        public static final int TYPE_POST   = 1;
        public static final int TYPE_REPLY  = 2;
    }

    public static class DraftStatus
    {
        public static final int STATUS_A    = 1;
        public static final int STATUS_B    = 2;
    }

    /**
     * Base draft data shared by posts and replies; toJson and the JSON constructor must list the
     * same keys, so a field added to one needs adding to the other.
     */
    public static class Draft
    {
        private long    serialId;           // 草稿序号
        private int     verId       = 1;    // 数据版本号
        public  int     type;               // 类型
        public  int     mode;
        public  int     nameLengthMax;
        public  int     textLengthMax;
        public  int     imageCountMax;
        public  int     imageDescLengthMax;

        /**
         * pending and persistable are never written by toJson, so a loaded draft gets their
         * default values.
         */
        public transient boolean pending = false;           // 是否正在待处理
        public transient boolean persistable = true;        // 是不是要保存

        public  boolean             hasTags                 = false;
        public  String              name                    = "";
        public  ArrayList<String>   contents                = new ArrayList<>();
        public  ArrayList<String>   imageNames              = new ArrayList<>();
        public  String              extraInfo               = "";
        public  long                recTime;

        public Draft()
        {
            nameLengthMax = 20;
            textLengthMax = 1000;
            imageCountMax = 9;
            imageDescLengthMax = 20;

            // 生成序号
            synchronized (RichDataCache.class)
            {
                // Ids follow the clock but never repeat: with lastSerial at 1000 and the clock at
                // 1000 the id is 1001, a second draft in that millisecond gets 1002, and a clock
                // of 1005 gives 1005.
                long now = System.currentTimeMillis();
                if( now<=lastSerial )
                    serialId = ++lastSerial;
                else
                    serialId = lastSerial = now;
            }
        }

        /**
         * Reads the keys toJson writes; the string-form numbers and booleans are converted by
         * fastjson's getters, and a missing key makes an unboxing call such as getLong throw.
         */
        public Draft(String json)
        {
            JSONObject  jo = JSONObject.parseObject(json);

            serialId                = jo.getLong("serialId");
            verId                   = jo.getInteger("verId");
            type                    = jo.getInteger("type");
            mode                    = jo.getInteger("mode");
            hasTags                 = jo.getBoolean("hasTags");
            nameLengthMax           = jo.getInteger("nameLengthMax");
            textLengthMax           = jo.getInteger("textLengthMax");
            imageCountMax           = jo.getInteger("imageCountMax");
            imageDescLengthMax      = jo.getInteger("imageDescLengthMax");
            name                    = jo.getString("name");
            extraInfo               = jo.getString("extraInfo");
            recTime                 = jo.getLong("recTime");

            JSONArray       arr = jo.getJSONArray("contents");
            for(int i=0; i<arr.size(); i++)
                contents.add(arr.getString(i));

            arr = jo.getJSONArray("imageNames");
            for(int i=0; i<arr.size(); i++)
                imageNames.add(arr.getString(i));

        }

        /**
         * Ordered JSON with numbers and booleans written as strings, and a null name or extra info
         * stored as an empty string.
         */
        public JSONObject toJson()
        {
            JSONObject  jo = new JSONObject(true);

            jo.put("serialId",              String.valueOf(serialId));
            jo.put("verId",                 String.valueOf(verId));
            jo.put("type",                  String.valueOf(type));
            jo.put("mode",                  String.valueOf(mode));
            jo.put("hasTags",               String.valueOf(hasTags));
            jo.put("nameLengthMax",         String.valueOf(nameLengthMax));
            jo.put("textLengthMax",         String.valueOf(textLengthMax));
            jo.put("imageCountMax",         String.valueOf(imageCountMax));
            jo.put("imageDescLengthMax",    String.valueOf(imageDescLengthMax));
            jo.put("name",                  name==null?"":name);
            jo.put("extraInfo",             extraInfo==null?"":extraInfo);
            jo.put("recTime",               String.valueOf(recTime));

            JSONArray arr = new JSONArray();
            for(int i=0; i<contents.size(); i++)
                arr.add(contents.get(i));

            jo.put("contents", arr);

            arr = new JSONArray();
            for(int i=0; i<imageNames.size(); i++)
            {
                arr.add(imageNames.get(i));
            }
            jo.put("imageNames", arr);

            return jo;
        }

        // 没有名字(帖子)、图片和文字内容时为空
        public boolean isEmpty()
        {
            // The title only counts for post drafts; a reply draft with a name but no images and
            // only empty texts is still empty.
            if( this instanceof PostDraft && !TextUtils.isEmpty(name))
                return false;

            if( imageNames.size()>0 ) return false;

            for(String c:contents)
            {
                if(!TextUtils.isEmpty(c)) return false;
            }

            return true;
        }
    }

    public static class PostDraft extends Draft
    {
        private int                 subVerId    = 1;
        public  int                 subBoardId;
        public  int                 subType;
        public  int                 subFormat;
        public  ArrayList<Integer>  subTagIds   = new ArrayList<>();
        public  ArrayList<String>   subTagNames = new ArrayList<>();

        /**
         * Sets type so loadDrafts later rebuilds this draft as a PostDraft.
         */
        public PostDraft()
        {
            super();
            type = DraftTypes.TYPE_POST;
        }

        /**
         * Tag ids and names are parallel arrays; names are read at each index of the ids array, so
         * both must have the same length.
         */
        public PostDraft(String json)
        {
            super(json);

            JSONObject jo = JSONObject.parseObject(json);

            subVerId    = jo.getInteger("subVerId");
            subBoardId  = jo.getInteger("subBoardId");
            subType     = jo.getInteger("subType");
            subFormat   = jo.getInteger("subFormat");

            JSONArray arr1 = jo.getJSONArray("subTagIds");
            JSONArray arr2 = jo.getJSONArray("subTagNames");

            for(int i=0; i<arr1.size(); i++)
            {
                subTagIds.add(arr1.getInteger(i));
                subTagNames.add(arr2.getString(i));
            }
        }

        @Override
        public JSONObject toJson()
        {
            JSONObject jo = super.toJson();

            jo.put("subVerId",      String.valueOf(subVerId));
            jo.put("subBoardId",    String.valueOf(subBoardId));
            jo.put("subType",       String.valueOf(subType));
            jo.put("subFormat",     String.valueOf(subFormat));

            JSONArray   arr1    = new JSONArray();
            JSONArray   arr2    = new JSONArray();

            // Writes tag ids and names side by side, using the id list's length for both.
            for(int i=0; i<subTagIds.size(); i++)
            {
                arr1.add(String.valueOf(subTagIds.get(i)));
                arr2.add(subTagNames.get(i));
            }

            jo.put("subTagIds", arr1);
            jo.put("subTagNames", arr2);

            return jo;
        }
    }

    public static class ReplyDraft extends Draft
    {
        private int subVerId    = 1;
        public  int subPostId;
        public  int subReplyId;
        /**
         * Defaults to -1 when no reply type is set.
         */
        public  int subReplyType    = -1;

        public ReplyDraft()
        {
            super();
            type = DraftTypes.TYPE_REPLY;
        }

        public ReplyDraft(String json)
        {
            super(json);

            JSONObject jo = JSONObject.parseObject(json);

            subVerId     = jo.getInteger("subVerId");
            subPostId    = jo.getInteger("subPostId");
            subReplyId   = jo.getInteger("subReplyId");
            subReplyType = jo.getInteger("subReplyType");
        }

        @Override
        public JSONObject toJson()
        {
            JSONObject jo = super.toJson();

            jo.put("subVerId",      String.valueOf(subVerId));
            jo.put("subPostId",     String.valueOf(subPostId));
            jo.put("subReplyId",    String.valueOf(subReplyId));
            jo.put("subReplyType",  String.valueOf(subReplyType));

            return jo;
        }

    }

    /**
     * Root of one user's draft data; clearDrafts wipes it, including the Entity and Image folders.
     */
    private static String richDataDir()
    {
        return PetLoveUtils.APP_ROOT_DIR + AppUtils.getUsername() + "/RichData/";
    }

    // Entity数据存储在 RichData/Entity/ 文件夹
    private static String entityDir()
    {
        // Created on demand, so every read and write can rely on the folder existing.
        String path = PetLoveUtils.APP_ROOT_DIR + AppUtils.getUsername() + "/RichData/Entity/";
        if( !FileUtils.fileExists(path) )
            FileUtils.makeDirectories(path);

        return path;
    }

    // 图片数据存储在 RichData/Image/ 文件夹
    private static String imageDir()
    {
        String path = PetLoveUtils.APP_ROOT_DIR + AppUtils.getUsername() + "/RichData/Image/";
        if( !FileUtils.fileExists(path) )
            FileUtils.makeDirectories(path);

        return path;
    }

    /**
     * Shared list of loaded and added drafts; callers lock on it before changing it.
     */
    private static volatile ArrayList<Draft> drafts     = new ArrayList<>();
    /**
     * Last serial id handed out or loaded; the Draft constructor compares the clock against it.
     */
    private static volatile Long lastSerial             = System.currentTimeMillis();

    /**
     * Returns true when there are no files to read. Otherwise the list is rebuilt from disk and
     * true is returned only if the loop ends with a successful read; on failure the previous list
     * is restored.
     */
    public static boolean loadDrafts()
    {
        // 可能进行耗时操作，例如读取文件

        boolean succeeded = true;
        synchronized (drafts)
        {
            File    entityDir = new File(entityDir());
            String  files[] = entityDir.list();
            // A missing or empty folder leaves the in-memory list unchanged.
            if( files==null || files.length==0 ) return succeeded;

            RandomAccessFile    raf = null;

            TreeSet<Long>   serials = new TreeSet<>();
            ArrayList<Draft> backup = new ArrayList<>(drafts);
            drafts.clear();

            // 至少读到一个草稿才算成功，出错时停止读取
            boolean loaded = false;
            for(String fn:files)
            {
                try
                {
                    raf = new RandomAccessFile(entityDir()+fn, "r");

                    // Empty files are skipped without changing loaded, so a folder holding only
                    // empty files ends with loaded false and the old list restored.
                    if( raf.length()==0 )
                        continue;

                    // readUTF expects the 2-byte length prefix that saveDraft's writeUTF wrote.
                    String json = raf.readUTF();

                    JSONObject jo = JSONObject.parseObject(json);

                    Draft draft;

                    switch (jo.getInteger("type"))
                    {
                    case DraftTypes.TYPE_POST:
                        draft = new PostDraft(json);
                        break;
                    case DraftTypes.TYPE_REPLY:
                        draft = new ReplyDraft(json);
                        break;
                    default:
                        draft = new Draft(json);
                        break;
                    }

                    drafts.add(draft);
                    serials.add(draft.serialId);

                    raf.close();
                    loaded = true;
                }
                catch (Exception e)
                {
                    // One unreadable file stops the whole load and triggers the restore below.
                    loaded = false;
                    break;
                }
                finally
                {
                    if( raf!=null )
                    {
                        try {
                            raf.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            succeeded = loaded;

            if( !succeeded )
            {
                drafts.clear();
                drafts.addAll(backup);
            }
            else
            synchronized (RichDataCache.class)
            {
                // Raises or lowers the counter to the largest loaded id, so drafts made afterwards
                // get ids above every loaded one; serials is non-empty here because loaded can
                // only be true after an add.
                lastSerial = serials.last();
            }
        }

        return succeeded;
    }

    /**
     * The draft stays in the list even when the file write fails; only the return value shows the
     * failure.
     */
    public static boolean addDraft(Draft draft)
    {
        if( !draft.persistable ) return false;

        synchronized (drafts)
        {
            drafts.add(draft);
            return saveDraft(draft);
        }
    }


    /*
    * 把草稿保存到存储器：
    * 每个草稿对应一个存储文件，文件名就是Draft的serialId
    * */
    public static boolean saveDraft(Draft draft)
    {
        if( !draft.persistable ) return false;

        // Records the save time, which is then stored in the file.
        draft.recTime = System.currentTimeMillis();

        RandomAccessFile    raf = null;
        boolean             result = false;
        try
        {
            raf = new RandomAccessFile(entityDir() + draft.serialId, "rw");
            // Truncates the old file first so a shorter JSON leaves no leftover bytes.
            raf.setLength(0);
            // writeUTF limits the encoded text to 65535 bytes; a larger draft throws, which is
            // caught below and returns false.
            raf.writeUTF(draft.toJson().toString());
            raf.close();
            result = true;
        }
        catch (Exception e)
        {
            if( raf!=null ) {
                try {raf.close();} catch (IOException ex) { }
            }
        }

        return result;
    }

    /**
     * Files are deleted only when the draft was in the list; Draft does not override equals, so
     * the match is by object identity.
     */
    public static boolean removeDraft(Draft draft)
    {
        synchronized (drafts)
        {
            boolean remove = drafts.remove(draft);

            if(remove) {
                FileUtils.deleteFile(entityDir() + draft.serialId);
                for (String i : draft.imageNames) {
                    FileUtils.deleteFile(RichDataCache.imageDir() + i);
                }
            }
            return remove;
        }
    }

    public static boolean clearDrafts()
    {
        synchronized (drafts)
        {

            boolean result = true;
            // Walks backwards because removeDraft shrinks the list; the nested lock on the same
            // list is reentrant.
            for(int i=drafts.size()-1; i>=0; i--)
            {
                if(!removeDraft(drafts.get(i)))
                {
                    result = false;
                    break;
                }
            }

            // The whole folder is cleared only when every draft was removed, which also deletes
            // files not tied to any draft in the list.
            if(result)
            {
                FileUtils.clearDirectory(richDataDir());
            }

            return result;
        }
    }

    /**
     * Returns the first post draft for the board, or null if none matches.
     */
    public static PostDraft getPostDraft(int boardId)
    {
        synchronized (drafts)
        {
            for (Draft i : drafts)
            {
                if (!(i instanceof PostDraft))
                    continue;

                PostDraft pd = (PostDraft) i;
                if (pd.subBoardId == boardId)
                    return pd;
            }

            return null;
        }
    }

    /**
     * Returns the first reply draft matching both ids, or null.
     */
    public static ReplyDraft getReplyDraft(int postId, int replyId)
    {
        synchronized (drafts)
        {
            for (Draft i : drafts)
            {
                if (!(i instanceof ReplyDraft))
                    continue;

                ReplyDraft rd = (ReplyDraft) i;
                if (rd.subPostId == postId && rd.subReplyId == replyId)
                    return rd;
            }

            return null;
        }
    }

    public static List<Draft> getDrafts()
    {
        // A read-only view of the live list, not a copy: it shows later changes, and iterating it
        // does not hold the list's lock.
        return Collections.unmodifiableList(drafts);
    }
}
