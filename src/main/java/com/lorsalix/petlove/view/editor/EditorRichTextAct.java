/*
 * Edits a rich-text draft made of a title and an ordered list of text and image blocks, then
 * previews it as HTML, saves it back to RichDataCache, or publishes it as a post or a reply
 * through PostApi. onCreate takes the draft from AppUtils under POST_DATA_KEY and posts
 * restoreContent, which parses the stored lines into the RichTextEditor; saveContent writes the
 * editor's blocks back into the same draft in that line format. Camera and gallery results are
 * scaled into files under the per-user imageDir, and the draft stores only file names, so imageDir
 * must be set before any restore, save or preview. The hasTextParts and hasImageParts flags, kept
 * current by restoreContent and the editor listeners, decide whether the publish menu item shows
 * the foreground or the light colour.
 */
package com.lorsalix.petlove.view.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.FileUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.html.EventBus;
import com.lorsalix.petlove.html.HtmlUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.widget.richtext.RichTextEditor;

import java.io.File;
import java.util.ArrayList;

public class EditorRichTextAct extends ThemedActivity
{
    /**
     * Both keys are this class's full name plus a suffix, which keeps them apart from keys built
     * by other classes; onCreate reads the draft with POST_DATA_KEY.
     */
    static final public String POST_DATA_KEY = EditorRichTextAct.class.getName() + ".POSTDATA";
    static final public String PUBLISH_DATA_KEY = EditorRichTextAct.class.getName() + ".PUBLISH_DATA";

    /**
     * The draft being edited. Where subtype fields are needed, type 1 is cast to PostDraft and
     * type 2 to ReplyDraft; mode 1 picks the "new" headings and any other mode the "edit"
     * headings.
     */
    protected RichDataCache.Draft postData;

    private RichTextEditor contentEditor;
    private EditText titleEdit;
    /**
     * Per-user folder, ending in a slash, that holds every image this screen adds; draft lines
     * keep only file names, and restoreContent, the preview baseUrl and saveContent all resolve
     * them against this folder.
     */
    private String imageDir;
    private MenuItem publishItem;
    /**
     * Set just before a camera capture starts or a gallery copy is written, and read back by
     * onActivityResult, which inserts the image from this path.
     */
    private String photoPath; // 拍摄照片的路径

    /**
     * True while the editor holds any text or any image; together with the title these flags
     * choose the publish item's colour.
     */
    private boolean hasTextParts = false;
    private boolean hasImageParts = false;
    /**
     * Set in onCreateOptionsMenu to the publish or the next-step string, depending on hasTags, and
     * reused by the listeners whenever they recolour the item.
     */
    private int publishTitleRes;

    /**
     * Used with lastClickTime by onOptionsItemSelected, where a menu click less than 1000 ms after
     * the last accepted one is swallowed.
     */
    long clickIntervalMs = 1000;//一秒内不能连续点击
    long lastClickTime = 0;

    public EditorRichTextAct()
    {
        super(EditorRichTextAct.class.getName());
    }

