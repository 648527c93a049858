/*
 * Wraps android.os.AsyncTask so subclasses implement argument-less hooks. Each execute() builds a
 * fresh CoreTask that forwards the callbacks to this object. While doInBackground runs, the worker
 * thread records its CoreTask in a thread-local, so publishProgress can find it, and in m_tasks,
 * so cancel can flag it. A Throwable from the work is returned, then logged and shown as a toast
 * on the UI thread before onPostExecute.
 */
package android.ext.os;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

public abstract class AsyncTask<T>
{
	private Context m_context;
	private ThreadLocal<CoreTask> m_task = new ThreadLocal<CoreTask>();

	// Constructor
	
	public AsyncTask(Context context)
	{
		m_context = context;
	}
	
	// Operations

	protected abstract void doInBackground() throws Exception;
	protected abstract void onProgressUpdate(T result);
	
	protected void onPreExecute() 
	{
	}
	
	protected void onPostExecute()
	{
	}
	
	public void execute()
	{
		try
		{
			new CoreTask().execute();
		}
		catch (RejectedExecutionException exc)
		{
			// Executor is saturated: try again later
			Log.w(exc);
			// new Handler() binds to the calling thread's Looper, so execute must be called from a
			// Looper thread. The retry repeats every second until the executor accepts the task.
			new Handler().postDelayed(RETRY, RETRY_DELAY);
		}
	}
	
	private static final int RETRY_DELAY = 1000;
	private Runnable RETRY = new Runnable() { public void run() { execute(); } };
	
	public void cancel()
	{
		// Cancelling only suppresses later progress updates; the work and onPostExecute still run.
		// Tasks that have not yet entered doInBackground are not in the list and are not flagged.
		for (CoreTask task : m_tasks) task.m_cancel = true;
	}
	
	public void publishProgress(T result)
	{
		// Only valid on a thread currently inside doInBackground; anywhere else the thread-local
		// is empty and this throws NullPointerException.
		m_task.get()._publishProgress(result);
	}

	// Added and removed on the worker threads while cancel walks it on the UI thread.
	private CopyOnWriteArrayList<CoreTask> m_tasks = new CopyOnWriteArrayList<CoreTask>();
	private class CoreTask extends android.os.AsyncTask<Void, T, Throwable>
	{
		private volatile boolean m_cancel = false;
		
		@Override
		protected void onPreExecute()
		{
			AsyncTask.this.onPreExecute();
		}
		
		@Override
		protected Throwable doInBackground(Void... params)
		{
			Throwable result = null;

			m_task.set(this);
			m_tasks.add(this);
			try
			{
				AsyncTask.this.doInBackground();
			}
			catch (Throwable t)
			{
				result = t;
			}
			// Reached even when the work throws, because the catch takes every Throwable.
			m_task.remove();
			m_tasks.remove(this);
			
			return result;
		}
		
		@Override
		protected void onProgressUpdate(T... results)
		{
			// Only the first value is forwarded, which matches _publishProgress passing exactly
			// one.
			AsyncTask.this.onProgressUpdate(results[0]);
		}
		
		@Override
		protected void onPostExecute(Throwable t)
		{
			if (t != null)
			{
				Log.e(t);
				Activity.makeToast(m_context, Log.getThrowableString(t));
			}
			
			AsyncTask.this.onPostExecute();
		}
		
		private void _publishProgress(T result)
		{
			if (!m_cancel) this.publishProgress(result);
		}
	}
}
