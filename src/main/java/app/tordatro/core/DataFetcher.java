/*
 * Downloads XML over HTTP and rewrites local database tables from it: canteens, their dishes,
 * additive lists, miscellaneous info entries, the list of official news feeds and each feed's
 * items. load is the one public entry point. It checks connectivity, picks a URL by method name,
 * downloads the body with downloadText and hands the text to the matching parse method. Each parse
 * method walks the document with an XmlPullParser, builds one model object per element and writes
 * it inside a single database transaction that is marked successful only after the last event was
 * read. Every load and parse method synchronizes on the single instance handed out by getInstance,
 * so only one of them runs at a time.
 */
package app.tordatro.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;

import app.database.DatabaseManager;
import app.database.MenuStore;
import app.database.MiscellaneousDao;
import app.database.NewsFeedDao;
import app.database.NewsItemDao;
import app.session.DateParser;
import app.session.DiagnosticLog;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Additive;
import de.dorsatro.tordatro.models.Canteen;
import de.dorsatro.tordatro.models.Dish;
import de.dorsatro.tordatro.models.Miscellaneous;
import de.dorsatro.tordatro.models.NewsFeed;
import de.dorsatro.tordatro.models.NewsItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Single shared instance; the constructor is private, so getInstance is the only way to obtain it.
 */
public class DataFetcher
{
	private static DataFetcher instance;
	/**
	 * Application context from TordaTroApplication, used for resources, system services and the
	 * DAO constructors.
	 */
	public Context context = null;
	/**
	 * Private preferences file "tordaTro"; the parse methods write last-update timestamps here
	 * only after a document was read to the end.
	 */
	private final SharedPreferences preferences;

	private DataFetcher()
	{
		context = TordaTroApplication.getAppContext();
		preferences = this.context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, then decodes all bytes with the
	 * platform default charset.
	 */
	private static String readStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		byte[] buffer = new byte[4096];
		int len = in.read(buffer);

		while (len != -1)
		{
			dos.write(buffer, 0, len);
			len = in.read(buffer);
		}

		return new String(baos.toByteArray());
	}