    @Override
    public void onBackPressed()
    {
        // Only persistable drafts are written back. If saving succeeds, a toast confirms it; if it
        // fails and the draft holds nothing, its entry is removed from the cache, so leaving an
        // emptied draft drops it instead of keeping an empty copy.
        if (postData.persistable) {
            if (saveContent()) {
                AppUtils.showToast(R.string.editor_msg_richDraftSaved);
            } else {
                if (postData.isEmpty()) {
                    RichDataCache.removeDraft(postData);
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // 本地文件保存根目录
        imageDir = PetLoveUtils.APP_ROOT_DIR + AppUtils.getUsername() + "/RichData/Image/";
        // The image folder is created before super.onCreate, so it exists before any picture can
        // be saved into it.
        if (!FileUtils.fileExists(imageDir)) {
            FileUtils.makeDirectories(imageDir);
        }

        super.onCreate(savedInstanceState);

        // The draft is taken from AppUtils' extra store. Without it the screen cannot work, so it
        // shows a toast, finishes and returns before any view or listener is set up.
        postData = (RichDataCache.Draft)AppUtils.removeExtra(POST_DATA_KEY);
        if (postData == null) {
            AppUtils.showToast(R.string.editor_msg_richNeedPreData);
            finish();
            return;
        }

        setContentView(R.layout.editor_rich_text_act);

        // 界面布局 顶部Bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar text is cleared because the heading goes into the separate title TextView
        // chosen below.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // 返回按钮
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.EditorRichTextAct.Back");
                EditorRichTextAct.this.onBackPressed();
            }
        });

        final TextView title = findViewById(R.id.title);
        // For a post draft (type 1), subFormat selects adopt, found-pet, dynamic or plain post
        // wording; for a reply draft (type 2), subReplyType 2 selects answer wording and any other
        // value selects reply wording. In each pair mode 1 gives the "new" string and other modes
        // the "edit" string; for example, an ADOPT post with mode 2 shows editor_title_editAdopt.
        if (postData.type == 1) {
            int format = ((RichDataCache.PostDraft)postData).subFormat;
            if(format == PetLoveUtils.ContentType.ADOPT.typeCode){
                title.setText(postData.mode == 1?R.string.editor_title_newAdopt:R.string.editor_title_editAdopt);
            }else if(format == PetLoveUtils.ContentType.FOUNDPET.typeCode){
                title.setText(postData.mode == 1?R.string.editor_title_newFoundPet:R.string.editor_title_editFoundPet);

            }else if(format == PetLoveUtils.ContentType.DYNAMIC.typeCode){

                title.setText(postData.mode == 1?R.string.editor_title_newDynamic:R.string.editor_title_editDynamic);
            }else{
                title.setText(postData.mode == 1?R.string.editor_title_newPost:R.string.editor_title_editPost);
            }
        } else if (postData.type == 2) {
            title.setText(((RichDataCache.ReplyDraft) postData).subReplyType == 2 ? (postData.mode == 1 ? R.string.editor_title_newAnswer : R.string.editor_title_editAnswer) : (postData.mode == 1 ? R.string.editor_title_newReply : R.string.editor_title_editReply));
            // Replies have no title field, so nameView is hidden; the title watcher and the
            // required-title check apply only to type 1.
            findViewById(R.id.nameView).setVisibility(View.GONE);
        }

        titleEdit = findViewById(R.id.et1);
        contentEditor = findViewById(R.id.et2);
        // The draft's limits go to the editor, which reports overruns through the OnDataListener
        // callbacks set in bindListeners.
        contentEditor.setTextLength(postData.textLengthMax);
        contentEditor.setImageCount(postData.imageCountMax);
        contentEditor.setImageDescLength(postData.imageDescLengthMax);

        // 添加各种监听器
        bindListeners();

        // Restoring is posted to the content view, so it runs later on the UI thread, after
        // onCreate has finished and the listeners from bindListeners are attached.
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                restoreContent();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_2, menu);
        // menu_2 supplies two items: menuItem1 becomes the preview action and menuItem2 the
        // publish action, both handled in onOptionsItemSelected.
        MenuItem storeItem = menu.findItem(R.id.menuItem1);
        storeItem.setTitle(R.string.editor_title_richPreview);

        publishItem = menu.findItem(R.id.menuItem2);

        publishTitleRes = R.string.cmn_menu_publish;
        // Drafts with tags go through EditorRichTagsAct first, so the item reads as a next step
        // instead of publish.
        if (postData.hasTags) {
            publishTitleRes = R.string.cmn_menu_nextStep;
        }

