/*
 * Shows the signed-in user's profile as a list of rows and lets the user edit each field, change
 * the avatar, reset the password or log out. onCreate builds a fixed row list, then loadProfile
 * fetches the profile through PostApi; on completion the stored profile is reloaded into
 * userProfile, which every row renders from. Row clicks open dialogs whose callbacks call
 * modifyUserInfo and then patch userProfile, local storage and the list. Avatar changes run as a
 * chain of activity results: gallery pick or camera shot into tmpPicFile, rescale, crop into
 * cropTmpFile, then upload on a worker thread; a preset face skips the upload. Ids of pending
 * fetches are kept in pendingIds under lock so onDestroy can cancel them.
 */
package com.lorsalix.petlove.view.profile;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.view.setting.account.AccSignInAct;
import com.lorsalix.petlove.view.setting.account.AccSignUpAct;
import com.lorsalix.petlove.widget.RefreshListView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 我的设置界面
 */
public class ProfileMeAct extends ThemedActivity
{
    public final int pageType = 1;

    /**
     * Ids of profile fetches still in flight: loadProfile adds each id after issuing the request,
     * its onComplete removes it, and onDestroy cancels whatever remains.
     */
    private TreeSet<Long>           pendingIds = new TreeSet<>();
    /**
     * Passed with pendingIds to every AppUtils locked-set helper used here, so adds, removes and
     * the onDestroy read all go through the same lock.
     */
    private ReentrantLock           lock       = new ReentrantLock();

    private RefreshListView         listView;
    /**
     * Package-private because RefreshCallback reaches it through activity.adapter to redraw the
     * list.
     */
    ProfileItemAdapter              adapter;
    private ImageViewLoader         imageLoader;
    private String[]                photoOptions;

    /**
     * The profile every row renders from; reloaded from storage after each fetch and patched in
     * place after each successful edit. onCreate finishes the activity when no profile is stored,
     * so the rest of the code assumes it is non-null.
     */
    PostApi.Author2                 userProfile;

    /**
     * Fixed rows built once in onCreate; list order is screen order, and each row's labelRes
     * selects its text and click action in getView.
     */
    private ArrayList<ProfileItem>  items = new ArrayList<>();

    /**
     * Scratch image: both the camera output and a rescaled gallery pick land in this file before
     * cropping. Its Uri is made in onCreate, where a Context exists for AppUtils.getUriForFile.
     */
    private String                  tmpPicPath    = PetLoveUtils.CACHE_DIR + "tmppic";
    private File                    tmpPicFile    = new File(tmpPicPath);
    private Uri                     tmpPicUri     = null;
    /**
     * Crop output file. cropUri is a plain file Uri of it, so cropUri.getPath() in the upload
     * thread names this same file.
     */
    private File                    cropTmpFile   = new File(PetLoveUtils.CACHE_DIR + "piccuttmp");
    private Uri                     cropUri       = null;

    public ProfileMeAct()
    {
        // The class name is passed up to ThemedActivity; the image loader is the application-wide
        // instance from AppMain.
        super(ProfileMeAct.class.getName());
        imageLoader = AppMain.getInstance().getImageLoader();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_me_act);

        // Both Uris must exist before any photo flow: the camera writes through tmpPicUri and
        // startCrop writes to cropUri.
        cropUri     = Uri.fromFile(cropTmpFile);
        tmpPicUri   = AppUtils.getUriForFile(tmpPicFile, this);