	/**
	 * Both the connect and the read timeout are 45 seconds; a timeout surfaces as
	 * SocketTimeoutException, which load maps to ServerUnavailable.
	 */
	public static String downloadText(String url) throws IOException
	{
		InputStream inputStream = null;
		String data = "";

		try
		{
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setReadTimeout(45000);
			conn.setConnectTimeout(45000);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");

			conn.connect();

			// get status code
			int code = conn.getResponseCode();

			// get stream
			inputStream = conn.getInputStream();
			// For status codes of 400 and above, getInputStream throws IOException, so error
			// responses never get here and load reports them as InvalidResponse.
			data = readStream(inputStream);

			// check for redirect status
			if (code >= 300 && code < 400)
			{
				// A 3xx that the connection did not follow by itself, such as a switch between
				// http and https, is fetched again from the Location header by recursion, and that
				// body replaces the one already read.
				data = downloadText(conn.getHeaderField("Location"));
			}
		}
		finally
		{
			// The stream is closed even when reading or the redirect call throws.
			if (inputStream != null)
			{
				inputStream.close();
			}
		}

		return data;
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized DataFetcher getInstance()
	{
		if (instance == null)
		{
			instance = new DataFetcher();
		}
		return instance;
	}

	/**
	 * getActiveNetworkInfo returns null when no network is active, which counts as unavailable
	 * just like a network that is present but not connected.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		return info != null && info.isConnected();
	}

	/**
	 * Sends a HEAD request and reports true only for status 200; any exception, including a bad
	 * URL or a timeout, yields false.
	 */
	private synchronized boolean urlExists(String URLName)
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
			con.setRequestMethod("HEAD");
			// With redirects off, a 301 or 302 counts as missing rather than being followed.
			con.setInstanceFollowRedirects(false);

			return con.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaces every stored additive with those in the document. Each additive takes the group
	 * number of the nearest additivesGroup element before it, or -1 if none came first.
	 */
	private synchronized void parseAdditives(String xmlData) throws IOException, XmlPullParserException
	{
		Additive additive = null;
		MenuStore menuStore = new MenuStore(context);
		int additiveGroup = -1;

		try
		{
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
			xmlParser.setInput(new ByteArrayInputStream(xmlData.getBytes("UTF-8")), "UTF-8");

			menuStore.open();

			// The delete and all inserts share one transaction, which is marked successful only
			// after the whole document was read.
			DatabaseManager.getInstance(context).beginTransaction();
			menuStore.deleteAdditives();

			int event = xmlParser.getEventType();
			String currentTag = "";
			while (event != XmlPullParser.END_DOCUMENT)
			{
				String name;
				switch (event)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = xmlParser.getName();
						currentTag = name;
						if (name.equals("additivesGroup"))
						{
							// parseInt throws NumberFormatException when the group attribute is
							// missing or not a number; the error is rethrown and load turns it
							// into UnableToParseData.
							additiveGroup = Integer.parseInt(xmlParser.getAttributeValue(null, "group"));
						}
						else if (name.equals("additive"))
						{
							additive = new Additive();
							additive.groupId = additiveGroup;
							additive.additiveId = xmlParser.getAttributeValue(null, "id");
							additive.icon = xmlParser.getAttributeValue(null, "icon");
						}
						break;
					case XmlPullParser.END_TAG:
						name = xmlParser.getName();
						currentTag = name;
						if (name.equals("additive"))
						{
							// Written on the closing tag, because the name only arrives in the
							// text between the tags.
							menuStore.insertAdditive(additive);
						}
						break;
					case XmlPullParser.TEXT:
						// Text belongs to currentTag, which closing tags also update. Text that is
						// empty after trimming, such as the whitespace between elements, is
						// skipped.
						String data = xmlParser.getText().trim();
						if (additive != null && data != null && data.length() > 0)
						{
							switch (currentTag)
							{
								case "additive":
									additive.name = data;
									break;

							}
						}
						break;
				}
				event = xmlParser.next();
			}

			DatabaseManager.getInstance(context).setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// Rethrown after logging; the finally block still ends the transaction and closes the
			// store.
			throw e;
		}
		finally
		{
			DatabaseManager.getInstance(context).endTransaction();
			menuStore.close();
		}
	}