        // 根据标题和内容是否为空切换字体颜色
        if (titleEdit.getText().length() != 0 && (hasTextParts || hasImageParts)) {
            publishItem.setTitle(ViewUtils.formatColoredText(context, publishTitleRes, R.attr.cr_foreground));
        } else {
            publishItem.setTitle(ViewUtils.formatColoredText(context, publishTitleRes, R.attr.cr_text_light));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //点击过快 设置为不恢复默认行为
        if (System.currentTimeMillis() - lastClickTime < clickIntervalMs) {
            return true;
        }
        lastClickTime = System.currentTimeMillis();

        String postTitle = null;
        // Post drafts need a non-blank title before preview or publish; for replies postTitle
        // stays null and is passed to the preview as null.
        if(postData.type == 1){
            postTitle = titleEdit.getText().toString();
            if (postTitle == null || postTitle.trim().isEmpty()) {
                AppUtils.showToast(R.string.editor_msg_richNeedName);
                return super.onOptionsItemSelected(item);
            }
        }

        // An editor with no content blocks both preview and publish with a toast, whichever item
        // was tapped.
        if (contentEditor.isContentEmpty()) {
            AppUtils.showToast(R.string.editor_msg_richNeedContent);
        } else {
            switch (item.getItemId()) {
            case R.id.menuItem1:
                // The preview HTML is built from the editor's current blocks, not from the saved
                // draft; posts pass their subFormat and replies pass -2 to buildPage. Images are
                // referenced by file name only, so imageDir is passed as baseUrl for the preview
                // to resolve them.
                String html = HtmlUtils.buildPage(buildContentBlocks(), postData.type == 1 ? ((RichDataCache.PostDraft) postData).subFormat : -2);
                Intent previewIntent = new Intent(context, EditorRichHtmlAct.class);
                previewIntent.putExtra("title", postTitle);
                previewIntent.putExtra("html", html);
                previewIntent.putExtra("baseUrl", imageDir);
                startActivity(previewIntent);
                break;

            case R.id.menuItem2:
                if (postData.hasTags) {
                    // With tags, this activity itself is handed over through AppUtils.putExtra
                    // under EditorRichTagsAct.EXTRA_POSTDATA, and the tags screen opens instead of
                    // publishing from here.
                    AppUtils.putExtra(EditorRichTagsAct.EXTRA_POSTDATA, this);
                    startActivity(new Intent(context, EditorRichTagsAct.class));
                } else {
                    // Without tags, publishing starts at once; the callback sets RESULT_OK and
                    // finishes only on success.
                    publishContent(new PublishCallback() {
                        @Override
                        public void onPublishResult(boolean success) {
                            if (success) {
                                EditorRichTextAct.this.setResult(RESULT_OK);
                                EditorRichTextAct.this.finish();
                            }
                        }
                    });
                }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // 回显草稿中已有的内容
    private void restoreContent()
    {
        // Restoring the title places the cursor at the end of the stored name.
        if (postData.name != null) {
            titleEdit.setText(postData.name);
            titleEdit.setSelection(postData.name.length());
        }

        // Each stored line is either an image line made by saveContent or plain text. For
        // "<img>123.jpg</img><div>cat</div>", the file name is the text between "<img>" and the
        // last "</img>", giving imageDir + "123.jpg", and the caption is the text after the last
        // "<div>" up to the last "</div>", giving "cat"; a line without both div tags gets an
        // empty caption.
        for (final String line : postData.contents) {
            if (line.startsWith("<img>")) {
                String filename = line.substring(0+"<img>".length(), line.lastIndexOf("</img>"));
                filename = imageDir + filename;

                String desc = null;
                if (line.contains("<div>") && line.contains("</div>")) {
                    desc = line.substring(line.lastIndexOf("<div>") + 5, line.lastIndexOf("</div>"));
                } else {
                    desc = "";
                }

                contentEditor.appendImage(filename, desc);
                hasImageParts = true;
            } else {
                // Any line not starting with "<img>" is appended as text, because saveContent
                // stores text blocks verbatim.
                contentEditor.appendText(line);
                hasTextParts = true;
            }
        }
    }


    private boolean saveContent()
    {
        // 序列化编辑记录并保存
        if (postData.type == 1) {
            // Only posts carry a title; for replies, name keeps whatever value it already had.
            postData.name = titleEdit.getEditableText().toString();
        }
        // Both lists are rebuilt from scratch on every save, so blocks removed in the editor
        // disappear from the draft and the order of contents follows the editor.
        postData.contents.clear();
        postData.imageNames.clear();
        for (RichTextEditor.EditData data : contentEditor.buildEditData()) {
            if (data.text != null) {
                postData.contents.add(data.text);
            } else if (data.imagePath != null) {
                // Only the file name is kept, and restoreContent and the preview rebuild the full
                // path from imageDir. An image at imageDir + "1700.jpg" with caption "cat" becomes
                // "<img>1700.jpg</img><div>cat</div>", and "1700.jpg" is also added to imageNames.
                String filename = new File(data.imagePath).getName();
                String s = "<img>" + filename + "</img>";
                if (data.imageDesc != null) {
                    s += "<div>" + data.imageDesc + "</div>";
                }
                postData.contents.add(s);
                postData.imageNames.add(filename);
            }
        }

        // An empty draft is not stored here and the method returns false. onBackPressed
        // then removes such a draft from the cache.
        if (postData.isEmpty()) {
            return false;
        }

        // A pending draft is stored through saveDraft; other drafts go through addDraft after the
        // title-and-contents check below. The result of either call is what this method returns,
        // and onBackPressed relies on it.
        if (postData.pending) {
            return RichDataCache.saveDraft(postData);
        }

        boolean entirelyEmpty = postData.name == null || postData.name.equals("");
        if (entirelyEmpty && postData.contents.size() <= 0) {
            return false;
        }

        return RichDataCache.addDraft(postData);
    }

    private void bindListeners()
    {
        // Focusing the title hides the tools row, and a click on the editor layout shows it again,
        // so the tools appear only while the body is being edited.
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus) {
                    ((LinearLayout)findViewById(R.id.toolsView)).setVisibility(View.GONE);
                }
            }
        });

