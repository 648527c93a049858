/*
 * Keeps the user's data in private app files: favorite tags, saved articles and the provider
 * filter as XML through Writer and Parser, and article flags and seen tutorials as line-based
 * text. Every public method is static synchronized, so all loads and saves share the class lock
 * and never overlap. A load treats a missing file as a first run, after first trying to restore a
 * backup whose name carries the region id. Saving null moves the current file to that backup
 * instead of writing. Errors are logged and shown as a toast, and loads then return null.
 */
package com.solvarex.appyglam.db;

import android.content.Context;
import android.content.res.Resources;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.util.SparseIntArray;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Parser;
import com.solvarex.appyglam.cms.Provider;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.cms.Writer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;

public final class Database
{
	private Database() {}

	/**
	 * Flag layout for one article: bit 0 marks it read, and bits 2 to 5 hold a rate from 0 to 15.
	 * For flags 21 (binary 10101), 21 & NEWS_RATE_MASK is 20, which shifted right by 2 gives rate
	 * 5, and the read bit is set.
	 */
	public static final int NEWS_READ_FLAG = (1 << 0);
	public static final int NEWS_RATE_MASK = (0xf << 2);
	public static final int NEWS_RATE_SHIFT = 2;

	/**
	 * A missing file is first restored from its backup. If there is no backup either, the original
	 * FileNotFoundException is rethrown, so callers can take their first-run path.
	 */
	private static FileInputStream openFileInput(Context ctx, String name) throws IOException
	{
		FileInputStream fis;

		try
		{
			fis = ctx.openFileInput(name);
		}
		catch (FileNotFoundException x)
		{
			if (!restoreFile(ctx, name)) throw x;
			fis = ctx.openFileInput(name);
		}
		
		return fis;
	}

	private static FileOutputStream openFileOutput(Context ctx, String name) throws IOException
	{
		return ctx.openFileOutput(name, Context.MODE_PRIVATE);
	}

	/**
	 * Appends the region id, so "favorites.xml" with region id "fr" becomes "favorites.xml.fr".
	 * Without a region id it throws a RuntimeException, which the load and save methods catch and
	 * report like any other error.
	 */
	private static String getBackupName(String name)
	{
		String rid = API.getRegionId();

		if (rid == null) throw new RuntimeException("Missing region Id");

		return name + '.' + rid;
	}

	/**
	 * Moves the file to its backup by copying and then deleting it. Returns false when the source
	 * does not exist, and the save methods ignore that result.
	 */
	private static boolean backupFile(Context ctx, String name) throws IOException
	{
		try
		{
			String bak = getBackupName(name);
			copyFile(ctx, name, bak);
			ctx.deleteFile(name);
			return true;
		}
		catch (FileNotFoundException x) {}

		return false;
	}

	private static boolean restoreFile(Context ctx, String name) throws IOException
	{
		try
		{
			String bak = getBackupName(name);
			copyFile(ctx, bak, name);
			ctx.deleteFile(bak);
			return true;
		}
		catch (FileNotFoundException x) {}

		return false;
	}

	/**
	 * Copies in 1 KB chunks until read reports the end of the stream. The nested finally blocks
	 * close the output and then the input, even when a write fails.
	 */
	private static void copyFile(Context ctx, String src, String dst) throws IOException
	{
		FileInputStream in = ctx.openFileInput(src);
		try
		{
			FileOutputStream out = ctx.openFileOutput(dst, Context.MODE_PRIVATE);
			try
			{
				byte[] buf = new byte[1024];
				int len;

				while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
			}
			finally { out.close(); }
		}
		finally { in.close(); }
	}

	/*
	 * Les favoris (définition du feed actuel)
	 */

	private static final String FAVORITES_FILENAME = "favorites.xml";

	public static synchronized ArrayList<Tag> loadFavorites(Context ctx)
	{
		ArrayList<Tag> favorites = null;

		try
		{
			try
			{
				FileInputStream in = openFileInput(ctx, FAVORITES_FILENAME);
				try { favorites = Parser.parseTags(in, null); }
				finally { in.close(); }
			}
			catch (FileNotFoundException x)
			{
				// Première fois : on télécharge les derniers favoris par défaut depuis le site
				favorites = API.getHome(ctx, null, null);
				// Re-entering a synchronized method here is allowed because Java monitors are
				// reentrant. saveFavorites reports its own failures, so the downloaded favorites
				// are still returned if only the save fails.
				saveFavorites(ctx, favorites);
			}
		}
		catch (Exception x)
		{
			Log.e(x);
			Activity.makeToast(ctx, Log.getThrowableString(x));
			favorites = null;
		}
		
		return favorites;
	}