	/**
	 * Replaces every stored canteen with those in the document. Opening hours are collected per
	 * weekday and attached when the businessHours element closes.
	 */
	private synchronized void parseCanteens(String xmlData) throws IOException, XmlPullParserException
	{
		Canteen canteen = null;
		MenuStore menuStore = new MenuStore(context);
		// One entry per weekday, monday first; a day that is missing or empty stays "".
		ArrayList<String> businessHours = new ArrayList<>(Collections.nCopies(7, ""));

		try
		{
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
			xmlParser.setInput(new ByteArrayInputStream(xmlData.getBytes("UTF-8")), "UTF-8");

			menuStore.open();

			DatabaseManager.getInstance(context).beginTransaction();
			menuStore.deleteCanteens();

			int event = xmlParser.getEventType();
			String currentTag = "";
			while (event != XmlPullParser.END_DOCUMENT)
			{
				String name;
				switch (event)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = xmlParser.getName();
						currentTag = name;
						if (name.equals("canteen"))
						{
							canteen = new Canteen();
							canteen.canteenId = Integer.parseInt(xmlParser.getAttributeValue(null, "id"));
							// A fresh list per canteen, so hours from the previous canteen never
							// carry over to days this one leaves out.
							businessHours = new ArrayList<>(Collections.nCopies(7, ""));
						}
						break;
					case XmlPullParser.END_TAG:
						name = xmlParser.getName();
						currentTag = name;
						if (name.equals("canteen"))
						{
							// If a canteen has no businessHours element, it is inserted without
							// the list being assigned.
							menuStore.insertCanteen(canteen);
						}
						else if (name.equals("businessHours") && canteen != null)
						{
							// Assigns the list object itself; the next canteen start creates a new
							// list, so this reference is not overwritten later.
							canteen.businessHours = businessHours;
						}
						break;
					case XmlPullParser.TEXT:
						String data = xmlParser.getText().trim();
						if (canteen != null && data != null && data.length() > 0)
						{
							switch (currentTag)
							{
								case "name":
									canteen.name = data;
									break;
								case "street":
									canteen.street = data;
									break;
								case "zipcode":
									canteen.zipcode = data;
									break;
								case "city":
									canteen.city = data;
									break;
								case "latitude":
									// Double.valueOf throws NumberFormatException on text that is
									// not a number, which aborts the whole document.
									canteen.latitude = Double.valueOf(data);
									break;
								case "longitude":
									canteen.longitude = Double.valueOf(data);
									break;
								case "website":
									canteen.website = data;
									break;
								case "photoURL":
									canteen.photo = data;
									break;
								case "menuURL":
									canteen.menuURL = data;
									break;
								case "monday":
									businessHours.set(0, data);
									break;
								case "tuesday":
									businessHours.set(1, data);
									break;
								case "wednesday":
									businessHours.set(2, data);
									break;
								case "thursday":
									businessHours.set(3, data);
									break;
								case "friday":
									businessHours.set(4, data);
									break;
								case "saturday":
									businessHours.set(5, data);
									break;
								case "sunday":
									businessHours.set(6, data);
									break;

							}
						}
						break;
				}
				event = xmlParser.next();
			}

			DatabaseManager.getInstance(context).setTransactionSuccessful();
			// The timestamp is written only when the loop finished without throwing.
			preferences.edit().putLong("Canteen_Last_Update", System.currentTimeMillis()).apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			throw e;
		}
		finally
		{
			DatabaseManager.getInstance(context).endTransaction();
			menuStore.close();
		}
	}

	/**
	 * Replaces the stored dishes of one canteen only; dishes of other canteens stay untouched.
	 * Each dish's additive ids are resolved against additives already stored, so additive data
	 * must be loaded first or the lists come out empty.
	 */
	private synchronized void parseDishes(String xmlData, int canteenId) throws IOException, ParseException, XmlPullParserException
	{
		Dish dish = null;
		MenuStore menuStore = new MenuStore(context);
		int additiveGroup = -1;
		ArrayList<String> dishAdditives = new ArrayList<>();

		try
		{
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
			xmlParser.setInput(new ByteArrayInputStream(xmlData.getBytes("UTF-8")), "UTF-8");

			menuStore.open();

			DatabaseManager.getInstance(context).beginTransaction();
			// Deletes by canteenId, so loading one canteen's menu leaves the others in place.
			menuStore.deleteDishes(canteenId);

			int event = xmlParser.getEventType();
			String currentTag = "";
			while (event != XmlPullParser.END_DOCUMENT)
			{
				String name;
				switch (event)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = xmlParser.getName();
						currentTag = name;
						if (name.equals("dishes"))
						{
							// The additivesGroup attribute on the root dishes element applies to
							// every dish in the document; if it is missing, parseInt throws and
							// nothing is stored.
							additiveGroup = Integer.parseInt(xmlParser.getAttributeValue(null, "additivesGroup"));
						}
						else if (name.equals("dish"))
						{
							dish = new Dish();
							dish.canteenId = canteenId;
							dish.additivesGroupId = additiveGroup;
							dish.dishId = Integer.parseInt(xmlParser.getAttributeValue(null, "id"));
						}
						else if (name.equals("additives"))
						{
							// Reset at each additives element, so ids from an earlier dish are not
							// reused.
							dishAdditives = new ArrayList<>();
						}
						break;
					case XmlPullParser.END_TAG:
						name = xmlParser.getName();
						currentTag = name;
						if (name.equals("dish"))
						{
							menuStore.insertDish(dish);
						}
						else if (name.equals("additives") && dish != null)
						{
							// Keeps the order of the dish's ids and drops any id absent from the
							// group. Example: ids "1", "a", "2" against a stored group holding "a"
							// and "2" give [a, 2].
							ArrayList<Additive> additives = new ArrayList<>();
							ArrayList<Additive> additiveGroupList = menuStore.getAdditives(dish.additivesGroupId);
							for (String additiveId : dishAdditives)
							{
								for (Additive additive : additiveGroupList)
								{
									if (additive.additiveId.equals(additiveId))
									{
										additives.add(additive);
										break;
									}
								}
							}
							dish.additives = additives;
						}
						break;
					case XmlPullParser.TEXT:
						String data = xmlParser.getText().trim();
						if (dish != null && data != null)
						{
							if (data.length() > 0)
							{
								switch (currentTag)
								{
									case "name":
										dish.name = data;
										break;
									case "category":
										dish.category = data;
										break;
									case "priceGuest":
										dish.priceGuests = data;
										break;
									case "priceOfficial":
										dish.priceOfficials = data;
										break;
									case "priceStudent":
										dish.priceStudents = data;
										break;
									case "day":
										// Parsed as yyyy-MM-dd in the default time zone, so the
										// day is midnight local time; other formats throw
										// ParseException and abort the document.
										dish.day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(data));
										break;
									case "photo":
										dish.photo = data;
										break;
									case "additive":
										try
										{
											dishAdditives.add(data);
										}
										catch (Exception e)
										{
											DiagnosticLog.infoWithDetail("ParseDishDataForCanteen", "Unable to parse additive with id '" + data + "'");
										}
										break;
								}
							}
						}
						break;
				}
				event = xmlParser.next();
			}

			DatabaseManager.getInstance(context).setTransactionSuccessful();
			// The key carries the canteen id, so each canteen keeps its own last-update time.
			preferences.edit().putLong("Dish_Last_Update_" + canteenId, System.currentTimeMillis()).apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			throw e;
		}
		finally
		{
			DatabaseManager.getInstance(context).endTransaction();
			menuStore.close();
		}
	}

	/**
	 * Replaces every stored miscellaneous entry. Entries inherit the name and order of the section
	 * that encloses them, and the entry text is the element's own text.
	 */
	private synchronized void parseMiscellaneous(String xmlData) throws IOException, XmlPullParserException
	{
		MiscellaneousDao miscellaneousDao = new MiscellaneousDao(context);
		Miscellaneous miscellaneous = null;
		String sectionName = "";
		int sectionOrder = -1;
		try
		{
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
			xmlParser.setInput(new ByteArrayInputStream(xmlData.getBytes("UTF-8")), "UTF-8");

			miscellaneousDao.open();

			DatabaseManager.getInstance(context).beginTransaction();
			miscellaneousDao.deleteAll();

			String currentTag = "";
			int event = xmlParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				String name;
				switch (event)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = xmlParser.getName();
						currentTag = name;
						if (name.equals("section"))
						{
							// Section name and order stay set until the next section starts, and
							// every entry in between uses them.
							sectionName = xmlParser.getAttributeValue(null, "name");
							sectionOrder = Integer.parseInt(xmlParser.getAttributeValue(null, "order"));
						}
						else if (name.equals("entry"))
						{
							miscellaneous = new Miscellaneous();
							miscellaneous.name = sectionName;
							miscellaneous.order = sectionOrder;
							miscellaneous.entryName = xmlParser.getAttributeValue(null, "name");
							miscellaneous.entryOrder = Integer.parseInt(xmlParser.getAttributeValue(null, "order"));
							// Combines the section and entry order, e.g. section order 2 and entry
							// order 5 give "2_5".
							miscellaneous.uniqueID = miscellaneous.order + "_" + miscellaneous.entryOrder;
						}
						break;
					case XmlPullParser.END_TAG:
						name = xmlParser.getName();
						currentTag = name;
						if (name.equals("entry"))
						{
							// Inserted on the closing tag, after the entry text has been set.
							miscellaneousDao.insert(miscellaneous);
						}
						break;
					case XmlPullParser.TEXT:
						String data = xmlParser.getText().trim();
						if (miscellaneous != null && data != null && data.length() > 0)
						{
							switch (currentTag)
							{
								case "entry":
									miscellaneous.entryText = data;
									break;
							}
						}
						break;
				}
				event = xmlParser.next();
			}

			DatabaseManager.getInstance(context).setTransactionSuccessful();
			preferences.edit().putLong("Miscellaneous_Last_Update", System.currentTimeMillis()).apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			throw e;
		}
		finally
		{
			DatabaseManager.getInstance(context).endTransaction();
			miscellaneousDao.close();
		}
	}

	/**
	 * Merges one RSS or Atom document into the stored items of a feed. Items are matched to stored
	 * ones by link: matches are updated, new ones inserted, and stored items missing from the
	 * document are deleted. Any failure is logged and rethrown as UnableToParseData.
	 */
	private synchronized void parseNewsFeed(String xmlData, NewsFeed newsFeed) throws DataFetchException
	{
		NewsFeedDao newsFeedDao = new NewsFeedDao(context);
		NewsItemDao newsItemDao = new NewsItemDao(context);

		try
		{
			newsItemDao.open();
			newsFeedDao.open();

			DatabaseManager.getInstance(context).beginTransaction();

			// A user-added feed that has no title yet is inserted first, then read back by link,
			// so that its database id is known before items reference it.
			if (!newsFeed.officialFeed && (newsFeed.title == null || newsFeed.title.length() <= 0))
			{
				newsFeedDao.insert(newsFeed);

				newsFeed = newsFeedDao.getByLink(newsFeed.link);
			}

			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
			xmlParser.setInput(new ByteArrayInputStream(xmlData.getBytes("UTF-8")), "UTF-8");

			String currentTag = "";
			NewsItem item = null;
			// Stored items of this feed; the loop removes each one it matches, so whatever is left
			// at the end is no longer in the document.
			ArrayList<NewsItem> existingNews = newsItemDao.getByFeedId(newsFeed.id);
			String content = "";
			String summary = "";
			boolean insideElement = false;
			int event = xmlParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				String name;
				switch (event)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = xmlParser.getName();
						currentTag = name;
						// The flag keeps a nested item or entry tag from starting a second item
						// before the first closes.
						if (!insideElement && (name.equals("item") || name.equals("entry")))
						{
							insideElement = true;
							item = new NewsItem();
							item.newsFeedId = newsFeed.id;
							content = "";
							summary = "";
						}
						else if (insideElement)
						{
							if (name.equals("link"))
							{
								// Atom puts the link in an href attribute; RSS gives it as element
								// text, which the TEXT case uses only while no link is set yet.
								String link = xmlParser.getAttributeValue(null, "href");
								if (link != null && link.length() > 0)
								{
									item.link = link;
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						name = xmlParser.getName();
						currentTag = name;
						if (insideElement && (name.equals("item") || name.equals("entry")))
						{
							insideElement = false;

							// description or content takes precedence over summary
							if (content.length() > 0)
							{
								item.content = content;
							}
							else
							{
								item.content = summary;
							}

							// Html.fromHtml removes markup, then leading characters are skipped up
							// to the first letter or digit. Example: "» 3 new dishes" becomes "3
							// new dishes". If no letter or digit exists, startIndex stays 0 and
							// the whole text is kept.
							String strippedContent = Html.fromHtml(item.content).toString().trim();
							if (strippedContent.length() > 0)
							{
								int startIndex = 0;
								for (int i = 0; i < strippedContent.length(); ++i)
								{
									if (Character.isLetterOrDigit(strippedContent.charAt(i)))
									{
										startIndex = i;
										break;
									}
								}
								strippedContent = strippedContent.substring(startIndex);

								item.strippedContent = strippedContent;
							}

							// Each matched stored item is removed from existingNews so it survives
							// the delete loop after parsing. The parsed item takes the stored id
							// and read state, so the update writes the fresh fields.
							boolean oldItem = false;
							Iterator<NewsItem> it = existingNews.iterator();
							while (it.hasNext())
							{
								NewsItem loopItem = it.next();
								// Stored items without a link never match, so they are deleted
								// after parsing.
								if (loopItem.link != null && loopItem.link.equals(item.link))
								{
									item.id = loopItem.id;
									item.read = loopItem.read;
									oldItem = true;
									it.remove();

									break;
								}
							}

							if (oldItem)
							{
								newsItemDao.update(item);
							}
							else
							{
								newsItemDao.insert(item);
							}
						}
						break;
					case XmlPullParser.TEXT:
						String data = xmlParser.getText().trim();
						if (data.length() > 0)
						{
							if (insideElement)
							{
								switch (currentTag)
								{
									case "title":
										item.title = data;
										break;
									case "link":
										// An href already taken from an Atom link attribute wins
										// over the element text.
										if (item.link == null || item.link.length() <= 0)
											item.link = data;
										break;
									case "description":
										content = data;
										break;
									case "summary":
										summary = data;
										break;
									case "content":
										content = data;
										break;
									case "pubDate":
										if (data.length() > 0)
											item.date.setTime(DateParser.parseRfc(data));
										break;
									case "published":
										if (data.length() > 0)
											item.date.setTime(DateParser.parseIso(data));
										break;

								}
							}
							else if (currentTag.equals("title"))
							{
								// Any title text outside an item, usually the channel title,
								// renames the feed and stamps lastUpdate with the current time.
								newsFeed.title = data;
								newsFeed.lastUpdate.setTime(new Date());
								newsFeedDao.update(newsFeed);
							}
						}
						break;
				}
				event = xmlParser.next();
			}

			// These stored items were not matched by link in the document, so they are removed
			// within the same transaction.
			for (NewsItem oldItem : existingNews)
			{
				newsItemDao.deleteById(oldItem.id);
			}

			DatabaseManager.getInstance(context).setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			DiagnosticLog.warnWithDetail("NewsParser", "Could not parse feed: '" + newsFeed.link + "' Exception: " + e);

			// The original exception goes only to the stack trace and the diagnostic log; callers
			// see just the error type and the feed link.
			throw new DataFetchException(DataFetchException.ErrorType.UnableToParseData, "Could not parse feed: " + newsFeed.link);
		}
		finally
		{
			DatabaseManager.getInstance(context).endTransaction();
			newsFeedDao.close();
			newsItemDao.close();
		}
	}

	/**
	 * Syncs the official feeds with a list of feed links. Listed links not yet stored are inserted
	 * as official feeds. Official feeds no longer listed are deleted together with their items.
	 */
	private synchronized void parseNewsFeedList(String xmlData) throws IOException, XmlPullParserException
	{
		NewsFeedDao newsFeedDao = new NewsFeedDao(context);
		NewsItemDao newsItemDao = new NewsItemDao(context);

		try
		{
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
			xmlParser.setInput(new ByteArrayInputStream(xmlData.getBytes("UTF-8")), "UTF-8");

			newsFeedDao.open();
			DatabaseManager.getInstance(context).beginTransaction();
			// Official feeds before the update; each link found in the document removes its feed,
			// and the rest are deleted after the loop.
			ArrayList<NewsFeed> existingOfficialFeeds = newsFeedDao.getOfficial();
			String currentTag = "";
			String link = "";

			int event = xmlParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				String name;
				switch (event)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						currentTag = xmlParser.getName();
						break;
					case XmlPullParser.END_TAG:
						name = xmlParser.getName();
						currentTag = name;
						// link holds the most recent feed text and is not cleared between feed
						// elements; an empty link is skipped.
						if (name.equals("feed") && link.length() > 0)
						{
							// known feeds are kept, unknown ones are added
							if (newsFeedDao.getByLink(link) != null)
							{
								// The lookup by link finds stored feeds of any kind, but only
								// official ones are in this list, so a listed link that matches a
								// user feed leaves that feed as it is.
								Iterator<NewsFeed> ite = existingOfficialFeeds.iterator();
								while (ite.hasNext())
								{
									NewsFeed newsFeed = ite.next();
									if (newsFeed.link.equals(link))
									{
										ite.remove();
										break;
									}
								}
							}
							else
							{
								// The second argument marks the new feed as official.
								newsFeedDao.insertNew(link, true);
							}
						}
						break;
					case XmlPullParser.TEXT:
						String data = xmlParser.getText().trim();
						if (data.length() > 0)
						{
							switch (currentTag)
							{
								case "feed":
									link = data;
									break;
							}
						}
						break;
				}
				event = xmlParser.next();
			}

			newsItemDao.open();
			// Items are deleted before their feed, and newsItemDao is opened only here, where it
			// is first needed.
			for (NewsFeed newsFeed : existingOfficialFeeds)
			{
				newsItemDao.deleteByFeedId(newsFeed.id);
				newsFeedDao.deleteById(newsFeed.id);
			}

			DatabaseManager.getInstance(context).setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			throw e;
		}
		finally
		{
			DatabaseManager.getInstance(context).endTransaction();
			newsItemDao.close();
			newsFeedDao.close();
		}
	}

	/**
	 * Runs one download-then-parse cycle for the named method. Network and HTTP failures become
	 * ServerUnavailable on a socket timeout and InvalidResponse otherwise. An empty body is also
	 * InvalidResponse. Any parse failure that is not already a DataFetchException becomes
	 * UnableToParseData. An unknown method name downloads nothing, so it ends in InvalidResponse.
	 */
	public synchronized void load(String method, LinkedHashMap params) throws DataFetchException
	{
		// Checked first, so no network request is made without an active connection.
		if (!isNetworkAvailable(context))
		{
			throw new DataFetchException(DataFetchException.ErrorType.NoInternetConnection);
		}

		String xmlData = "";
		try
		{
			switch (method)
			{
				case "GetCanteenData":
					xmlData = downloadText(context.getString(R.string.xml_url) + "canteens.xml");
					break;
				case "GetDishData":
					// params must hold an Integer under "canteenId" for GetDishData and a NewsFeed
					// under "NewsFeed" for GetNewsFeedData; a missing key fails the cast or the
					// call, and that counts as a download failure.
					int canteenId = (int) params.get("canteenId");
					xmlData = downloadText(context.getString(R.string.xml_url) + "dishes_" + canteenId + ".xml");
					break;
				case "GetAdditiveData":
					xmlData = downloadText(context.getString(R.string.xml_url) + "additives.xml");
					break;
				case "GetNewsFeedListData":
					xmlData = downloadText(context.getString(R.string.newsfeed_list_url));
					break;
				case "GetNewsFeedData":
					NewsFeed newsFeed = (NewsFeed) params.get("NewsFeed");
					xmlData = downloadText(newsFeed.link);
					break;
				case "GetMiscellaneousData":
					// Base URL of the miscellaneous files, read from a string resource given by
					// its numeric id.
					String xmlDataURL = context.getString(2131755218);
					String defaultLanguage = context.getString(R.string.xml_defaultLanguage);
					String newLanguage = Locale.getDefault().getLanguage();

					// The device language is used only when it differs from the default and its
					// file answers HEAD with 200. Example: default "de", device "en", and
					// misc_en.xml exists, so misc_en.xml is fetched; otherwise misc_de.xml is.
					if (!defaultLanguage.equals(newLanguage) && urlExists(xmlDataURL + "/misc_" + newLanguage + ".xml"))
					{
						xmlData = downloadText(xmlDataURL + "/misc_" + newLanguage + ".xml");
					}
					else
					{
						xmlData = downloadText(xmlDataURL + "/misc_" + defaultLanguage + ".xml");
					}
					break;
			}
		}
		catch (Exception e)
		{
			// Only a socket timeout means ServerUnavailable; every other failure, including bad
			// URLs and HTTP error codes, is InvalidResponse.
			if (e instanceof SocketTimeoutException)
			{
				throw new DataFetchException(DataFetchException.ErrorType.ServerUnavailable);
			}
			else
			{
				throw new DataFetchException(DataFetchException.ErrorType.InvalidResponse);
			}
		}

		if (xmlData.length() <= 0)
		{
			throw new DataFetchException(DataFetchException.ErrorType.InvalidResponse);
		}

		try
		{
			switch (method)
			{
				case "GetCanteenData":
					parseCanteens(xmlData);
					break;
				case "GetDishData":
					int canteenId = (int) params.get("canteenId");
					parseDishes(xmlData, canteenId);
					break;
				case "GetAdditiveData":
					parseAdditives(xmlData);
					break;
				case "GetNewsFeedListData":
					parseNewsFeedList(xmlData);
					break;
				case "GetNewsFeedData":
					NewsFeed newsFeed = (NewsFeed) params.get("NewsFeed");
					parseNewsFeed(xmlData, newsFeed);
					break;
				case "GetMiscellaneousData":
					parseMiscellaneous(xmlData);
					break;
			}
		}
		catch (Exception e)
		{
			// parseNewsFeed already throws a DataFetchException, which passes through unchanged;
			// XML, number and date errors from the other parsers become UnableToParseData.
			if (e instanceof DataFetchException)
			{
				throw (DataFetchException) e;
			}
			else
			{
				throw new DataFetchException(DataFetchException.ErrorType.UnableToParseData);
			}
		}
	}
}