        // 设置顶部按钮
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title stays empty so the separate title TextView set below is the only
        // heading shown.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().logEvent("UI.Click.ProfileMeAct.Back");
                ProfileMeAct.this.onBackPressed();
            }
        });

        // 初始化标题
        TextView title = findViewById(R.id.title);
        title.setText(R.string.personalinfo);

        // 这个页面必须是登陆的情况下才能进入
        userProfile = AppUtils.loadProfile();
        // Checked before rows, adapter or request are set up, so a missing login closes the page
        // with nothing started.
        if (userProfile == null)
        {
            AppUtils.showToast(R.string.tips_noy_login);
            finish();
            return;
        }

        // 初始化列表项
        items.add(new ProfileItem(ItemType.IMAGE, R.string.header, true));
        items.add(new ProfileItem(ItemType.NEXT, R.string.nickname, true));
        items.add(new ProfileItem(ItemType.TEXT, R.string.account, true));
        items.add(new ProfileItem(ItemType.NEXT, R.string.password, true));
        items.add(new ProfileItem(ItemType.NEXT, R.string.sex, true));
        items.add(new ProfileItem(ItemType.DIVIDER, -2, false));
        items.add(new ProfileItem(ItemType.NEXT, R.string.baby_nickname, true));
        items.add(new ProfileItem(ItemType.NEXT, R.string.baby_sex, true));
        items.add(new ProfileItem(ItemType.NEXT, R.string.baby_brithday, false));

        adapter     = new ProfileItemAdapter();
        listView    = findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);
        listView.setLoadMoreEnable(false);
        // Starts the first fetch directly, then disables pull-to-refresh; loadProfile's onComplete
        // re-enables it only after a failed fetch, so refreshing is offered only as a retry.
        refreshListener.onRefresh();
        listView.setRefreshEnable(false);

        Button submit = findViewById(R.id.submit);
        ViewUtils.applyButtonStyle(submit);

        submit.setOnClickListener(new AppUtils.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().logEvent("UI.Click.ProfileMeAct.LogOut");

                // The session is cleared before sign-in opens, and this page finishes because it
                // only works with a login.
                AppUtils.clearSession();
                // 登出之后，页面要跳转到登录页面。
                AppUtils.launchSignIn(ProfileMeAct.this, 0);
                ProfileMeAct.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels every fetch whose id is still in pendingIds; toLongArray is given the lock
        // together with the set.
        PostApi.cancelTasks(AppUtils.toLongArray(lock, pendingIds));
    }

    /**
     * Fetches the current user's profile by user id. On success the response is saved to storage;
     * onComplete then reloads the stored copy into userProfile and redraws the list, or closes the
     * page when nothing is stored. An exception while issuing the request is only logged, and the
     * list then stays as it was.
     */
    private void loadProfile()
    {
        try
        {
            // The callback is built before the request id exists, so it reads the id through this
            // holder once the id is set below.
            final AtomicLong requestId = new AtomicLong();

            PostApi.Callback callback = new PostApi.Callback() {

                // Carries the outcome from onResponse to onComplete, where it decides whether
                // pull-to-refresh comes back as a retry.
                boolean succeeded = false;

                @Override
                public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int responseIdx, HttpDispatcher.ErrorCode errorCode, PostApi.Response response, boolean responseChanged)
                {
                    // Success needs a non-null error code accepted by getStatusCode and a response
                    // whose code isSuccessCode accepts; any other outcome shows the network error
                    // tip and leaves the stored profile as it was.
                    if( errorCode != null && response != null && PostApi.getStatusCode(errorCode) && PostApi.isSuccessCode(response.code) ) {
                        succeeded = true;
                        userProfile = (PostApi.Author2)response.data;
                        // Saving here is what makes the reload in onComplete pick up the new data.
                        AppUtils.saveProfile(userProfile, false);
                    }
                    else
                        AppUtils.showToast(R.string.network_error);

                    return false;
                }

                @Override
                public void onComplete(CachedHttpDispatcher.CacheRequest[] requests)
                {
                    super.onComplete(requests);
                    // Removes the finished request so onDestroy no longer tries to cancel it.
                    AppUtils.removeFromLockedSet(requestId.get(), lock, pendingIds);
                    // Refresh is enabled again only after a failure, giving the user a way to
                    // retry.
                    listView.setRefreshEnable(!succeeded);

                    postCallback(new PetLoveUtils.Callback() {
                        @Override
                        public void execute() {

                            // Reading back from storage instead of using the response covers both
                            // outcomes: after a failed fetch the previously stored profile is
                            // shown again, and with no stored profile the page closes.
                            userProfile = AppUtils.loadProfile();
                            if (userProfile == null) {
                                AppUtils.showToast(R.string.tips_noy_login);
                                ProfileMeAct.this.finish();
                            } else {
                                adapter.notifyDataSetChanged();
                                listView.finishRefresh();
                            }
                        }
                    });
                }
            };

            // The request id is known only once this call returns; it goes into pendingIds so
            // onDestroy can cancel the request.
            long id = PostApi.getUserDetailInfoById(AppUtils.getUserId(),callback);
            requestId.set(id);
            AppUtils.addToLockedSet(id, lock, pendingIds);
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
        }
    }

    /**
     * Pull-to-refresh reruns loadProfile. Load-more is turned off in onCreate, so onLoadMore has
     * nothing to do.
     */
    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            loadProfile();
        }

        @Override
        public void onLoadMore()
        {
        }
    };

    /**
     * Dispatches results by request code: 111 (gallery pick) and 112 (camera shot) lead to
     * startCrop, 113 is the crop result that gets uploaded, 114 is a finished password reset, and
     * 118 is a preset avatar. Results other than RESULT_OK are only passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( resultCode == RESULT_OK )
        {
            switch (requestCode)
            {
                case 111: // 获得图片
                {
                    if( data != null )
                    {
                        // The gallery returns a Uri; it is resolved to a file path so the image
                        // can be read and rescaled into tmpPicFile.
                        String realPath = AppUtils.getPathFromUri(data.getData(), this);
                        int[] wh = AppUtils.getImageSize(realPath);
                        // A null size from getImageSize and a failed scale both count as failure.
                        // The image is rescaled with the two dimensions just read, so tmpPicFile
                        // ends up with a fresh copy for cropping.
                        boolean isSaveOK = (wh != null && AppUtils.scaleAndSaveImage(realPath, tmpPicFile.getPath(), wh[0], wh[1]));
                        if (!isSaveOK)
                        {
                            AppUtils.showToast(R.string.picture_save_failed);
                            return;
                        }
                        // 512 becomes the crop's outputX and outputY, so the avatar returns as a
                        // 512 by 512 square; isCamera false makes startCrop resolve tmpPicUri back
                        // to a file path first.
                        startCrop(tmpPicUri, 512, false);
                    }
                }
                break;

                case 112: // 拍照或者拍照后截屏，存在临时文件上
                {
                    // The camera wrote straight into tmpPicFile through EXTRA_OUTPUT, so the
                    // result Intent is not read; the file is rescaled in place and then cropped.
                    int[] wh = AppUtils.getImageSize(tmpPicFile.getPath());
                    boolean isSaveOK = (wh != null && AppUtils.scaleAndSaveImage(tmpPicFile.getPath(), tmpPicFile.getPath(), wh[0], wh[1]));
                    if (!isSaveOK) {
                        AppUtils.showToast(R.string.picture_save_failed);
                        return;
                    }
                    startCrop(tmpPicUri, 512, true);
                    break;
                }

                case 113:
                {
                    if( data != null )
                    {
                        // With no crop file the crop app produced nothing, so only the failure tip
                        // shows and nothing is uploaded.
                        if( !cropTmpFile.exists() )
                        {
                            AppUtils.showToast(R.string.picture_save_failed);
                            break;
                        }

                        // The loading dialog opens before the thread starts. The finally block
                        // closes it through postCallback, so early returns and exceptions close it too.
                        AppUtils.showLoadingDialog(this, R.string.data_uploading, false, null);
                        new NamedThread("uploadHeader")
                        {
                            @Override
                            public void run()
                            {
                                super.run();

                                try
                                {
                                    // Reads the cropped file through cropUri; a null ImageInfo or
                                    // one whose ready flag is false ends the upload with the
                                    // save-failure tip.
                                    AppUtils.ImageInfo imageInfo = AppUtils.prepareImageUpload(cropUri.getPath());
                                    if( imageInfo == null || !imageInfo.ready )
                                    {
                                        AppUtils.showToast(R.string.picture_save_failed);
                                        return;
                                    }
                                    PostApi.PicInfo pic = PostApi.toPicInfo(imageInfo);
                                    // Only the icon slot of modifyUserInfo is filled. userProfile
                                    // and the stored icon change only when this call returns
                                    // without throwing, so a failure keeps the old avatar and
                                    // shows the upload-failure tip.
                                    PostApi.modifyUserInfo( userProfile.userId, null, pic, null, null, null, null, null);
                                    userProfile.icon = pic;
                                    AppUtils.setUserIcon(userProfile.icon);
                                    // The list is redrawn through postCallback rather than
                                    // directly from this worker thread, because Android list
                                    // adapters are notified on the main thread.
                                    postCallback(new PetLoveUtils.Callback() {
                                        @Override
                                        public void execute() {
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    AppUtils.showToast(R.string.picture_upload_failed);
                                }
                                finally
                                {
                                    postCallback(new PetLoveUtils.Callback() {
                                        @Override
                                        public void execute() {
                                            AppUtils.dismissLoadingDialog();
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                    break;
                }

                case 114:   // 修改密码
                {
                    // The reset screen returns the account and new password. These, with autologin
                    // on, are staged for AccSignInAct through AppUtils.putExtra rather than as
                    // extras on this Intent.
                    Intent intent = new Intent(this, AccSignInAct.class);
                    String account = data.getStringExtra("account");
                    String pwd = data.getStringExtra("pwd");
                    AppUtils.putExtra(AccSignInAct.EXTRA_PHONE, account);
                    AppUtils.putExtra(AccSignInAct.EXTRA_PWD, pwd);
                    AppUtils.putExtra(AccSignInAct.EXTRA_AUTOLOGIN, true);
                    startActivityForResult(intent, 101);
                    break;
                }

                case 118: // 预设图片
                {
                    try
                    {
                        // ProfileFacesAct returns a preset avatar as three image strings; they
                        // become a PicInfo directly, with no local file or upload step.
                        String thum = data.getStringExtra("thum");
                        String halfHD = data.getStringExtra("halfHD");
                        String hd = data.getStringExtra("hd");
                        PostApi.PicInfo pic = new PostApi.PicInfo();
                        pic.setThumb(thum);
                        pic.setHalfHd(halfHD);
                        pic.setHd(hd);

                        // An exception from this call shows the save-failure tip before
                        // userProfile.icon or the stored icon is touched.
                        PostApi.modifyUserInfo(userProfile.userId, null, pic, null, null, null, null, null);
                        userProfile.icon = pic;
                        AppUtils.setUserIcon(userProfile.icon);

                        postCallback(new PetLoveUtils.Callback()
                        {
                            @Override
                            public void execute()
                            {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        AppUtils.showToast(R.string.picture_save_failed);
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a crop app on the given image, asking for a square of size by size pixels written as
     * JPEG to cropUri; the result comes back as request 113.
     */
    private void startCrop(Uri uri, int size, boolean isCamera)
    {
        // Removing the previous crop means the exists() check in case 113 can only see output from
        // this crop.
        if( cropTmpFile.exists() )
            cropTmpFile.delete();

        Intent intent = new Intent("com.android.camera.action.CROP");
        // Grants the chosen crop app read access to the source Uri and write access for its
        // output. Both callers pass tmpPicUri; for a gallery image it is resolved to a path and
        // wrapped again with getUriForFile before use.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 设置数据源
        if(isCamera)
            intent.setDataAndType(uri, "image/*");
        else
            intent.setDataAndType(AppUtils.getUriForFile(new File(AppUtils.getPathFromUri(uri, this)),this),"image/*");
        // 可裁剪
        intent.putExtra("crop", "true");
        // x:y=1:1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        // return-data false asks for no bitmap in the result Intent, so the only output is the
        // EXTRA_OUTPUT file that case 113 checks.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection

        // Lets the user pick among installed crop apps; whichever is chosen, the result still
        // arrives as request 113.
        Intent i = Intent.createChooser(intent, "选择剪裁工具");
        startActivityForResult(i, 113);
    }

    /**
     * Shows the avatar source dialog. The option index picks the flow: 0 opens the gallery (111),
     * 1 the camera writing into tmpPicUri (112), 2 the preset faces screen (118); photoOptions
     * must stay in the same order as the switch below.
     */
    private void showPhotoChooser()
    {
        // The labels are built on first use and reused for every later dialog.
        if( photoOptions == null ) {
            photoOptions = new String[]{
                    getString(R.string.choose_photo_from_local),
                    getString(R.string.take_photo),
                    getString(R.string.default_photo)
            };
        }

        new AlertDialog.Builder(this).setTitle(R.string.set_header)
                .setItems(photoOptions, new AppUtils.ThrottledDialogClickListener()
                {
                    @Override
                    public void onThrottledClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case 0: // 从相册选取
                            {
                                Intent intent = new Intent(Intent.ACTION_PICK, null);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent, 111);
                                break;
                            }
                            case 1: //拍照
                            {
                                Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // 图片存在CACHE_DIR这里
                                File dir = new File(PetLoveUtils.CACHE_DIR);
                                // The camera writes into CACHE_DIR through tmpPicUri, so the
                                // directory has to exist before it opens.
                                if (!dir.exists())
                                    dir.mkdirs();

                                cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPicUri);
                                startActivityForResult(cameraintent, 112);
                                break;
                            }
                            case 2: //选择预模板
                            {
                                File dir = new File(PetLoveUtils.CACHE_DIR);
                                if (!dir.exists())
                                    dir.mkdirs();

                                Intent intent = new Intent(context,ProfileFacesAct.class);
                                startActivityForResult(intent, 118);
                                break;
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new AppUtils.ThrottledDialogClickListener() {
                    @Override
                    public void onThrottledClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Renders items against the shared userProfile. Each row kind has its own layout, and a row's
     * content and click action come from its labelRes, not its position.
     */
    class ProfileItemAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Always the nine rows added in onCreate, since items is not changed afterwards.
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // ProfileItem does not override hashCode, so this is the row object's identity hash.
            return items.get(position).hashCode();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Values come from ItemType: 1 to 5 for real rows.
            return items.get(position).type.getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ProfileItem item = items.get(position);
            // Maps the number back to the enum so the layout switch and the branches below can
            // test the row kind.
            ItemType itemType = ItemType.fromViewType(getItemViewType(position));

            // The list recycles views only among rows of the same view type, so a non-null
            // convertView already has the layout chosen below for this type.
            if (convertView == null)
            {
                LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                int resid = 0;
                switch (itemType)
                {
                    case DIVIDER:   resid = R.layout.cmn_item_divider;  break;
                    case LABEL:     resid = R.layout.cmn_item_label;    break;
                    case TEXT:      resid = R.layout.cmn_item_text;     break;
                    case NEXT:      resid = R.layout.cmn_item_next;     break;
                    case IMAGE:     resid = R.layout.cmn_item_image;    break;
                }
                // parent is passed with attachToRoot false so the row's layout params are read
                // from the list without adding it yet.
                convertView = layoutInflater.inflate(resid, parent, false);
            }

            // 顯示分割線
            View divider = convertView.findViewById(R.id.divider);
            // Layouts without a divider view skip this; showDivider is false for the last row of
            // each group.
            if( divider != null )
                divider.setVisibility(item.showDivider ? View.VISIBLE : View.GONE);

            if( itemType == ItemType.IMAGE ) // 照片
            {
                TextView itemName = convertView.findViewById(R.id.item_name);
                ImageView icon = convertView.findViewById(R.id.item_desc);

                itemName.setText(item.labelRes);

                // Only the header label gets an image and a click action; any other IMAGE row
                // would show just its label.
                switch (item.labelRes)
                {
                    case R.string.header:   // 显示头像
                        // With no icon, null is passed as the image URL, so vec_default_user is
                        // the only image given; both calls key on the user id and apply the circle
                        // mask.
                        if( userProfile.icon != null )
                            imageLoader.submit( userProfile.userId,
                                new View[] { icon },
                                userProfile.icon.getThumb(),
                                R.drawable.vec_default_user,
                                null,
                                R.drawable.shape_mask_circle);
                        else
                            imageLoader.submit( userProfile.userId,
                                new View[] { icon },
                                null,
                                R.drawable.vec_default_user,
                                null,
                                R.drawable.shape_mask_circle);

                        // Click listeners are set on every bind, so a recycled view never keeps
                        // the action of the row it showed before.
                        convertView.setOnClickListener(new AppUtils.ThrottledViewClickListener()
                        {
                            @Override
                            public void onThrottledClick(View v)
                            {
                                Analytics.getInstance().logEvent("UI.Click.ProfileMeAct.ChoosePhto");
                                // 跳出截图选择的对话框
                                showPhotoChooser();
                            }
                        });
                        break;
                    default:
                        break;// 未知选项
                }
            }
            else
            if( itemType == ItemType.TEXT )
            {
                TextView itemName = convertView.findViewById(R.id.item_name);
                TextView itemDesc = convertView.findViewById(R.id.item_desc);

                itemName.setText(item.labelRes);
                switch (item.labelRes)
                {
                    // The account text comes from AppUtils, not from userProfile, and this row has
                    // no click action.
                    case R.string.account:
                        itemDesc.setText( AppUtils.getAccount() );
                        break;

                    default:
                        break;
                }
            }
            else
            if( itemType == ItemType.NEXT )
            {
                TextView itemName = convertView.findViewById(R.id.item_name);
                TextView itemDesc = convertView.findViewById(R.id.item_desc);

                itemName.setText(item.labelRes);
                // Each label sets its own text; a label with no case leaves null, which a TextView
                // shows as empty.
                String itemDescStr = null;
                switch (item.labelRes)
                {
                    case R.string.baby_brithday:
                        // The stored baby birthday is a digit string; it is parsed as a long and
                        // passed to formatTimestamp with the pattern yyyyMMddHHmmss and the
                        // display pattern yyyy-MM-dd. Null shows as empty.
                        itemDescStr = userProfile.babyBirthday == null ? "" : AppUtils.formatTimestamp(Long.parseLong(userProfile.babyBirthday), "yyyyMMddHHmmss", "yyyy-MM-dd");
                        break;
                    case R.string.baby_nickname:
                        itemDescStr = userProfile.babyName == null ? "" : userProfile.babyName;
                        break;
                    case R.string.baby_sex:
                        // The princess label shows only for exactly "female"; null or any other
                        // value shows king.
                        itemDescStr = getString(R.string.king);
                        if ( userProfile.babySex != null && userProfile.babySex.equals("female") )
                            itemDescStr = getString(R.string.princess);
                        break;
                    case R.string.brithday:
                        itemDescStr = userProfile.birthday == null ? "" : AppUtils.formatTimestamp(Long.parseLong(userProfile.birthday), "yyyyMMddHHmmss", "yyyy-MM-dd");
                        break;

                    case R.string.nickname:
                        itemDescStr = userProfile.name == null ? "" : userProfile.name;
                        break;
                    case R.string.password:
                        itemDescStr = getString(R.string.modify);
                        break;
                    case R.string.sex:
                        // The secret label is the default; only exact "male" or "female" replace
                        // it.
                        itemDescStr = getString(R.string.secret);
                        if( userProfile.sex != null )
                        {
                            if( userProfile.sex.equals("male") )
                                itemDescStr = getString(R.string.male);
                            else if( userProfile.sex.equals("female") )
                                itemDescStr = getString(R.string.female);
                        }
                        break;
                    default:
                        break;
                }
                itemDesc.setText(itemDescStr);

                // Each NEXT row opens an editor chosen by labelRes. item is captured for this
                // bind, so a recycled view always acts for the row it now shows.
                convertView.setOnClickListener(new AppUtils.ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        switch (item.labelRes)
                        {
                            case R.string.nickname: // 昵称
                            {
                                Analytics.getInstance().logEvent("UI.Click.ProfileMeAct.ModifyName");

                                AppUtils.TextInputCallback callback = new AppUtils.TextInputCallback()
                                {
                                    @Override
                                    public void onInput(String name)
                                    {
                                        try
                                        {
                                            // Nothing happens unless the value changed, and
                                            // equalsNullSafe also treats two nulls as equal. Local
                                            // state and storage change only after the server call
                                            // returns, and a failure of that call shows a tip.
                                            if (!AppUtils.equalsNullSafe(name, userProfile.name))
                                            {
                                                // Only the name slot is filled; each editor below
                                                // fills a different single slot of modifyUserInfo
                                                // with its own value.
                                                PostApi.modifyUserInfo(userProfile.userId,name,null,null,null,null,null,null);

                                                userProfile.name = name;
                                                AppUtils.setUsername(name);

                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            AppUtils.showToast(R.string.network_error);
                                        }
                                    }
                                };
                                AppUtils.showEditTextDialog(ProfileMeAct.this, getString(R.string.edit_name), userProfile.name, 32, callback);
                                break;
                            }
                            case R.string.sex:  // 性别
                            {
                                Analytics.getInstance().logEvent("UI.Click.ProfileMeAct.ModifySex");

                                AppUtils.TextInputCallback callback = new AppUtils.TextInputCallback()
                                {
                                    @Override
                                    public void onInput(String string)
                                    {
                                        try
                                        {
                                            // The dialog hands back the chosen label text, which
                                            // is mapped to a stored value: the female or male
                                            // label gives that word, anything else "secret".
                                            String sex = "secret";
                                            if( string.equals(getString(R.string.female) ) )
                                                sex = "female";
                                            if( string.equals(getString(R.string.male)))
                                                sex = "male";

                                            if (!AppUtils.equalsNullSafe(sex, userProfile.sex))
                                            {
                                                PostApi.modifyUserInfo(userProfile.userId, null, null, sex, null, null, null, null);
                                                userProfile.sex = sex;
                                                AppUtils.setSex(sex);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            AppUtils.showToast(R.string.network_error);
                                        }
                                    }
                                };
                                // Preselects the stored value in the option order female, male,
                                // secret: "female" gives 0, "male" gives 1, empty or anything else
                                // 2. For "male" the first line yields 2 and the second replaces it
                                // with 1.
                                int selectedIndex = 2;
                                if( !TextUtils.isEmpty(userProfile.sex) )
                                {
                                    selectedIndex = userProfile.sex.equals("female") ? 0 : 2;
                                    selectedIndex = userProfile.sex.equals("male") ? 1 : selectedIndex;
                                }
                                AppUtils.showSingleChoiceDialog(ProfileMeAct.this, getString(R.string.choose_sex), selectedIndex,
                                        new String[] { getString(R.string.female), getString(R.string.male), getString(R.string.secret) }, callback);
                                break;
                            }
                            case R.string.brithday: // 生日
                            {
                                Analytics.getInstance().logEvent("UI.Click.ProfileMeAct.ModifyBirthday");

                                AppUtils.TextInputCallback callback = new AppUtils.TextInputCallback()
                                {
                                    @Override
                                    public void onInput(String name)
                                    {
                                        try
                                        {
                                            if (!AppUtils.equalsNullSafe(name, userProfile.birthday))
                                            {
                                                PostApi.modifyUserInfo(userProfile.userId,null,null,null,name,null,null,null);
                                                userProfile.birthday = name;
                                                AppUtils.setBirthday(name);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            AppUtils.showToast(R.string.network_error);
                                        }
                                    }
                                };

                                // The picker starts at the stored birthday parsed with
                                // yyyyMMddHHmmss; with none stored, or one that fails to parse, it
                                // starts at the current time.
                                long bri = System.currentTimeMillis();
                                if( userProfile.birthday != null )
                                {
                                    try{ bri = AppUtils.parseDate(userProfile.birthday,"yyyyMMddHHmmss"); }
                                    catch (ParseException e){}
                                }
                                AppUtils.showDatePickerDialog(ProfileMeAct.this,getString(R.string.choose_brithday),bri,callback);
                                break;
                            }
                            case R.string.password: // 密码
                            {
                                Analytics.getInstance().logEvent("UI.Click.ProfileMeAct.ModifyPwd");

                                // A login is checked again here; without one the sign-in page
                                // opens instead of the reset flow.
                                if( !AppUtils.isLoggedIn() )
                                {
                                    AppUtils.launchSignIn(ProfileMeAct.this,0);
                                    return ;
                                }

                                // AccSignUpAct runs in "RESET" mode with the account staged
                                // through AppUtils.putExtra; a successful result returns as 114,
                                // where sign-in opens with the returned account and password.
                                Intent it = new Intent(ProfileMeAct.this,AccSignUpAct.class);
                                AppUtils.putExtra(AccSignUpAct.EXTRA_PHONE, AppUtils.getLimpidAccount());
                                AppUtils.putExtra(AccSignUpAct.EXTRA_SRC_TYPE, "RESET");
                                startActivityForResult(it,114);
                                break;
                            }
                            case R.string.baby_nickname: // 宝宝昵称
                            {
                                Analytics.getInstance().logEvent("UI.Click.ProfileMeAct.ModifyBabyName");

                                AppUtils.TextInputCallback callback = new AppUtils.TextInputCallback()
                                {
                                    @Override
                                    public void onInput(String name)
                                    {
                                        try
                                        {
                                            if (!AppUtils.equalsNullSafe(name, userProfile.babyName))
                                            {
                                                PostApi.modifyUserInfo(userProfile.userId,null,null,null,null,name,null,null);
                                                userProfile.babyName = name;
                                                AppUtils.setBabyName(name);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            AppUtils.showToast(R.string.network_error);
                                        }
                                    }
                                };
                                AppUtils.showEditTextDialog(ProfileMeAct.this, getString(R.string.edit_babyname), userProfile.babyName, 32, callback);
                                break;
                            }
                            case R.string.baby_sex: // 宝宝性别
                            {
                                Analytics.getInstance().logEvent("UI.Click.ProfileMeAct.ModifyBabySex");

                                AppUtils.TextInputCallback callback = new AppUtils.TextInputCallback()
                                {
                                    @Override
                                    public void onInput(String name)
                                    {
                                        try
                                        {
                                            // Any label other than king maps to "female", so this
                                            // editor only ever stores "male" or "female".
                                            String str = name.equals(getString(R.string.king))?"male":"female";
                                            if (!AppUtils.equalsNullSafe(str, userProfile.babySex))
                                            {
                                                PostApi.modifyUserInfo(userProfile.userId, null, null, null, null, null, null, str);

                                                userProfile.babySex = str;
                                                AppUtils.setBabySex(str);
                                                
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            AppUtils.showToast(R.string.network_error);
                                        }
                                    }
                                };

                                // Options are king then princess, so "female" preselects 1 and
                                // anything else, including empty, 0.
                                int choice = !TextUtils.isEmpty(userProfile.babySex) && userProfile.babySex.equals("female") ? 1:0;
                                AppUtils.showSingleChoiceDialog(ProfileMeAct.this, getString(R.string.choose_sex), choice,
                                        new String[] { getString(R.string.king), getString(R.string.princess) }, callback);
                                break;
                            }
                            case R.string.baby_brithday: // 宝宝生日
                            {
                                Analytics.getInstance().logEvent("UI.Click.ProfileMeAct.ModifyBabyBirthday");

                                AppUtils.TextInputCallback callback = new AppUtils.TextInputCallback()
                                {
                                    @Override
                                    public void onInput(String str)
                                    {
                                        try
                                        {
                                            if (!AppUtils.equalsNullSafe(str, userProfile.babyBirthday))
                                            {
                                                // The baby birthday goes in the seventh slot; the
                                                // baby sex editor above uses the eighth.
                                                PostApi.modifyUserInfo(userProfile.userId,null,null,null,null,null,str,null);

                                                userProfile.babyBirthday = str;
                                                AppUtils.setBabyBirthday(str);

                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            AppUtils.showToast(R.string.network_error);
                                        }
                                    }
                                };

                                // Starts the picker at the stored baby birthday, parsed with the
                                // same pattern the row display uses; when none is stored or
                                // parsing fails it starts at the current time.
                                long bbri = System.currentTimeMillis();
                                if( userProfile.babyBirthday != null )
                                {
                                    try{ bbri = AppUtils.parseDate(userProfile.babyBirthday,"yyyyMMddHHmmss"); }
                                    catch (ParseException e){}
                                }
                                AppUtils.showDatePickerDialog(ProfileMeAct.this,getString(R.string.choose_brithday),bbri,callback);
                                break;
                            }
                        }

                    }
                });

            }

            return convertView;
        }

        @Override
        public int getViewTypeCount()
        {
            // COUNT is not a row kind; its value 6 is returned so row types 1 to 5 all stay inside
            // the adapter's 0 to count-1 range.
            return ItemType.COUNT.getViewType();
        }
    }

    /**
     * Row kinds and their adapter view-type numbers. fromViewType maps a number back to its kind,
     * and COUNT exists only to supply getViewTypeCount.
     */
    enum ItemType
    {
        DIVIDER(1),     // 分割线
        LABEL(2),       // 标签
        TEXT(3),        // 文本
        NEXT(4),        // 跳转箭头
        IMAGE(5),       // 图片
        COUNT(6);

        private int viewType = 1;
        ItemType(int type)
        {
            this.viewType = type;
        }

        public static ItemType fromViewType(int viewType)
        {
            switch (viewType)
            {
                case 1: return DIVIDER;
                case 2: return LABEL;
                case 3: return TEXT;
                case 4: return NEXT;
                case 5: return IMAGE;
                case 6: return COUNT;

                // Any number outside 1 to 6 falls back to DIVIDER.
                default: return DIVIDER;
            }
        }

        public int getViewType()
        {
            return viewType;
        }
    }

    /**
     * One list row: its kind, the string id used both as its label and as the key in getView's
     * switches, and whether its bottom divider shows.
     */
    static class ProfileItem
    {
        ItemType    type;
        int         subtitleRes;
        int         labelRes;
        boolean     showDivider;

        public ProfileItem(ItemType type, int labelRes, boolean showDivider)
        {
            this.labelRes = labelRes;
            this.type = type;
            this.showDivider = showDivider;
        }

        public ProfileItem(ItemType type, int labelRes, int subtitleRes, boolean showDivider)
        {
            this.subtitleRes = subtitleRes;
            this.labelRes = labelRes;
            this.type = type;
            this.showDivider = showDivider;
        }
    }

}