	public static synchronized void saveFavorites(Context ctx, ArrayList<Tag> favorites)
	{
		try
		{
			// Null does not clear anything: the file moves to its backup, and the next load,
			// finding the file missing, restores it from there.
			if (favorites == null)
			{
				backupFile(ctx, FAVORITES_FILENAME);
			}
			else
			{
				FileOutputStream out = openFileOutput(ctx, FAVORITES_FILENAME);
				try { Writer.writeTags(out, favorites); }
				finally { out.close(); }
			}
		}
		catch (Exception x)
		{
			Log.e(x);
			Activity.makeToast(ctx, Log.getThrowableString(x));
		}
	}

	/*
	 * Flux de news sauvegardées
	 */

	private static final String SAVED_NEWS_FILENAME = "saved-news.xml";

	/**
	 * Unlike favorites, a missing file gives an empty list rather than a download, so null means
	 * some other error.
	 */
	public static synchronized ArrayList<News> loadNews(Context ctx)
	{
		ArrayList<News> news = null;

		try
		{
			FileInputStream in = openFileInput(ctx, SAVED_NEWS_FILENAME);
			try { news = Parser.parseFlow(in, null); }
			finally { in.close(); }
		}
		catch (FileNotFoundException x)
		{
			// Première fois
			news = new ArrayList<News>();
		}
		catch (Exception x)
		{
			Log.e(x);
			Activity.makeToast(ctx, Log.getThrowableString(x));
			news = null;
		}
		
		return news;
	}

	public static synchronized void saveNews(Context ctx, ArrayList<News> news)
	{
		try
		{
			if (news == null)
			{
				backupFile(ctx, SAVED_NEWS_FILENAME);
			}
			else
			{
				FileOutputStream out = openFileOutput(ctx, SAVED_NEWS_FILENAME);
				try { Writer.writeFlow(out, news); }
				finally { out.close(); }
			}
		}
		catch (Exception x)
		{
			Log.e(x);
			Activity.makeToast(ctx, Log.getThrowableString(x));
		}
	}

	/*
	 * Flags & props
	 */

	private static final String NEWS_PROPS_FILENAME = "news.props";

	public static synchronized SparseIntArray loadNewsFlags(Context ctx)
	{
		SparseIntArray prop = null;

		try
		{
			prop = new SparseIntArray();

			try
			{
				FileInputStream in = openFileInput(ctx, NEWS_PROPS_FILENAME);
				try
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
					String line;

					for (;;)
					{
						line = br.readLine();
						if (line == null) break;
						// Each line has the form key=value, so "1234=5" stores key 1234 with flags
						// 5. A line without '=' makes substring throw, and the whole load then
						// returns null.
						int idx = line.indexOf('=');
						int key = Integer.parseInt(line.substring(0, idx));
						int value = Integer.parseInt(line.substring(idx + 1));
						prop.put(key, value);
					}
				}
				finally { in.close(); }
			}
			catch (FileNotFoundException x)
			{
				// Première fois, il aura n'aura pas de fichier !
			}
		}
		catch (Exception x)
		{
			Log.e(x);
			Activity.makeToast(ctx, Log.getThrowableString(x));
			prop = null;
		}

