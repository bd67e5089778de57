package com.lorsalix.petlove.widget.richtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical editor of text blocks (EditText) and image blocks (the picture, a delete button and a
 * caption EditText), in document order. There is always a text block after the last image, so the
 * user can write below it. A new image goes in at the caret: the text block holding it is split
 * there. Deleting an image joins the text blocks around it.
 *
 * Limits: the total length of all text blocks (setTextLength), the number of images
 * (setImageCount, 0 refuses every image) and the length of each caption (setImageDescLength); a
 * negative limit means none. Input over a limit is cut and the OnDataListener is told.
 */
public class RichTextEditor extends ScrollView {

    /** One block of the content: text (imagePath null) or an image (text null). */
    public static class EditData {
        public String text;
        /** Absolute path of the image file. */
        public String imagePath;
        /** The caption, or null when it is empty. */
        public String imageDesc;
    }

    public interface OnLayoutClickListener {
        /** The user tapped somewhere in the editor. */
        void onLayoutClick();
    }

    public interface OnDataListener {
        /** Text was cut because the total text length would pass the limit. */
        void onContentLengthExceeded();

        /** The total length of the text blocks is now length. */
        void onTextLengthChanged(int length);

        /** An image was refused because the editor holds the most images allowed. */
        void onImageCountExceeded();

        /** The editor now holds count images. */
        void onImageCountChanged(int count);

        /** A caption was cut because it would pass its limit. */
        void onImageDescLengthExceeded();

        /** The user deleted the image whose file is filename (absolute path). */
        void onImageDeleted(String filename);
    }

    private final LinearLayout allLayout;
    private final int touchSlop;

    private int textLengthMax = Integer.MAX_VALUE;
    private int imageCountMax = Integer.MAX_VALUE;
    private int imageDescLengthMax = Integer.MAX_VALUE;
    private int imageCount = 0;

    /** The text block or caption that had the focus last; new images go in there. */
    private EditText lastFocusEdit;
    private OnDataListener dataListener;
    private OnLayoutClickListener layoutClickListener;
    private float downX;
    private float downY;

    public RichTextEditor(Context context) {
        this(context, null);
    }

    public RichTextEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RichTextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFillViewport(true);

