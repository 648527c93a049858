/*
 * Shows one full-screen ad, either an interstitial or an MM4RM web view, picked by an intent extra
 * ID, and keeps a process-wide lock so only one such ad is active. lock claims the lock. unlock
 * releases it only when neither InterstitialLayout.displayNext nor TorrozaAdLayout.displayMM4RM
 * starts another ad; it then triggers report sending and wakes threads waiting in
 * yieldToInterstitial. When the activity finishes, from the onCreate fallback or from dismiss, it
 * starts an UnlockTask that calls unlock after 2.5 s.
 */
package com.torroza.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.torroza.android.interstitial.InterstitialLayout;
import com.torroza.android.interstitial.VideoResumeListener;
import com.torroza.android.reports.AdReport;

public class TorrozaActivity extends Activity
{
	public static final  int			INTERSTITIAL_ACTIVITY = 0x08000000;
	
	public	static	final String	c_InterstitialAdID = "com.torroza.InterstitialAdID";
	static	final String	c_MM4RM_AdID = "com.torroza.MM4RM_AdID";

	/**
	 * Guarded by the TorrozaActivity.class monitor, which every static method here synchronizes
	 * on.
	 */
	private	static boolean			s_Locked = false;
	
	private InterstitialLayout		m_InterstitialLayout;
	private View					m_MM4RMAd;
	private	VideoResumeListener		m_ResumeListener;
	private UnlockTask				m_Finishing;

    public static synchronized boolean lock()
    {
        boolean success = false;
        
        if (!s_Locked)
        {
            s_Locked = true;
            success = true;
        }
        return(success);
    }
    
	public static synchronized void unlock()
	{
		if (s_Locked) 
		{
			// If either call shows a further ad, the lock stays held and waiting threads keep
			// waiting.
			if (!InterstitialLayout.displayNext(null) && !TorrozaAdLayout.displayMM4RM(null))
			{
				s_Locked = false;
				AdReport.checkSendReport();
				TorrozaActivity.class.notifyAll();
			}
		}
	}
	
	/**
	 * Blocks while the lock is held. wait releases the class monitor so unlock can run, and a
	 * single wakeup from notifyAll or an interrupt ends the wait; interrupts are swallowed.
	 */
	public static synchronized void yieldToInterstitial()
	{
		if (s_Locked)
		{
			try
			{
				TorrozaActivity.class.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	public static synchronized boolean interstitialActive()
	{
		return(s_Locked);
	}
	
	private synchronized void finishing()
	{
		if (m_Finishing == null)
		{
			m_Finishing = new UnlockTask();
			// The 2.5 s delay and unlock() happen on the task's own thread, so the caller (the UI
			// thread) does not wait. Later calls do nothing.
			m_Finishing.start();
		}
	}

	/**
	 * run is synchronized on the thread object itself, so wait(2500) is legal. Nothing shown
	 * notifies it, so it runs the full delay unless interrupted.
	 */
	private static class UnlockTask extends Thread
	{
		@Override
		public synchronized void run()
		{
			try
			{
				wait(2500);
			}
			catch (InterruptedException e)
			{
			}
			unlock();
		}
	}
	
    @Override
    protected void onCreate(Bundle bundle)
    {
    	Intent			intent;
    	int				InterstitialAdID;
    	int				MM4RM_AdID;
    	
        super.onCreate(bundle);
        intent = getIntent();
        
        // -1 means the extra is absent. An interstitial ID takes precedence, and the MM4RM extra
        // is read only when no interstitial ID is given.
        InterstitialAdID = intent.getIntExtra(c_InterstitialAdID, -1);
        if (InterstitialAdID != -1)
        {
            m_InterstitialLayout = InterstitialLayout.display(this, InterstitialAdID);
            if (m_InterstitialLayout != null)
    		{
    			// Returning here keeps the activity open to show the ad.
    			return;
    		}
        }
        else
        {
        	MM4RM_AdID = intent.getIntExtra(c_MM4RM_AdID, -1);
        	if (MM4RM_AdID != -1)
        	{
        		m_MM4RMAd = TorrozaAdLayout.getWebView(MM4RM_AdID, this);
        		if (m_MM4RMAd != null)
        		{
	        		// Drops full-screen mode so the status bar stays visible over the MM4RM view.
	        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);        			
	        		setContentView(m_MM4RMAd);        			
	        		return;
        		}
        	}
        }
        
        // Reached when no ID was given or the lookup returned null; the activity closes and the
        // lock is released after the delay.
        finish();
		finishing();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
		if (m_ResumeListener != null)
			m_ResumeListener.onResume();
    }

    public void setOnResumeListener(VideoResumeListener listener)
    {
    	m_ResumeListener = listener;
    }

	@Override
    protected synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	TorrozaLog.d("TorrozaActivity onActivityResult");
    	// A true result from checkResult closes the interstitial.
    	if (m_InterstitialLayout != null && m_InterstitialLayout.checkResult(requestCode, data))
    		dismiss();
    }
	
	/**
	 * super is not called, so Back only closes the activity when an ad is showing.
	 */
	@Override
	public synchronized void onBackPressed()
	{
		dismiss();
	}

    public synchronized void dismiss()
    {
		// Both fields are cleared at the end, so repeated calls do nothing.
		if (m_InterstitialLayout != null || m_MM4RMAd != null)
		{
			if (m_InterstitialLayout != null)
				m_InterstitialLayout.dismiss();
	    	TorrozaLog.d("TorrozaActivity dismiss ");
	        finish();
			finishing();
			if (m_InterstitialLayout != null)
			{
				// Sent after finish and after the unlock task has started; the layout reference is
				// then dropped.
				m_InterstitialLayout.sendResult();
				m_InterstitialLayout = null;
			}
			m_MM4RMAd = null;
		}
    }
}