		return prop;
	}

	public static synchronized void saveNewsFlags(Context ctx, SparseIntArray newsFlags, int max)
	{
		try
		{
			if (newsFlags == null)
			{
				backupFile(ctx, NEWS_PROPS_FILENAME);
			}
			else
			{
				FileOutputStream out = openFileOutput(ctx, NEWS_PROPS_FILENAME);
				try
				{
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
					// SparseIntArray keeps its keys in ascending order, so walking from the end
					// writes the max largest keys, highest first. With 5 entries and max 3,
					// indexes 4, 3 and 2 are written; a max of 0 or less writes nothing.
					int count = newsFlags.size();

					// On ne sauvegarde que les n derniers flags
					for (int i = count - 1; i >= Math.max(count - max, 0); i--)
					{
						bw.write("" + newsFlags.keyAt(i) + '=' + newsFlags.valueAt(i));
						bw.newLine();
					}

					bw.flush();
				}
				finally { out.close(); }
			}
		}
		catch (Exception x)
		{
			Log.e(x);
			Activity.makeToast(ctx, Log.getThrowableString(x));
		}
	}

	/*
	 * Données de l'utilisateur : filtre
	 */

	private static final String FILTER_FILENAME = "filter.xml";

	/**
	 * Same pattern as favorites: a missing file with no backup fetches the default filter through
	 * API and saves it at once.
	 */
	public static synchronized ArrayList<Provider> loadFilter(Context ctx)
	{
		ArrayList<Provider> filter = null;

		try
		{
			try
			{
				FileInputStream in = openFileInput(ctx, FILTER_FILENAME);
				try { filter = Parser.parseProviders(in); }
				finally { in.close(); }
			}
			catch (FileNotFoundException x)
			{
				// Première fois : on télécharge le filtre par défaut depuis le site
				filter = API.getDefaultFilter(ctx);
				saveFilter(ctx, filter);
			}
		}
		catch (Exception x)
		{
			Log.e(x);
			Activity.makeToast(ctx, Log.getThrowableString(x));
			filter = null;
		}

		return filter;
	}

	public static synchronized void saveFilter(Context ctx, ArrayList<Provider> filter)
	{
		try
		{
			if (filter == null)
			{
				backupFile(ctx, FILTER_FILENAME);
			}
			else
			{
				FileOutputStream out = openFileOutput(ctx, FILTER_FILENAME);
				try { Writer.writeProviders(out, filter); }
				finally { out.close(); }
			}
		}
		catch (Exception x)
		{
			Log.e(x);
			Activity.makeToast(ctx, Log.getThrowableString(x));
		}
	}

	/*
	 * Tutoriaux: HashSet<Integer=res ID de la descriptions du tutoriel>
	 */

	private static final String TUTORIAL_FLAGS_FILENAME = "tutorials.props";

	/**
	 * The file holds resource entry names, one per line, which are resolved here back to string
	 * resource ids. Names that no longer resolve give 0 and are skipped.
	 */
	public static synchronized HashSet<Integer> loadTutorialFlags(Context ctx)
	{
		HashSet<Integer> flags = null;

		try
		{
			flags = new HashSet<Integer>();

			try
			{
				FileInputStream in = openFileInput(ctx, TUTORIAL_FLAGS_FILENAME);
				try
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
					Resources r = ctx.getResources();
					String line;
					int id;

					for (;;)
					{
						line = br.readLine();
						if (line == null) break;
						id = r.getIdentifier(line, "string", ctx.getPackageName());
						if (id != 0) flags.add(id);
					}
				}
				finally { in.close(); }
			}
			catch (FileNotFoundException x)
			{
				// Première fois, il n'aura pas de fichier !
			}
		}
		catch (Exception x)
		{
			Log.e(x);
			Activity.makeToast(ctx, Log.getThrowableString(x));
			flags = null;
		}

		return flags;
	}

	public static synchronized void saveTutorialFlags(Context ctx, HashSet<Integer> flags)
	{
		try
		{
			if (flags == null)
			{
				backupFile(ctx, TUTORIAL_FLAGS_FILENAME);
			}
			else
			{
				FileOutputStream out = openFileOutput(ctx, TUTORIAL_FLAGS_FILENAME);
				try
				{
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
					Resources r = ctx.getResources();

					// Names are written instead of numeric ids, which Android can reassign between
					// builds. Ids that have no resource entry are dropped without error.
					for (int id : flags)
					{
						try
						{
							bw.write(r.getResourceEntryName(id));
							bw.newLine();
						}
						catch (Resources.NotFoundException x)
						{
							// On n'enregistre pas un flag non référencé par les ressources !
						}
					}

					bw.flush();
				}
				finally { out.close(); }
			}
		}
		catch (Exception x)
		{
			Log.e(x);
			Activity.makeToast(ctx, Log.getThrowableString(x));
		}
	}
}
