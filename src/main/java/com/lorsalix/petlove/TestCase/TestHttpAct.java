/*
 * Test screen that runs the HTTP dispatcher demo on a background thread and shows each line the
 * demo logs in a text view. The worker calls HttpDispatcher.runDemo with a Logger. Every logged
 * line is handed to the activity's postCallback, so the text view is touched only from the
 * callback and never from the worker. On destroy, the activity stops the client if one is set and
 * blocks until the worker thread ends.
 */
package com.lorsalix.petlove.TestCase;

import android.os.Bundle;
import android.widget.TextView;

import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ThemedActivity;

public class TestHttpAct extends ThemedActivity {

    public TestHttpAct() {
        super(TestHttpAct.class.getName());
    }

    private class HttpTestThread extends NamedThread{

        HttpDispatcher client;

        public HttpTestThread(String name){
            super(name);
        }

        @Override
        public void run() {
            HttpDispatcher.runDemo(new HttpDispatcher.Logger() {

                @Override
                public void log(final String line) {

                    // append each line on the UI thread
                    TestHttpAct.this.postCallback(new PetLoveUtils.Callback() {
                        @Override
                        public void execute() {
                            TextView view = TestHttpAct.this.findViewById(R.id.text_ret);
                            // The whole text is rebuilt on each call, with a newline placed before
                            // every line, including the first.
                            view.setText(view.getText().toString()+"\n"+line);
                        }
                    });
                }
            });
        }

        public void shutdown() {
            if(client!=null)
                client.stop();
        }
    }

    private HttpTestThread worker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_testhttp);

        worker = new HttpTestThread("HttpTest");
        worker.start();

    }

    @Override
    protected void onDestroy() {
        if(worker!=null){
            // join waits for runDemo to return, so onDestroy blocks for as long as the demo is
            // still running.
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
