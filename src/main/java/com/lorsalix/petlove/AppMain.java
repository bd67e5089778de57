/*
 * Acts as the process-wide Application object: the constructor publishes the instance through
 * getInstance and stamps the start time, and onCreate makes its SDK setup calls and binds
 * CommonService. Heavier setup lives in initialize, which callers trigger later. It creates the
 * storage folders, the HTTP dispatcher, the server list preload and the task manager, keeps
 * startup counters and the distribution channel in PrefsStore, resolves a device UUID, records
 * device details to Analytics and starts the upload thread. Three AtomicBoolean flags make
 * initialize, openPreferences and startCrashDumpUpload act only once. onTerminate releases objects
 * that initialize creates, so it expects initialize to have run.
 */
package com.lorsalix.petlove;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.lorsalix.petlove.Service.CommonService;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.CrashHandler;
import com.lorsalix.petlove.util.DeviceInfo;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.util.PrefsStore;
import com.lorsalix.petlove.html.AsyncTaskManager;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.post.ServerListLoader;
import com.lorsalix.petlove.view.ActivityStack;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppMain extends Application {

    /**
     * Set by the constructor rather than onCreate, so it is available as soon as the framework
     * instantiates this class, and null before that.
     */
    private static AppMain instance = null;
    public static AppMain getInstance() {
        return instance;
    }
    public AppMain() {
        instance = this;
        // Baseline for the App.Startup.Time record written near the end of initialize.
        startTime = System.currentTimeMillis();
    }
    /**
     * Each flag is flipped with getAndSet, so only the first caller, even across threads, runs the
     * guarded block; the flags are never reset.
     */
    private AtomicBoolean       initialized         = new AtomicBoolean(false);
    private AtomicBoolean       crashDumpStarted    = new AtomicBoolean(false);
    private AtomicBoolean       preferencesOpened   = new AtomicBoolean(false);
    private long                startTime;

    private CommonServiceConnection serviceConnection;
    private CommonService		    commonService;
    private ServerListLoader        dataManager;
    private CachedHttpDispatcher networkManager;
    private AsyncTaskManager taskManager;
    private UUID                deviceId;
    private PrefsStore preferences = new PrefsStore();
    private Analytics statistics = new Analytics(PetLoveUtils.APP_ROOT_DIR + "stat.db");
    /**
     * Created with this object but started only in initialize; a Thread can be started once, and
     * initialize's guard keeps it from being started a second time.
     */
    private StatUploadThread statUploadThread = new StatUploadThread();
    private CrashHandler crashHandler = new CrashHandler();
    private PostApi.PostList themeConfig = null;
    private ImageViewLoader imageLoader = null;

    public PostApi.PostList getThemeConfig() {
        return themeConfig;
    }

    public void setThemeConfig(PostApi.PostList themeConfig) {
        this.themeConfig = themeConfig;
    }

    public interface ThemeConfigListener{
        public void onThemeConfigChanged(PostApi.PostList config);
    }

    @Override
    public void onCreate() {

        com.umeng.a.c_2.e(true);
        com.umeng.a.c_2.a(this, com.umeng.a.c_2.a.E_UM_NORMAL);
        com.umeng.a.c_2.b(30000L);
        serviceConnection = new CommonServiceConnection();

        //start service
        Intent intent = new Intent(this , CommonService.class);
        // Binding is asynchronous: commonService stays null until
        // CommonServiceConnection.onServiceConnected runs, and goes back to null on disconnect.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        super.onCreate();
        //友盟分享
        UMShareAPI.get(this);
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
    }

    public void startCrashDumpUpload()
    {
        if(!crashDumpStarted.getAndSet(true)) {
            // Uploading runs on its own thread so the caller is not blocked; the flag means at
            // most one such thread is ever created.
            Thread crashDumpUploadThread = new NamedThread("CrashDumpUploadThread") {
                @Override
                public void run()
                {
                    CrashHandler.uploadPendingDumps();
                }
            };
            crashDumpUploadThread.start();
        }
    }

    public void openPreferences()
    {
        if(!preferencesOpened.getAndSet(true)) {
            preferences.open();
        }
    }

    public void initialize()
    {
        if(!initialized.getAndSet(true)) {

            // Each folder is created only when missing; a failed creation shows a toast, but
            // initialization carries on with the next step.
            if (!new File(PetLoveUtils.APP_ROOT_DIR).exists() && !PetLoveUtils.ensureDirectory(PetLoveUtils.APP_ROOT_DIR))
                AppUtils.showToast("Can not create folder, try again after RESTART phone.");
            if (!new File(PetLoveUtils.CACHE_DIR).exists() && !PetLoveUtils.ensureDirectory(PetLoveUtils.CACHE_DIR))
                AppUtils.showToast("Can not create cache folder, try again after RESTART phone.");
            if (!new File(PetLoveUtils.PICTURE_DIR).exists() && !PetLoveUtils.ensureDirectory(PetLoveUtils.PICTURE_DIR))
                AppUtils.showToast("Can not create picture folder, try again after RESTART phone.");

            networkManager = new CachedHttpDispatcher();

            CachedHttpDispatcher.CacheConfig config = new CachedHttpDispatcher.CacheConfig();
            config.timeoutMillis = 15000;
            config.maxEntrySize = 0;
            networkManager.initialize(config);

            dataManager = new ServerListLoader(this);
            dataManager.startPreload();

            taskManager = new AsyncTaskManager(getApplicationContext());
            taskManager.start(new AsyncTaskManager.TaskListener());

            // Counts initialize calls across launches: the first launch stores 1, and
            // StatUploadThread reads this value to decide when to upload.
            preferences.setInt("App.Startup.Times", preferences.getInt("App.Startup.Times", 0) + 1);
            try {
                // -1 means no channel is cached yet; the manifest meta-data DISTRIBUTE_CHANNEL is
                // then read, a -1 found there becomes 0, and the result is stored so later
                // launches skip the lookup.
                PetLoveUtils.distributeChannel = preferences.getInt("App.DistributeChannel", -1);
                if (PetLoveUtils.distributeChannel == -1) {
                    ApplicationInfo info = this.getPackageManager()
                            .getApplicationInfo(this.getApplicationInfo().packageName,
                                    PackageManager.GET_META_DATA);
                    PetLoveUtils.distributeChannel = info.metaData.getInt("DISTRIBUTE_CHANNEL");
                    if (PetLoveUtils.distributeChannel == -1)
                        PetLoveUtils.distributeChannel = 0;
                    preferences.setInt("App.DistributeChannel", PetLoveUtils.distributeChannel);
                }
            } catch (Exception e) {
            }

            statistics.open();
            statistics.setCallback(new Analytics.Callback());
            statistics.record("App.Startup");
            try {
                // The loaded UUID is rebuilt from its string form; if loading throws or yields
                // null, deviceId stays null and a new one is generated below.
                UUID uuid = PetLoveUtils.loadDeviceUuid();

                if (uuid != null)
                    deviceId = UUID.fromString(uuid.toString());
            } catch (Exception e) {
                Log.e("PetLove.Exception", "");
                deviceId = null;
            }

            // A freshly generated UUID is saved and logged under Device.New keys, while a loaded
            // one logs the same details under Device.Join keys. Each detail becomes part of the
            // key name, so a device reporting 8 cores records Device.New.CPU.Cores.8.
            if (deviceId == null) {
                deviceId = UUID.randomUUID();

                PetLoveUtils.saveDeviceUuid(deviceId);

                statistics.record("Device.New", deviceId.toString());
                statistics.record("Device.New.CPU.Name." + DeviceInfo.getCpuInfo()[0]);
                statistics.record("Device.New.CPU.Cores." + DeviceInfo.getCpuCoreCount());
                statistics.record("Device.New.CPU.CoreFreq." + DeviceInfo.getMaxCpuFreq());
                statistics.record("Device.New.MaxStorageSizeGB." + DeviceInfo.formatSize(DeviceInfo.getStorageStats()[0]));
                // Logs the first storage statistic minus the second, formatted by
                // DeviceInfo.formatSize.
                statistics.record("Device.New.CurrentStorageSizeGB." + DeviceInfo.formatSize(DeviceInfo.getStorageStats()[0] - DeviceInfo.getStorageStats()[1]));
                statistics.record("Device.New.Manufactor." + DeviceInfo.getManufacturer());
                statistics.record("Device.New.DeviceName." + DeviceInfo.getModel());
                statistics.record("Device.New.OSVersion." + DeviceInfo.getOsVersion());
                statistics.record("Device.New.Resolution." + DeviceInfo.getShortSide() + "x" + DeviceInfo.getLongSide());
                statistics.record("App.New.Version." + BuildConfig.VERSION_NAME);
            } else {
                statistics.record("Device.Join", deviceId.toString());
                statistics.record("Device.Join.CPU.Name." + DeviceInfo.getCpuInfo()[0]);
                statistics.record("Device.Join.CPU.Cores." + DeviceInfo.getCpuCoreCount());
                statistics.record("Device.Join.CPU.CoreFreq." + DeviceInfo.getMaxCpuFreq());
                statistics.record("Device.Join.MaxStorageSizeGB." + DeviceInfo.formatSize(DeviceInfo.getStorageStats()[0]));
                statistics.record("Device.Join.CurrentStorageSizeGB." + DeviceInfo.formatSize(DeviceInfo.getStorageStats()[0] - DeviceInfo.getStorageStats()[1]));
                statistics.record("Device.Join.Manufactor." + DeviceInfo.getManufacturer());
                statistics.record("Device.Join.DeviceName." + DeviceInfo.getModel());
                statistics.record("Device.Join.OSVersion." + DeviceInfo.getOsVersion());
                statistics.record("Device.Join.Resolution." + DeviceInfo.getShortSide() + "x" + DeviceInfo.getLongSide());
                statistics.record("App.Join.Version." + BuildConfig.VERSION_NAME);
            }
            statUploadThread.start();

            // Milliseconds from construction of this object to this point; for example,
            // constructed at 1000 and reaching here at 1850 records 850.
            statistics.record("App.Startup.Time", System.currentTimeMillis() - startTime);
            long start = System.currentTimeMillis();

            // Draft loading is timed separately and its cost logged.
            RichDataCache.loadDrafts();
            Log.e("PetLove","loaddata cost " +(System.currentTimeMillis()-start));

            installRejectionHandler();
            // A stored versionCode below 8, or none at all (-1), forces the theme index once;
            // storing the current VERSION_CODE afterwards stops the reset on later launches.
            if (PrefsStore.getInstance().getInt("versionCode",-1)<8){
                PrefsStore.getInstance().setInt("themeIndex", 1); // THEME_STYLES[1] = R.style.AppTheme_Light
                PrefsStore.getInstance().setInt("versionCode", BuildConfig.VERSION_CODE);
            }
        }

    }
    // Tasks rejected by AsyncTask's pool run on a fresh single-thread executor instead
    private void installRejectionHandler()
    {
        try {
            // The handler is installed only when AsyncTask's public pool is a ThreadPoolExecutor;
            // any exception lands in the empty catch, so the remaining steps are skipped without
            // notice.
            Field                   field       = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
            Object                  executor    = field.get(null);
            if (executor instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor  tpe = (ThreadPoolExecutor) executor;
                tpe.setRejectedExecutionHandler((new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e)
                    {
                        // Each rejected task gets a new single-thread executor; calling shutdown
                        // right after execute lets that thread finish the task and then end.
                        ExecutorService single = Executors.newSingleThreadExecutor();
                        single.execute(r);
                        single.shutdown();
                    }
                }));
            }
            // Runs even when the field did not hold a ThreadPoolExecutor, passing whatever object
            // it held.
            Method method = AsyncTask.class.getMethod("setDefaultExecutor", Executor.class);
            method.invoke(AsyncTask.class, executor);
        } catch (Exception e)
        {

        }
    }

    @Override
    public void onTerminate() {
        // The shutdown event is recorded before statistics is closed; the calls after these use
        // objects created in initialize.
        statistics.record("App.Shutdown");
        statistics.close();
        preferences.close();
        dataManager.stopPreload();
        networkManager.release();
        taskManager.stop();
        super.onTerminate();
    }

    public UUID getDeviceUuid() {
        return deviceId;
    }

    public PrefsStore getPreferences() {
        return preferences;
    }

    public Analytics getStatistics() {
        return statistics;
    }

    /**
     * Commits statistics about once per second until requestStop is called. On every launch except
     * the first it uploads pending records at the start. During the first three launches it also
     * uploads after iterations 3, 10, 30 and 60, that is, roughly 3, 10, 30 and 60 seconds in.
     */
    private class StatUploadThread extends NamedThread {
        private boolean stopRequested;
        public StatUploadThread()
        {
            super("StatThread");
            stopRequested = false;
        }
        public void requestStop()
        {
            stopRequested = true;
        }
        @Override
        public void run()
        {
            PrefsStore preferences = AppMain.getInstance().getPreferences();
            Analytics statistics = AppMain.getInstance().getStatistics();

            // 除了第一次启动以外，每次启动均上传未上传的记录
            if (preferences.getInt("App.Startup.Times", 1) != 1)
                statistics.upload();
            // counter counts completed one-second waits; when the launch counter is missing, its
            // default of 1 treats the run as the first launch.
            int counter = 0;
            outer:
            while (!stopRequested) {
                statistics.commit();
                if(preferences.getInt("App.Startup.Times", 1) <= 3) {
                    if (counter == 3
                            || counter == 10
                            || counter == 30
                            || counter == 60)
                        statistics.upload();
                }
                // Ten 100 ms sleeps make one iteration, so a stop request is noticed within about
                // 100 ms instead of a full second.
                for(int i = 0; i < 10; i++) {
                    try {
                        sleep(100);
                        if (stopRequested) break;
                    } catch (InterruptedException e) {
                        Log.d("PetLove", "StatUploadThreadInterrupt");
                        // An interrupt or other error skips counter++, so that iteration does not
                        // advance the upload schedule.
                        continue outer;
                    } catch (Exception e) {
                        Log.e("PetLove.Exception", "StatCommitException");
                        continue outer;
                    }
                }
                counter++;
            }
        }
    }

    public CachedHttpDispatcher getNetworkManager() {
        return networkManager;
    }

    public AsyncTaskManager getTaskManager(){
        return taskManager;
    }

    public ImageViewLoader getImageLoader() {
        // The loader and its session are built on first use and reused afterwards.
        if (imageLoader==null){
            imageLoader = new ImageViewLoader(new ActivityStack.MessageHandler());
            imageLoader.setSession(new ResourceCache.Session());
        }
        return imageLoader;
    }

    private class CommonServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Assumes the binder is CommonService's LocalBinder; any other binder type makes this
            // cast throw.
            CommonService.LocalBinder binder = (CommonService.LocalBinder) iBinder;
            commonService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            commonService = null;
        }
    }
}
