/*
 * Gives the app a static way to show toasts and run callbacks on the thread that bound this
 * service. Binding creates one shared static ToastHandler, tied to the binding thread's looper,
 * and records that thread's id. Unbinding clears the handler, after which every static entry point
 * does nothing and returns false. Toast requests made on the recorded thread are shown at once.
 * Requests from other threads are packed into a Message and handled later by dispatchMessage on
 * the handler's thread, while callbacks are always queued and never run inline.
 */
package com.lorsalix.petlove.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.lorsalix.petlove.PetLoveUtils;

public class CommonService extends Service {

    /**
     * Message.what codes that dispatchMessage routes on; a message with any other value is
     * ignored.
     */
    public static final int WHAT_TEXT_RES = 0;
    public static final int WHAT_TEXT = 1;
    public static final int WHAT_CALLBACK = 2;

    /**
     * Shared by all static methods, which copy it into a local first so that onUnbind setting it
     * to null part-way through a call cannot cause a null dereference.
     */
    private static ToastHandler handler = null;

    /**
     * Id of the thread that last called onBind, with -2 meaning not yet bound; callers compare it
     * with their own thread id to choose between showing directly and queuing.
     */
    private long uiThreadId = -2;

    @Override
    public IBinder onBind(Intent intent) {
        // An existing handler is kept, so a later bind reuses it together with the service it was
        // created with.
        if(handler==null)
            handler = new ToastHandler(this);

        uiThreadId = Thread.currentThread().getId();
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        handler = null;
        return super.onUnbind(intent);
    }

    private static class ToastHandler extends Handler{

        private CommonService service = null;
        private Toast toast = null;

        /**
         * -2 marks these as not yet read; they are filled from the first toast's defaults and then
         * reused for every later toast.
         */
        private int xOffset = -2;
        private int yOffset = -2;
        private int gravity = -2;

        public ToastHandler(CommonService service){
            this.service = service;
        }

        @Override
        public void dispatchMessage(Message message){
            if(message==null)
                return;

            switch(message.what){
                case WHAT_TEXT_RES:
                    // obj carries the string resource id boxed as Integer, arg2 carries the extra
                    // vertical offset, and arg1 is 1 for a long toast and 0 for a short one.
                    showText(service.getResources().getString((Integer)message.obj),
                            message.arg2,
                            message.arg1==1);
                    break;
                case WHAT_TEXT:
                    showText((String)message.obj,
                            message.arg2,
                            message.arg1==1);
                    break;
                case WHAT_CALLBACK:
                    // Anything that is not a Callback, including null, is dropped silently.
                    if(message.obj!=null && message.obj instanceof PetLoveUtils.Callback)
                        ((PetLoveUtils.Callback)message.obj).execute();
                    break;
            }
        }

        private void showText(String text, int yOffset, boolean isLong){

            // Cancelling the previous toast makes a new message replace it instead of waiting
            // behind it.
            if(toast!=null)
                toast.cancel();

            toast = Toast.makeText(service, text, isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);

            // 初次设置时获取offset和gravity
            if(xOffset==-2){
                xOffset = toast.getXOffset();
                this.yOffset = toast.getYOffset();
                gravity = toast.getGravity();
            }

            // A yOffset of -2 keeps the default placement; any other value is added to the
            // default, e.g. a default of 64 with yOffset 100 gives 164, with the original gravity
            // and x offset.
            if(yOffset!=-2)
                toast.setGravity(gravity,xOffset,this.yOffset+yOffset);

            toast.show();
        }
    }

    public static boolean showToast(String text, int yOffset, boolean isLong){

        boolean ret = false;
        ToastHandler h = handler;
        if(h!=null){

            // On the handler's own thread the toast is shown synchronously, so it is still created
            // on the thread that owns the handler.
            if(h.service.uiThreadId==Thread.currentThread().getId()) {
                h.showText(text, yOffset, isLong);
            }else{
                Message msg = Message.obtain();
                msg.what = WHAT_TEXT;
                msg.obj = text;
                msg.arg1 = isLong?1:0;
                msg.arg2 = yOffset;
                h.sendMessage(msg);
            }
            // True means the request was shown or queued, not that the toast has appeared yet.
            ret = true;
        }
        return ret;
    }
    public static boolean showToast(String text){
        // -2 asks for the default vertical position.
        return showToast(text,-2,false);
    }
    public static boolean showToast(String text, boolean isLong){
        return showToast(text,-2, isLong);
    }

    /**
     * This overload always shows a short toast; the three-argument overload lets the caller choose
     * the length.
     */
    public static boolean showToastRes(int resId, int yOffset){
        boolean ret = false;
        ToastHandler h = handler;
        if(h!=null){

            if(h.service.uiThreadId==Thread.currentThread().getId())
                h.showText(
                        h.service.getResources().getString(resId),
                        yOffset, false);
            else{
                Message msg = Message.obtain();
                msg.what = WHAT_TEXT_RES;
                // The id is autoboxed to Integer, which dispatchMessage casts back.
                msg.obj = resId;
                msg.arg1 = 0;
                msg.arg2 = yOffset;
                h.sendMessage(msg);
            }
            ret = true;
        }

        return ret;
    }
    public static boolean showToastRes(int resId, int yOffset, boolean isLong){
        boolean ret = false;
        ToastHandler h = handler;
        if(h!=null){

            if(h.service.uiThreadId==Thread.currentThread().getId())
                h.showText(
                        h.service.getResources().getString(resId),
                        yOffset, isLong);
            else{
                Message msg = Message.obtain();
                msg.what = WHAT_TEXT_RES;
                msg.obj = resId;
                msg.arg1 = isLong?1:0;
                msg.arg2 = yOffset;
                h.sendMessage(msg);
            }
            ret = true;
        }
        return ret;
    }
    public static boolean showToastRes(int resId){
        return showToastRes(resId, -2);
    }
    public static boolean showToastRes(int resId, boolean isLong){
        return showToastRes(resId, -2, isLong);
    }

    /**
     * The callback is queued even when called from the handler's own thread, so it runs after the
     * current message finishes, never inside this call.
     */
    public static boolean postCallback(PetLoveUtils.Callback callback){
        boolean ret = false;
        ToastHandler h = handler;
        if(h!=null) {
            Message msg = Message.obtain();
            msg.what = WHAT_CALLBACK;
            msg.obj = callback;
            h.sendMessage(msg);
            ret = true;
        }

        return ret;
    }

    public static boolean postCallbackDelayed(PetLoveUtils.Callback callback, long time){
        boolean ret = false;
        ToastHandler h = handler;
        if(h!=null) {
            Message msg = Message.obtain();
            msg.what = WHAT_CALLBACK;
            msg.obj = callback;
            // time is the delay in milliseconds, as sendMessageDelayed measures it.
            h.sendMessageDelayed(msg, time);
            ret = true;
        }

        return ret;
    }

    /**
     * Returned from onBind so that a client in the same process can reach this service instance
     * directly.
     */
    public class LocalBinder extends Binder{
        public CommonService getService(){
            return CommonService.this;
        }
    }

}