        contentEditor.setOnLayoutClickListener(new RichTextEditor.OnLayoutClickListener() {
            @Override
            public void onLayoutClick()
            {
                ((LinearLayout)findViewById(R.id.toolsView)).setVisibility(View.VISIBLE);
            }
        });

        // This watcher is attached only for posts. It turns the publish item light for an empty
        // title and foreground when the title is non-empty and the body has text or images;
        // otherwise the colour stays as it was.
        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = titleEdit.getText().toString();
                if (publishItem != null) {
                    if (text.length() == 0) {
                        publishItem.setTitle(ViewUtils.formatColoredText(context, publishTitleRes, R.attr.cr_text_light));
                    } else if (hasTextParts || hasImageParts) {
                        publishItem.setTitle(ViewUtils.formatColoredText(context, publishTitleRes, R.attr.cr_foreground));
                    }
                }

                // Overlong titles are cut back. With nameLengthMax 30 and a paste that makes 32
                // characters, the first 30 are kept, the cursor moves to the end and a toast names
                // the limit; setText calls this watcher again, but the text is then within the
                // limit, so no second cut follows.
                if (text.length() > postData.nameLengthMax) {
                    text = text.substring(0, postData.nameLengthMax);
                    titleEdit.setText(text);
                    Editable editable = titleEdit.getText();
                    Selection.setSelection(editable, editable.length());
                    AppUtils.showToast(String.format(getString(R.string.editor_msg_richNameLengthIsInvalid), postData.nameLengthMax));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        if (postData.type == 1) {
            titleEdit.addTextChangedListener(textWatcher);
        }



        // 内容编辑区各种条件变化监听
        contentEditor.setOnDataListener(new RichTextEditor.OnDataListener() {
            /**
             * 文本内容长度超过最大值
             */
            @Override
            public void onContentLengthExceeded()
            {
                AppUtils.showToast(String.format(getString(R.string.editor_msg_richContentLengthIsInvalid), postData.textLengthMax));
            }

            /**
             * 改变文本框内容
             */
            @Override
            public void onTextLengthChanged(int length)
            {
                // The item turns light when there is neither text nor images. It turns foreground
                // when content exists and either a title is present or the draft is not a post;
                // otherwise its colour is left unchanged.
                hasTextParts = (length == 0 ? false : true);
                if (publishItem != null) {
                    if (!hasTextParts && !hasImageParts) {
                        publishItem.setTitle(ViewUtils.formatColoredText(context, publishTitleRes, R.attr.cr_text_light));
                    } else if (titleEdit.getText().length() > 0 || postData.type != 1) {
                        publishItem.setTitle(ViewUtils.formatColoredText(context, publishTitleRes, R.attr.cr_foreground));
                    }
                }
            }

            /**
             * 编辑区图片数量大于预计最大值<BR>
             */
            @Override
            public void onImageCountExceeded()
            {
                AppUtils.showToast(String.format(getString(R.string.editor_msg_richImageCountIsInvalid), postData.imageCountMax));
            }

            /**
             * 编辑区图片数量变化
             */
            @Override
            public void onImageCountChanged(int count)
            {
                // The image count follows the same colour rule as onTextLengthChanged, through its
                // own flag.
                hasImageParts = (count == 0 ? false : true);

                if (publishItem != null) {
                    if (!hasTextParts && !hasImageParts) {
                        publishItem.setTitle(ViewUtils.formatColoredText(context, publishTitleRes, R.attr.cr_text_light));
                    } else if (titleEdit.getText().length() > 0 || postData.type != 1) {
                        publishItem.setTitle(ViewUtils.formatColoredText(context, publishTitleRes, R.attr.cr_foreground));
                    }
                }
            }

            /**
             * 图片描述字数超过预计最大值<BR>
             */
            @Override
            public void onImageDescLengthExceeded()
            {
                AppUtils.showToast(String.format(getString(R.string.editor_msg_richImageDescLengthIsInvalid), postData.imageDescLengthMax));
            }

            /**
             * 删除图片文件
             * @param filename 图片文件路径
             */
            @Override
            public void onImageDeleted(String filename)
            {
                // The editor reports the path of a removed image, and the file is deleted from
                // disk; every image this screen inserts is a file it wrote into imageDir.
                FileUtils.deleteFile(filename);
            }
        });

        // 根据输入法是否弹出 显示或隐藏关闭输入法按钮
        findViewById(R.id.rootView).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The keyboard is detected as the visible frame's bottom minus the decor view
                // height. With a 1920 px decor view and a keyboard that leaves the visible frame
                // ending at 1200, the result is -720, so the close-keyboard icon shows; when the
                // frame reaches the decor bottom, the difference is 0 and the icon is made
                // invisible.
                Rect rect = new Rect();
                // 获取可见区域的位置信息
                EditorRichTextAct.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int rootInvisibleHeight = rect.bottom;

                final int screenHeight = EditorRichTextAct.this.getWindow().getDecorView().getHeight();
                // 两者差值即为输入法高度
                int softKeyboardHeight = rootInvisibleHeight - screenHeight;

                // 在虚拟键盘弹出是显示
                final ImageView ivKeyboard = findViewById(R.id.iv1);
                if (softKeyboardHeight != 0){
                    ivKeyboard.setVisibility(View.VISIBLE);
                }else{
                    ivKeyboard.setVisibility(View.INVISIBLE);
                }
            }
        });

        //隐藏虚拟键盘
        ((ImageView)findViewById(R.id.iv1)).setOnClickListener(new AppUtils.ThrottledViewClickListener()
        {

            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().logEvent("UI.Click.EditorRichTextAct.CloseInput");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the input method reports an active view.
                if(imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

        });

        //拍照
        ((ImageView)findViewById(R.id.iv2)).setOnClickListener(new AppUtils.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v){
                Analytics.getInstance().logEvent("UI.Click.EditorRichTextAct.TakePhoto");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isActive()){
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // The current time in milliseconds names the file, so each capture gets a new file
                // in imageDir. The path is kept in the field because onActivityResult reads it
                // back after the camera returns.
                photoPath = imageDir + System.currentTimeMillis() + ".jpg";
                Uri imageUri = AppUtils.getUriForFile(new File(photoPath), EditorRichTextAct.this);
                // The action and the "output" extra are the literal values of
                // MediaStore.ACTION_IMAGE_CAPTURE and MediaStore.EXTRA_OUTPUT, so the camera
                // writes its photo to imageUri; request code 1 marks a camera result.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra("output", imageUri);
                startActivityForResult(intent, 1);
            }
        });

        //选择照片
        ((ImageView)findViewById(R.id.iv3)).setOnClickListener(new AppUtils.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v){
                Analytics.getInstance().logEvent("UI.Click.EditorRichTextAct.ChoosePhoto");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isActive()){
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // This opens a gallery pick over external images with request code 0;
                // onActivityResult turns the returned URI into a file path and saves a scaled copy
                // into imageDir.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        });
    }

    private ArrayList<HtmlUtils.Node> buildContentBlocks()
    {
        // The page is one DivTag whose children follow the editor blocks in order: each text block
        // becomes a TextNode and each image a CaptionedImage.
        ArrayList<HtmlUtils.Node> blocks = new ArrayList<HtmlUtils.Node>();
        HtmlUtils.DivTag div = new HtmlUtils.DivTag();
        blocks.add(div);
        div.children = new ArrayList<HtmlUtils.Node>();

        for (RichTextEditor.EditData data : contentEditor.buildEditData()) {
            if (data.text != null) {
                // The & must be escaped first. Otherwise the & in the later &lt;, &gt; and &nbsp;
                // would be escaped again, giving &amp;lt; and so on.
                data.text = data.text.replaceAll("&", "&amp;");
                data.text = data.text.replaceAll("<", "&lt;");
                data.text = data.text.replaceAll(">", "&gt;");
                // Spaces become &nbsp; so that runs of spaces keep their width in the built page.
                data.text = data.text.replaceAll(" ", "&nbsp;");

                // 用h8表示文本段落, 非空行用p标签包裹
                StringBuilder sb = new StringBuilder();
                sb.append("<h8>");

                // For example, the escaped text "a&nbsp;b\n\nc" yields "<h8><p>a&nbsp;b</p><br
                // /><p>c</p></h8>". A line opens <p> on its first character and closes it before
                // the next newline or at the end. A newline that starts the text or follows
                // another newline adds "<br />" for the blank line, while a newline that ends a
                // non-empty line adds nothing.
                char[] chars = data.text.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // 当前行为空白行处理
                    if (chars[i] == '\n') {
                        if (i == 0 || chars[i-1] == '\n') {
                            sb.append("<br />");
                        }
                    } else {
                        if (i == 0 || chars[i-1] == '\n') {
                            sb.append("<p>");
                        }
                        sb.append(chars[i]);
                        if (i + 1 >= chars.length || chars[i+1] == '\n') {
                            sb.append("</p>");
                        }
                    }
                }
                sb.append("</h8>");
                HtmlUtils.TextNode node = new HtmlUtils.TextNode();
                node.text = sb.toString();
                div.children.add(node);
            } else if (data.imagePath != null) {
                // As in the draft lines, the image node keeps only the file name, which is
                // resolved later against the baseUrl; a null caption becomes empty, and every
                // image is styled as a full-width block.
                String src = new File(data.imagePath).getName();
                String desc = data.imageDesc == null ? "" : data.imageDesc;

                HtmlUtils.CaptionedImage image = new HtmlUtils.CaptionedImage();
                image.caption = desc;
                image.style = "display:block;width:100%;";
                image.src = src;
                div.children.add(image);
            }
        }

        return blocks;
    }

    private ArrayList<String> collectImagePaths()
    {
        // Collects the full paths of the editor's images in block order; they serve as the upload
        // list sent next to the summarized HTML.
        ArrayList<String> paths = new ArrayList<String>();
        for (RichTextEditor.EditData data : contentEditor.buildEditData()) {
            if (data.imagePath != null) {
                paths.add(data.imagePath);
            }
        }
        return paths;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for the two requests this screen starts are handled: 0 from the
        // gallery picker and 1 from the camera.
        if (resultCode == RESULT_OK && ((requestCode == 1) || (requestCode == 0))) {

            // 1 适配不同格式的uri 2 判断上一个activity（即相册或照相）是否保存成功
            if (requestCode == 0) {
                // For a gallery pick, the URI is first mapped to a MediaStore content URI where
                // possible. Its DATA column then gives the source file, which is scaled and saved
                // under a new time-stamped name in imageDir.
                Uri uri = resolveImageUri(data);
                String img_path;
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = managedQuery(uri, proj, null, null, null);
                int column_index_dir = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                img_path = cursor.getString(column_index_dir);
                photoPath = imageDir + System.currentTimeMillis() + ".jpg";
                int[] properties = AppUtils.getImageSize(img_path);
                // When the size cannot be read or the scaled file cannot be written, a toast is
                // shown and nothing is inserted.
                if((properties != null) && AppUtils.scaleAndSaveImage(img_path, photoPath, properties[0], properties[1])){

                }
                else{
                    //图片保存失败
                    AppUtils.showToast(R.string.picture_save_failed);
                    return;
                }
            } else {
                //照相所保存的图片
                int[] properties = AppUtils.getImageSize(photoPath);
                if((properties != null) && AppUtils.scaleAndSaveImage(photoPath, photoPath, properties[0], properties[1])){

                }else{
                    //图片保存失败
                    AppUtils.showToast(R.string.picture_save_failed);
                    return;
                }
            }

            // Both branches leave photoPath naming the saved file, and that path is what the
            // editor receives.
            contentEditor.insertImage(photoPath);
        }
    }

    private Uri resolveImageUri(Intent data)
    {
        // Only file: URIs whose type is null or an image type are rewritten; any other URI is
        // returned as received.
        Uri uri = data.getData();
        String str = data.getType();

        if (uri.getScheme().equals("file") && (str == null || str.contains("image/"))) {
            String path = uri.getEncodedPath();
            if (path != null) {
                path = Uri.decode(path);
                ContentResolver cr = getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(MediaStore.Images.ImageColumns.DATA)
                        .append("=")
                        .append("?")
                        .append(")");
                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.ImageColumns._ID },
                        buff.toString(), new String[] { path }, null);
                int index = 0;
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                }
                cur.close();
                if (index == 0) {
                } else {
                    Uri uri_temp = Uri.parse("content://media/external/images/media/" + index);
                    if (uri_temp != null) {
                        uri = uri_temp;
                    }
                }
            }
        }

        return uri;
    }

    /**
     * publishContent calls this with the outcome on its upload thread, not on the UI thread.
     */
    protected interface PublishCallback {
        public void onPublishResult(boolean success);
    }

    /**
     * The activity is finished before the upload thread starts. The thread saves the draft first,
     * so the draft stays in RichDataCache unless the upload succeeds and removes it. It then
     * builds the same blocks as the preview, summarizes them with -2 and sends them with the image
     * paths.
     */
    protected boolean publishContent(final PublishCallback callback) {

        finish();

        new NamedThread("senddata"){
            @Override
            public void run(){
                super.run();
                saveContent();
                try {
                    AppUtils.showToast(R.string.editor_msg_richsending);
                    String postName = titleEdit.getText().toString();
                    ArrayList<HtmlUtils.Node> nodes = buildContentBlocks();
                    ArrayList<String> imagePaths = collectImagePaths();
                    HtmlUtils.ParseResult parsed = HtmlUtils.summarize(nodes, -2);

                    // 发表或回答
                    try {
                        if (postData.type == 1) {
                            PostApi.Response response = null;
                            try {
                                int boardId = ((RichDataCache.PostDraft)postData).subBoardId;
                                int type = ((RichDataCache.PostDraft)postData).subType;
                                int format = ((RichDataCache.PostDraft)postData).subFormat;
                                ArrayList<Integer> idsList = ((RichDataCache.PostDraft)postData).subTagIds;

                                // Tag IDs are copied into an int array; an empty list sends null
                                // instead of a zero-length array.
                                int [] secondTagIds = null;
                                if(idsList.size() > 0){
                                    secondTagIds = new int[idsList.size()];
                                    for (int i = 0; i < idsList.size(); i++) {
                                        secondTagIds[i] = idsList.get(i);
                                    }
                                }
                                // The empty string is passed as the third argument; any exception
                                // from the upload leaves response null, which is treated as a
                                // failure.
                                response = PostApi.uploadPictures(boardId, postName, "", parsed, imagePaths, type, format, secondTagIds);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Code 4056 shows have_illegal_dropbox; any other failure, including a
                            // null response, shows the generic post failure message.
                            if (response == null || !PostApi.isSuccessCode(response.code)) {
                                if (response != null && response.code == 4056) {
                                    AppUtils.showToast(R.string.have_illegal_dropbox);
                                } else {
                                    AppUtils.showToast(R.string.editor_msg_richPostFailure);
                                }

                            } else {
                                AppUtils.showToast(R.string.editor_msg_richPostSuccess);
                            }
                            if (response != null && PostApi.isSuccessCode(response.code)) {
                                RichDataCache.removeDraft(postData);
                                callback.onPublishResult(true);
                                // This return keeps the final false callback from following a
                                // success callback.
                                return;
                            }
                        } else {
                            PostApi.Response response = null;

                            int postId = ((RichDataCache.ReplyDraft)postData).subPostId;
                            int replyId = ((RichDataCache.ReplyDraft)postData).subReplyId;
                            int type = ((RichDataCache.ReplyDraft)postData).subReplyType;

                            // The event ID is built from both IDs; for example, postId 12 and
                            // replyId 0 give "postid12replyid0". The same ID marks the start event
                            // sent before the upload and the flagged end event sent after it,
                            // whose flag is true only for a success code.
                            final String eventId = String.format("postid%dreplyid%d", postId, replyId);
                            try {
                                EventBus.getInstance().dispatch(EventBus.EventType.REPLY_PUBLISH, eventId);
                                response = PostApi.uploadPictureList(postId, replyId, type, parsed, imagePaths);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            EventBus.getInstance().dispatchFlagged(EventBus.EventType.REPLY_PUBLISH, response != null && PostApi.isSuccessCode(response.code), eventId);
                            // Answer or reply wording is chosen by bit 2 of subReplyType: 2 or 3
                            // gives answer messages and 0 or 1 gives reply messages. The 4056 and
                            // generic failure rules match the post branch.
                            if ((((RichDataCache.ReplyDraft)postData).subReplyType & 2) != 0) {
                                if (response == null || !PostApi.isSuccessCode(response.code)) {
                                    if (response != null && response.code == 4056) {
                                        AppUtils.showToast(R.string.have_illegal_dropbox);
                                    } else {
                                        AppUtils.showToast(R.string.editor_msg_richAnswerFailure);
                                    }

                                } else {
                                    AppUtils.showToast(R.string.editor_msg_richAnswerSuccess);

                                }
                            } else {
                                if (response == null || !PostApi.isSuccessCode(response.code)) {
                                    if (response != null && response.code == 4056) {
                                        AppUtils.showToast(R.string.have_illegal_dropbox);
                                    } else {
                                        AppUtils.showToast(R.string.editor_msg_richReplyFailure);
                                    }

                                } else {
                                    AppUtils.showToast(R.string.editor_msg_richReplySuccess);
                                }
                            }
                            // On success the draft is removed and the callback reports true; every
                            // other path, including exceptions caught below, falls through to the
                            // false callback.
                            if (response != null && PostApi.isSuccessCode(response.code)) {
                                RichDataCache.removeDraft(postData);
                                callback.onPublishResult(true);
                                return;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    callback.onPublishResult(false);
                    return;
                } finally {
                    // The loading dialog is dismissed through postCallback on every path, including
                    // exceptions.
                    postCallback(new PetLoveUtils.Callback() {
                        @Override
                        public void execute() {
                            AppUtils.dismissLoadingDialog();
                        }
                    });
                }
            }

        }.start();
        // The return value says nothing about the upload, which has only just started; the outcome
        // arrives through the callback.
        return false;
    }
}
