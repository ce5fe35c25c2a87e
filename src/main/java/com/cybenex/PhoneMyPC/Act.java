package com.cybenex.PhoneMyPC;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

// This activity class supports in-activity timers and other behaviors specific
// to the app.
//
public class Act extends Activity
{
	/**
	 * Set in onResume and cleared by a checker that disconnects, so it is null before the first
	 * resume and after a background timeout.
	 */
	public static Context context = null;


    // onCreate is called on activity startup
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    // Here we time out the connection when the app stays in the background:
    // onPause arms a timer of backgroundKeepAliveSeconds seconds and onResume
    // cancels it.  Timeouts are managed using the static fields and methods below.
    //
    @Override
    protected void onResume()
    {
        super.onResume();


        // now that we're active remove the wait on the connection timeout
        context = this;
    	resumeActivity();
    }

    // onPause signals that we're about to hide or that another activity takes over the screen.
    @Override
    protected void onPause()
    {
        super.onPause();

        // start our background timer, after which we'll shutdown if still inactive
        pauseActivity();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    // ****************************************
    // When the app is put to sleep/suspended
    // we arm a disconnect timer, based on the
    // value of the backgroundKeepAliveSeconds global
    //
    // This is controlled by the below class
    // that uses a thread.
    // ****************************************
    static Object s_syncTimeout = new Object();
	static Object s_syncState = new Object();
    /**
     * Both pause and resume bump this count. A checker disconnects only if the count still equals
     * the value it was started with, so any later pause or resume cancels it.
     */
    static int s_timeoutGeneration = 0;


    private static class activityTimeoutChecker implements Runnable
    {
    	int _timeoutGeneration = 0;

    	public activityTimeoutChecker(int timeoutGeneration)
    	{
    		_timeoutGeneration = timeoutGeneration;
    	}

    	public void run()
    	{
            // wait for the keep-alive period looking for a new activity to take over
            synchronized (s_syncTimeout)
            {
                try
                {
                    // Returns after backgroundKeepAliveSeconds (30 gives wait(30000)) or earlier
                    // on notify. A notify with no waiter is lost, so the generation check below
                    // decides the outcome, not the wake-up.
                    s_syncTimeout.wait(App.backgroundKeepAliveSeconds * 1000);
                }
                catch (InterruptedException e)
                {
                }
            }


            int timeoutGeneration;
            synchronized (s_syncState)
            {
            	timeoutGeneration = s_timeoutGeneration;
            }

            // check whether we were resumed or timed out
            if (timeoutGeneration == _timeoutGeneration)
            {
            	//  if we timed out then disconnect
            	try
                {
                    Net.SendMessage(Com.Tags.Reset);
                }
                catch (Exception e) {}

                // cleanup timeout resources
				Net.Destroy();
				// After a background timeout the password must be entered again.
				App.SecurePasswordEntered = false;

				// and finally cancel any future UI invalidations
				Act.context = null;
            }
    	}
    }


	public static void pauseActivity()
	{
        synchronized (s_syncState)
        {
        	// increment our generation #
        	int timeoutGeneration = ++s_timeoutGeneration;

        	// and create a new thread to wait on it
            Thread checkerThread = new Thread(new activityTimeoutChecker(timeoutGeneration));
            // Incrementing and starting under s_syncState means the new thread's generation is the
            // current one until the next pause or resume.
            checkerThread.start();
        }
	}

	public static void resumeActivity()
	{
        // When the activity returns, cancel any pending timeout
        synchronized (s_syncState)
        {
        	// this just changes our generation #
        	s_timeoutGeneration++;

        	// and wakes a waiting checker thread
        	synchronized (s_syncTimeout)
        	{
        		// notify wakes only one waiting checker. Any others run to their own timeout and
        		// then find the generation changed.
        		s_syncTimeout.notify();
        	}
        }
	}
}
