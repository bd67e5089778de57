/*
 * Test screen that starts a named worker thread when it is created, and when it is destroyed asks
 * the worker to stop and waits for it to finish. The worker's run body is empty, so the thread
 * ends almost as soon as it starts.
 */
package com.lorsalix.petlove.TestCase;

import android.os.Bundle;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ThemedActivity;

public class TestDataHelperAct extends ThemedActivity {

    public TestDataHelperAct() {
        super(TestDataHelperAct.class.getName());
    }

    public interface MessageListener{

        void onError(String error);
        void onInfo(String info);
    }

    private class DataHelperThread extends NamedThread{

        HttpDispatcher helper;

        public DataHelperThread(String name){
            super(name);
        }

        @Override
        public void run() {
        }

        public void shutdown(){
            // helper may be null, in which case there is nothing to stop.
            if(helper!=null)
                helper.stop();
        }
    }

    private TestDataHelperAct.DataHelperThread worker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_testdatahelper);

        worker = new TestDataHelperAct.DataHelperThread("DataHelper");
        worker.start();
    }

    @Override
    protected void onDestroy() {
        if(worker!=null){
            // shutdown comes before join so that a running helper is told to stop before the UI
            // thread blocks waiting on it; an interrupt while waiting is printed and destruction
            // carries on.
            worker.shutdown();
            try{
                worker.join();
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
}