        allLayout = new LinearLayout(context);
        allLayout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(12);
        allLayout.setPadding(pad, pad / 2, pad, pad);
        // A tap below the blocks puts the caret at the end of the last text block.
        allLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View last = allLayout.getChildAt(allLayout.getChildCount() - 1);
                if (last instanceof EditText) {
                    EditText et = (EditText) last;
                    et.requestFocus();
                    et.setSelection(et.length());
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(et, 0);
                }
            }
        });
        addView(allLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText first = createTextBlock("");
        allLayout.addView(first);
        lastFocusEdit = first;
    }

    //--------------------------------------------------------------------------
    // Limits and listeners

    public void setTextLength(int maxLength) {
        textLengthMax = maxLength < 0 ? Integer.MAX_VALUE : maxLength;
    }

    public void setImageCount(int maxCount) {
        imageCountMax = maxCount < 0 ? Integer.MAX_VALUE : maxCount;
    }

    public void setImageDescLength(int maxLength) {
        imageDescLengthMax = maxLength < 0 ? Integer.MAX_VALUE : maxLength;
    }

    public void setOnDataListener(OnDataListener listener) {
        dataListener = listener;
    }

    public void setOnLayoutClickListener(OnLayoutClickListener listener) {
        layoutClickListener = listener;
    }

    //--------------------------------------------------------------------------
    // Content

    /** Adds text at the end (fills the trailing text block when it is empty). */
    public void appendText(String text) {
        if (text == null)
            text = "";
        View last = allLayout.getChildAt(allLayout.getChildCount() - 1);
        if (last instanceof EditText && ((EditText) last).length() == 0)
            ((EditText) last).setText(text);
        else
            allLayout.addView(createTextBlock(text));
        notifyTextLength();
    }

    /** Adds an image with its caption at the end. */
    public void appendImage(String absolutePath, String desc) {
        if (!checkImageCount())
            return;
        int index = allLayout.getChildCount();
        View last = allLayout.getChildAt(index - 1);
        // The empty text block kept after the last image stays last.
        if (last instanceof EditText && ((EditText) last).length() == 0)
            index--;
        ImageBlock block = new ImageBlock(absolutePath);
        allLayout.addView(block, index);
        if (desc != null)
            block.caption.setText(desc);
        imageAdded();
    }

    /**
     * Inserts an image at the caret of the block that had the focus last: a text block is split
     * there and the image goes between the halves; after a caption the image follows that image.
     * Without such a block the image goes at the end.
     */
    public void insertImage(String absolutePath) {
        if (!checkImageCount())
            return;
        EditText anchor = lastFocusEdit;
        int index;
        if (anchor != null && anchor.getParent() == allLayout) {
            String text = anchor.getText().toString();
            int pos = anchor.getSelectionStart();
            if (pos < 0 || pos > text.length())
                pos = text.length();
            String after = text.substring(pos);
            index = allLayout.indexOfChild(anchor) + 1;
            anchor.setText(text.substring(0, pos));
            if (after.length() > 0)
                allLayout.addView(createTextBlock(after), index);
        } else {
            View block = anchor == null ? null : findBlockOf(anchor);
            if (block != null) {
                index = allLayout.indexOfChild(block) + 1;
            } else {
                index = allLayout.getChildCount();
                View last = allLayout.getChildAt(index - 1);
                if (last instanceof EditText && ((EditText) last).length() == 0)
                    index--;
            }
        }
        allLayout.addView(new ImageBlock(absolutePath), index);
        imageAdded();
        // The caret goes to the start of the text after the new image.
        View next = allLayout.getChildAt(index + 1);
        if (next instanceof EditText) {
            EditText et = (EditText) next;
            et.requestFocus();
            et.setSelection(0);
            lastFocusEdit = et;
        }
    }

    /** True when there is no image and every text block is blank. */
    public boolean isContentEmpty() {
        if (imageCount > 0)
            return false;
        for (int i = 0; i < allLayout.getChildCount(); i++) {
            View child = allLayout.getChildAt(i);
            if (child instanceof EditText && ((EditText) child).getText().toString().trim().length() > 0)
                return false;
        }
        return true;
    }

    /**
     * The content in order, as new objects on each call: one entry per non-empty text block and
     * one per image.
     */
    public List<EditData> buildEditData() {
        List<EditData> list = new ArrayList<EditData>();
        for (int i = 0; i < allLayout.getChildCount(); i++) {
            View child = allLayout.getChildAt(i);
            if (child instanceof EditText) {
                String text = ((EditText) child).getText().toString();
                if (text.length() > 0) {
                    EditData data = new EditData();
                    data.text = text;
                    list.add(data);
                }
            } else if (child instanceof ImageBlock) {
                ImageBlock block = (ImageBlock) child;
                EditData data = new EditData();
                data.imagePath = block.path;
                String desc = block.caption.getText().toString();
                data.imageDesc = desc.length() > 0 ? desc : null;
                list.add(data);
            }
        }
        return list;
    }

    //--------------------------------------------------------------------------
    // Touch

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            break;
        case MotionEvent.ACTION_UP:
            if (layoutClickListener != null && Math.abs(ev.getX() - downX) < touchSlop
                    && Math.abs(ev.getY() - downY) < touchSlop)
                layoutClickListener.onLayoutClick();
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    //--------------------------------------------------------------------------
    // Blocks

    private EditText createTextBlock(String text) {
        final EditText et = new EditText(getContext());
        et.setBackground(null);
        et.setGravity(Gravity.TOP | Gravity.START);
        et.setPadding(0, dp(6), 0, dp(6));
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setFilters(new InputFilter[] { new TextLengthFilter(et) });
        et.setText(text);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyTextLength();
            }
        });
        et.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    lastFocusEdit = et;
            }
        });
        return et;
    }

    private class ImageBlock extends LinearLayout {
        final String path;
        final EditText caption;

        ImageBlock(String absolutePath) {
            super(RichTextEditor.this.getContext());
            path = absolutePath;
            setOrientation(VERTICAL);
            setPadding(0, dp(6), 0, dp(6));
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            FrameLayout frame = new FrameLayout(getContext());
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap bitmap = decode(absolutePath, getResources().getDisplayMetrics().widthPixels);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                image.setMinimumHeight(dp(80));
                image.setBackgroundColor(0x22000000);
            }
            frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView delete = new ImageView(getContext());
            delete.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            delete.setContentDescription("delete");
            delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeImageBlock(ImageBlock.this);
                }
            });
            frame.addView(delete, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.TOP | Gravity.END));
            addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            caption = new EditText(getContext());
            caption.setSingleLine(true);
            caption.setGravity(Gravity.CENTER_HORIZONTAL);
            caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            caption.setFilters(new InputFilter[] { new DescLengthFilter() });
            caption.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                        lastFocusEdit = caption;
                }
            });
            addView(caption, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** The image block a caption belongs to, or null. */
    private View findBlockOf(EditText caption) {
        for (int i = 0; i < allLayout.getChildCount(); i++) {
            View child = allLayout.getChildAt(i);
            if (child instanceof ImageBlock && ((ImageBlock) child).caption == caption)
                return child;
        }
        return null;
    }

    /**
     * Removes an image the user deleted and joins the text blocks around it, so deleting an image
     * just inserted gives back the text as it was.
     */
    private void removeImageBlock(ImageBlock block) {
        int index = allLayout.indexOfChild(block);
        if (index < 0)
            return;
        allLayout.removeView(block);
        if (lastFocusEdit == block.caption)
            lastFocusEdit = null;
        imageCount--;

        View prev = allLayout.getChildAt(index - 1);
        View next = allLayout.getChildAt(index);
        if (prev instanceof EditText && next instanceof EditText) {
            EditText p = (EditText) prev;
            EditText n = (EditText) next;
            int caret = p.length();
            String joined = p.getText().toString() + n.getText().toString();
            if (lastFocusEdit == n)
                lastFocusEdit = null;
            allLayout.removeView(n);
            p.setText(joined);
            p.requestFocus();
            p.setSelection(Math.min(caret, p.length()));
            lastFocusEdit = p;
        }
        ensureTrailingText();
        if (dataListener != null) {
            dataListener.onImageDeleted(block.path);
            dataListener.onImageCountChanged(imageCount);
        }
        notifyTextLength();
    }

    private boolean checkImageCount() {
        if (imageCount >= imageCountMax) {
            if (dataListener != null)
                dataListener.onImageCountExceeded();
            return false;
        }
        return true;
    }

    private void imageAdded() {
        imageCount++;
        ensureTrailingText();
        if (dataListener != null)
            dataListener.onImageCountChanged(imageCount);
        notifyTextLength();
    }

    /** Keeps a text block after the last image (and at least one block). */
    private void ensureTrailingText() {
        if (!(allLayout.getChildAt(allLayout.getChildCount() - 1) instanceof EditText))
            allLayout.addView(createTextBlock(""));
    }

    private int getTextLength(EditText except) {
        int length = 0;
        for (int i = 0; i < allLayout.getChildCount(); i++) {
            View child = allLayout.getChildAt(i);
            if (child instanceof EditText && child != except)
                length += ((EditText) child).length();
        }
        return length;
    }

    private void notifyTextLength() {
        if (dataListener != null)
            dataListener.onTextLengthChanged(getTextLength(null));
    }

    /** Cuts what is typed or pasted to what still fits in the total text limit. */
    private class TextLengthFilter implements InputFilter {
        private final EditText owner;

        TextLengthFilter(EditText owner) {
            this.owner = owner;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (textLengthMax == Integer.MAX_VALUE)
                return null;
            int room = textLengthMax - getTextLength(owner) - (dest.length() - (dend - dstart));
            if (end - start <= room)
                return null;
            if (dataListener != null)
                dataListener.onContentLengthExceeded();
            return cut(source, start, room);
        }
    }

    /** Cuts a caption to imageDescLengthMax. */
    private class DescLengthFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int room = imageDescLengthMax - (dest.length() - (dend - dstart));
            if (end - start <= room)
                return null;
            if (dataListener != null)
                dataListener.onImageDescLengthExceeded();
            return cut(source, start, room);
        }
    }

    /** The first room chars of source from start, not splitting a surrogate pair. */
    private static CharSequence cut(CharSequence source, int start, int room) {
        if (room <= 0)
            return "";
        int keep = start + room;
        if (Character.isHighSurrogate(source.charAt(keep - 1)))
            keep--;
        return source.subSequence(start, keep);
    }

    /** Decodes a file scaled down (by powers of two) to about maxWidth pixels wide. */
    private static Bitmap decode(String path, int maxWidth) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0)
            return null;
        int sample = 1;
        while (maxWidth > 0 && opts.outWidth / (sample * 2) >= maxWidth)
            sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
