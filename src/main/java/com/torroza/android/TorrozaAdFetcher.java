package com.torroza.android;

import android.app.Activity;

import com.torroza.android.interstitial.VideoAd;
import com.torroza.android.reports.AdService;
import com.torroza.android.rtb.RTBAd;
import com.torroza.android.rules.AdMaxPosition;
import com.torroza.android.rules.AdTag;
import com.torroza.android.rules.Rule;
import com.torroza.android.rules.RuleMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One worker thread per ad position. It waits for the user agent and the rule, then runs the
 * position's waterfall for each context that is ready for an ad, and hands the ad to the
 * context, or tells it that none came. Wake it with notify() on the fetcher.
 */
public class TorrozaAdFetcher implements Runnable
{
	/**
	 * How long the worker sleeps when no context is ready, unless woken.
	 */
	private static final int c_Poll = 1000;

	private static final HashMap<String, TorrozaAdFetcher> s_Fetchers = new HashMap<String, TorrozaAdFetcher>();

	private final String m_Position;
	private final ArrayList<TorrozaContext> m_Contexts = new ArrayList<TorrozaContext>();
	private final ArrayList m_InterstitialQ = new ArrayList();

	private TorrozaAdFetcher(String position)
	{
		m_Position = position;
	}

	/**
	 * The fetcher of the position, started at the first call.
	 */
	static synchronized TorrozaAdFetcher getFetcher(String position)
	{
		TorrozaAdFetcher fetcher = s_Fetchers.get(position);
		if (fetcher == null)
		{
			fetcher = new TorrozaAdFetcher(position);
			s_Fetchers.put(position, fetcher);
			Thread worker = new Thread(fetcher, "TorrozaAdFetcher-" + position);
			worker.setDaemon(true);
			worker.start();
		}
		return(fetcher);
	}

	/**
	 * The fetched interstitials waiting for display. Callers lock the list.
	 */
	ArrayList getInterstitialList()
	{
		return(m_InterstitialQ);
	}

	/**
	 * Returns false, adding nothing, if the context is already held or, for an interstitial, if
	 * another interstitial request of this position is.
	 */
	boolean add(TorrozaContext context)
	{
		synchronized (this)
		{
			if (m_Contexts.contains(context))
				return(false);
			if (context.interstitialLayout() != null)
			{
				for (TorrozaContext c : m_Contexts)
				{
					if (c.interstitialLayout() != null)
						return(false);
				}
			}
			m_Contexts.add(context);
		}
		// Lets a suspended rule download go on.
		synchronized (TorrozaAdFetcher.class)
		{
			TorrozaAdFetcher.class.notifyAll();
		}
		return(true);
	}

	synchronized boolean remove(TorrozaContext context)
	{
		return(m_Contexts.remove(context));
	}

	/**
	 * Blocks while no fetcher holds a context: no ad view needs rules.
	 */
	public static void checkSuspend()
	{
		synchronized (TorrozaAdFetcher.class)
		{
			while (!active())
			{
				TorrozaLog.v("Suspended: no ad view");
				try
				{
					TorrozaAdFetcher.class.wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	private static boolean active()
	{
		for (TorrozaAdFetcher fetcher : s_Fetchers.values())
		{
			synchronized (fetcher)
			{
				if (!fetcher.m_Contexts.isEmpty())
					return(true);
			}
		}
		return(false);
	}

	/**
	 * Blocks until the user agent, which every request carries, is known.
	 */
	public static void checkPause(String subTag)
	{
		synchronized (TorrozaContext.class)
		{
			while (TorrozaContext.s_UserAgent == null)
			{
				TorrozaLog.v(subTag, "Paused: waiting for the user agent");
				try
				{
					TorrozaContext.class.wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	@Override
	public void run()
	{
		checkPause(m_Position);
		while (true)
		{
			TorrozaContext context = null;
			try
			{
				AdMaxPosition position;
				synchronized (Rule.class)
				{
					while (Rule.rule == null)
						Rule.class.wait();
					position = Rule.rule.getPosition(m_Position);
				}
				synchronized (this)
				{
					for (TorrozaContext c : m_Contexts)
					{
						if (c.readyForAdFetch())
						{
							context = c;
							break;
						}
					}
					if (context == null)
					{
						wait(c_Poll);
						continue;
					}
				}
				Ad ad = null;
				if (position == null)
					TorrozaLog.w(m_Position, "No such position in the rule");
				else
					ad = position.fetchAd(context, context.getActivity());
				if (ad == null)
					context.failed();
				else if (!context.showAd(ad))
					TorrozaLog.i(m_Position, "Ad refused");
			}
			catch (InterruptedException e)
			{
				return;
			}
			catch (Exception e)
			{
				TorrozaLog.e(m_Position, "Fetch exception: " + e);
				if (context != null)
					context.failed();
			}
		}
	}

	/**
	 * Requests an ad from the tag's URL and prepares it. The answer's content type gives the kind:
	 * JSON an RTB ad, XML a VAST video (interstitials only), anything else HTML. The request is
	 * recorded in the service whatever the outcome. Returns null when no ad was prepared; never
	 * throws.
	 */
	public static Ad getAd(TorrozaContext context, AdService service, Activity activity,
	                       String positionName, AdTag tag, int timeout)
	{
		Ad ad = new TorrozaAd(context, service);
		int status = -1;
		HttpURLConnection conn = null;
		try
		{
			String urlStr = ad.getRequestURL(tag);
			urlStr += (urlStr.indexOf('?') < 0 ? "?" : "&") + RuleMgr.getTorrozaRequestParams() +
				"&pos=" + URLEncoder.encode(positionName, "UTF-8") + "&format=" + Constants.DEFAULT_FORMAT;
			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestProperty("Connection", "close");
			if (TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0)
				conn.setRequestProperty("User-Agent", TorrozaContext.s_UserAgent);
			RuleMgr.setCookies(conn);
			int code = conn.getResponseCode();
			RuleMgr.saveCookies(conn, positionName);
			byte[] body = code == HttpURLConnection.HTTP_OK ? read(conn.getInputStream()) : new byte[0];
			String type = String.valueOf(conn.getContentType());
			if (body.length == 0)
				TorrozaLog.i(positionName, "No ad: status " + code);
			else if (type.contains("xml"))
			{
				if (context.interstitialLayout() == null)
					TorrozaLog.w(positionName, "Video ad for a banner");
				else
				{
					VideoAd video = new VideoAd(context, service);
					ad = video;
					status = video.prepare(new ByteArrayInputStream(body));
				}
			}
			else
			{
				if (type.contains("json"))
					ad = new RTBAd(context, service);
				status = ad.prepare(new String(body, "UTF-8"));
			}
		}
		catch (SocketTimeoutException e)
		{
			status = -2;
			TorrozaLog.i(positionName, "Ad request timeout");
		}
		catch (Exception e)
		{
			status = -1;
			TorrozaLog.w(positionName, "Ad request exception: " + e);
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		try
		{
			ad.addRequest(status, tag);
		}
		catch (Exception e)
		{
			TorrozaLog.w(positionName, "Ad request record: " + e);
		}
		return(status > 0 ? ad : null);
	}

	private static byte[] read(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int count;
		try
		{
			while ((count = in.read(buf)) != -1)
				out.write(buf, 0, count);
		}
		finally
		{
			in.close();
		}
		return(out.toByteArray());
	}
}
