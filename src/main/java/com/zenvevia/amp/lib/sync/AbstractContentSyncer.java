/*
 * Pulls the rows of one local table from a web service, page by page, and writes them into the
 * local database. The revision-based syncWebService overload picks a starting revision and calls
 * the other overload. That overload builds each page URL, gets a JsonReader from HttpAmpService
 * and has getResponse parse it into a response object chosen by table name. handleResponse then
 * applies each page inside a locked transaction, and item rows also lose their cached html files.
 * Once every page is done, a positive server revision is saved through updateMaxRevisionNumber.
 * Subclasses supply database setup, revision storage and user-data sync through the abstract
 * methods.
 */
package com.zenvevia.amp.lib.sync;

import android.content.ContentValues;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.ServiceToTableMap;
import com.zenvevia.amp.lib.TableToServiceNameMap;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.transfer.AbstractResponseTO;
import com.zenvevia.amp.lib.transfer.AppDomainSettingsResponseTO;
import com.zenvevia.amp.lib.transfer.EventResponseTO;
import com.zenvevia.amp.lib.transfer.ImageResponseTO;
import com.zenvevia.amp.lib.transfer.ItemExtraPropertyResponseTO;
import com.zenvevia.amp.lib.transfer.ItemKeywordResponseTO;
import com.zenvevia.amp.lib.transfer.ItemLocationResponseTO;
import com.zenvevia.amp.lib.transfer.ItemRelationshipResponseTO;
import com.zenvevia.amp.lib.transfer.ItemResponseTO;
import com.zenvevia.amp.lib.transfer.KeywordResponseTO;
import com.zenvevia.amp.lib.transfer.LocationResponseTO;
import com.zenvevia.amp.lib.transfer.LookupResponseTO;
import com.zenvevia.amp.lib.transfer.ObjectTO;
import com.zenvevia.amp.lib.transfer.SponsorOrderResponseTO;
import com.zenvevia.amp.lib.transfer.SponsorResponseTO;
import com.zenvevia.amp.lib.transfer.StaticSponsorResponseTO;
import com.zenvevia.amp.lib.transfer.SurveyAnswerResponseTO;
import com.zenvevia.amp.lib.transfer.SurveyQuestionResponseTO;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.conn.ConnectTimeoutException;

public abstract class AbstractContentSyncer
{
	/**
	 * *********************************************************************************
	 * Constants
	 * *********************************************************************************
	 */
	private static final String TAG = "AbstractContentSyncer";
	/**
	 * Page size used when numItems is still 0 at the start of a sync.
	 */
	private static final int DEFAULT_NUM_ITEMS = 200;
	private static final int PRX_NUM_ITEMS = 128;

	private static final Logger logger = Logger.getLogger(AbstractContentSyncer.class.getName());

	/**
	 * *********************************************************************************
	 * State
	 * *********************************************************************************
	 */
	private DatabaseService database;
	/**
	 * Page size appended to paged URLs; 0 means unset and is replaced by DEFAULT_NUM_ITEMS on the
	 * first sync.
	 */
	private int numItems;
	/**
	 * Built on first use by getGsonParser and reused after that.
	 */
	private Gson myGsonParser;
	public static boolean moreResults;

	@Inject
	protected ServiceToTableMap serviceToTableMap;

	/**
	 * *********************************************************************************
	 * Constructors
	 * *********************************************************************************
	 */
	public AbstractContentSyncer()
	{
		// setupDatabase is abstract and runs from this constructor, so a subclass's version
		// executes before that subclass's own field initializers and constructor body.
		setupDatabase();
	}

	/**
	 * Repeats the constructor's database setup, so the subclass's setupDatabase decides what is
	 * rebuilt.
	 */
	public void reset()
	{
		Log.d(TAG, "RESET");

		setupDatabase();

		Log.d(TAG, "done reset");
	}

	/**
	 * *********************************************************************************
	 * Member Functions
	 * *********************************************************************************
	 */
	public void setDatabase(final DatabaseService database)
	{
		this.database = database;
	}

	public DatabaseService getDatabase()
	{
		return database;
	}

	public void setNumItems(final int numItems)
	{
		this.numItems = numItems;
	}

	public int getNumItems()
	{
		return numItems;
	}

	public void setServiceToTableMap(final ServiceToTableMap serviceToTableMap)
	{
		this.serviceToTableMap = serviceToTableMap;
	}

	/**
	 * Service kinds returned by getServiceType and passed to getMaxRevNumber and
	 * TableToServiceNameMap.
	 */
	public static final int SERVICE_TYPE_EVENT = 2;
	public static final int SERVICE_TYPE_NONEVENT = 1;
	public static final int SERVICE_TYPE_NORMAL = 0;

	/**
	 * Only the service path decides the result, and tableName is not read. For example,
	 * "items/nonevent/%d" gives 1, "items/event/%d" gives 2, and "items/%d" gives 0.
	 */
	public int getServiceType(final String tableName, final String service)
	{
		// determine if we are dealing with the non-event or event version of a
		// given service
		if (service.contains("/nonevent"))
		{
			return SERVICE_TYPE_NONEVENT;
		}
		else
		{
			if (service.contains("/event"))
			{
				return SERVICE_TYPE_EVENT;

			}
			else
			{
				return SERVICE_TYPE_NORMAL;
			}
		}
	}

	/**
	 * A server revision of 0 forces a full sync from revision 0 without reading the stored
	 * revision. Otherwise the subclass's stored revision for this service type becomes the
	 * starting point.
	 */
	public void syncWebService(final String tableName, final String service, final String serviceIdName, final String serviceRevisionName, final int serverRevisionNumber, final boolean paged)
	{
		int revisionNumber = 0;
		final int serviceType = getServiceType(tableName, service);

		if (serverRevisionNumber == 0)
		{
			syncWebService(tableName, service, serviceIdName, 0, 0, paged);
		}
		else
		{
			revisionNumber = getMaxRevNumber(serviceRevisionName, tableName, serviceType);
			syncWebService(tableName, service, serviceIdName, revisionNumber, serverRevisionNumber, paged);
		}
	}

	/**
	 * The first page of a sync is the only one that applies deletes. Each page is committed
	 * separately, so pages finished before a failure stay in the database.
	 */
	public void syncWebService(final String tableName, final String service, final String serviceIdName, final int revisionNumber, final int serverRevisionNumber, final boolean paged)
	{
		// flag for if another page / more results need to be fetched
		boolean morePages = false;
		int page = 0;
		long beginInstant = 0;
		int maxRevisionNumber = 0;

		final int serviceType = getServiceType(tableName, service);
		// The service path is a format pattern. For example, "items/%d" with revision 15 becomes
		// "items/15", and a pattern with no specifier ignores the revision.
		String baseServiceUrl = String.format(service, revisionNumber);
		logger.log(Level.CONFIG, "Syncing " + tableName + " with service: " + baseServiceUrl);
		Log.d(TAG, "Syncing " + tableName + " with service: " + baseServiceUrl + " revision:" + revisionNumber);

		// fall back to the default page size when none has been set
		if (numItems == 0)
		{
			numItems = DEFAULT_NUM_ITEMS;
		}

		do
		{
			// Build the service path
			final StringBuilder serviceUrl = new StringBuilder(baseServiceUrl);
			if (paged)
			{
				// For example, page 2 with 200 items turns "items/15" into "items/15/2/200".
				serviceUrl.append('/').append(page).append('/').append(numItems);
			}

			logger.log(Level.CONFIG, "url " + serviceUrl);

			// This timestamp is taken again after the reader opens, so the deserialize timing
			// leaves out the connection time.
			beginInstant = System.currentTimeMillis();
			// user-specific tables sync their local user data first
			if (tableName.equalsIgnoreCase("Geocache") || tableName.equalsIgnoreCase("ObjectiveMet") || tableName.equalsIgnoreCase("ChallengeStatus"))
			{
				// Runs before every page's request, not only the first one.
				syncUserData(tableName);
			}

			// create the HTTP call here
			final HttpAmpService httpService = getHttpService(serviceUrl.toString(), tableName);

			// When the connection fails or times out, the sync of this table stops without
			// recording a new revision.
			JsonReader reader = null;
			// A connect timeout is logged as an error and any other runtime failure as debug
			// output. In both cases reader stays null and the method returns.
			try
			{
				reader = httpService.getReader();
				beginInstant = System.currentTimeMillis();
			}
			catch (final ConnectTimeoutException e)
			{
				Log.e(TAG, "Problem with " + tableName, e);
			}
			catch (final RuntimeException e)
			{
				Log.d(TAG, "Problem with " + tableName, e);
			}
			if (reader == null)
			{
				return;
			}

			int responseSize = 0;
			final AbstractResponseTO response;
			// The finally block closes the reader even when parsing throws, and the parsing
			// exception still propagates to the caller.
			try
			{
				response = getResponse(tableName, reader, serviceIdName, service);
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch (final IOException e)
				{
					Log.e(TAG, "could not close " + tableName, e);
				}
			}

			double deserializeSeconds = (System.currentTimeMillis() - beginInstant) / 1000.0;

			beginInstant = System.currentTimeMillis();
			boolean doDeletes = false;
			// Only the first page's deleted list is applied. Deleted ids returned with later pages
			// are ignored.
			if (page == 0)
			{
				doDeletes = true;
			}

			// getResponse returns null for an unmatched table name. That page then counts as empty
			// and ends the loop.
			if (response == null)
			{
				Log.d(TAG, "response is null for table " + tableName);
			}
			else
			{
				final int maxRevisionNumberTemp = handleResponse(response, tableName, doDeletes);
				if (maxRevisionNumberTemp > maxRevisionNumber)
				{
					// only set the new max number if it is greater than
					// the last max we had so that we get the highest max [revision number]
					maxRevisionNumber = maxRevisionNumberTemp;
				}
				double handleResponseSeconds = (System.currentTimeMillis() - beginInstant) / 1000.0;

				responseSize = response.getAddedOrUpdated().size();
			}

			// The loop stops at the first page with no added or updated rows, and an unpaged
			// service runs only once. For example, 450 rows at size 200 fetch pages 0, 1 and 2
			// (200, 200 and 50 rows), then page 3 returns 0 and ends the loop. The short page 2
			// does not stop it.
			if (responseSize == 0)
			{
				morePages = false;
			}
			else
			{
				if (paged)
				{
					morePages = true;
					page++;
				}
			}

		}
		while (morePages);

		// The saved revision key comes from the table name and the service type worked out from
		// the URL.
		final String serviceName = TableToServiceNameMap.getServiceName(tableName, serviceType);
		Log.d(TAG, "new max revision number for " + tableName + " from service " + serviceName + ": " + serverRevisionNumber);
		// update the latest rev number; a sync at server revision 0 (the future events) leaves
		// the revision of the table's own sync in place
		if (serverRevisionNumber > 0)
		{
			updateMaxRevisionNumber(serviceName, serverRevisionNumber);
		}
	}

	/**
	 * Hook that subclasses can override to supply another HttpAmpService; tableName is only passed
	 * through.
	 */
	public HttpAmpService getHttpService(final String url, final String tableName)
	{
		Log.d(TAG, "creating regular httpService");
		return new HttpAmpService(url);
	}

	/**
	 * Matches the table name case-insensitively against a fixed set of names, and the match picks
	 * the transfer class Gson parses the reader into. Any other name returns null without reading
	 * the stream.
	 */
	public AbstractResponseTO getResponse(final String tableName, final JsonReader reader, final String serviceIdName, final String service)
	{
		AbstractResponseTO response = null;

		if (tableName.equalsIgnoreCase("Item"))
		{
			response = getGsonParser().fromJson(reader, ItemResponseTO.class);
		}
		else
		{
			if (tableName.equalsIgnoreCase("ItemExtraProperties"))
			{
				response = getGsonParser().fromJson(reader, ItemExtraPropertyResponseTO.class);
			}
			else
			{
				if (tableName.equalsIgnoreCase("Event"))
				{
					response = getGsonParser().fromJson(reader, EventResponseTO.class);
				}
				else
				{
					if (tableName.equalsIgnoreCase("AppDomainSettings"))
					{
						response = getGsonParser().fromJson(reader, AppDomainSettingsResponseTO.class);
					}
					else
					{
						if (tableName.equalsIgnoreCase("Image"))
						{
							response = getGsonParser().fromJson(reader, ImageResponseTO.class);
						}
						else
						{
							if (tableName.equalsIgnoreCase("ItemKeywords"))
							{
								response = getGsonParser().fromJson(reader, ItemKeywordResponseTO.class);
							}
							else
							{
								if (tableName.equalsIgnoreCase("ItemLocation"))
								{
									response = getGsonParser().fromJson(reader, ItemLocationResponseTO.class);
								}
								else
								{
									if (tableName.equalsIgnoreCase("ItemSubItem"))
									{
										response = getGsonParser().fromJson(reader, ItemRelationshipResponseTO.class);
									}
									else
									{
										if (tableName.equalsIgnoreCase("Keywords"))
										{
											response = getGsonParser().fromJson(reader, KeywordResponseTO.class);
										}
										else
										{
											if (tableName.equalsIgnoreCase("Location"))
											{
												response = getGsonParser().fromJson(reader, LocationResponseTO.class);
											}
											else
											{
												if (tableName.equalsIgnoreCase("SurveyAnswer"))
												{
													response = getGsonParser().fromJson(reader, SurveyAnswerResponseTO.class);
												}
												else
												{
													if (tableName.equalsIgnoreCase("SurveyQuestion"))
													{
														response = getGsonParser().fromJson(reader, SurveyQuestionResponseTO.class);
													}
													else
													{
														// Sponsors
														if (tableName.equalsIgnoreCase("Sponsor"))
														{
															response = getGsonParser().fromJson(reader, SponsorResponseTO.class);
														}
														else
														{
															if (tableName.equalsIgnoreCase("SponsorOrder"))
															{
																response = getGsonParser().fromJson(reader, SponsorOrderResponseTO.class);
															}
															else
															{
																if (tableName.equalsIgnoreCase("StaticSponsor"))
																{
																	response = getGsonParser().fromJson(reader, StaticSponsorResponseTO.class);
																}
																else
																{
																	if (tableName.equalsIgnoreCase("Lookup"))
																	{
																		response = getGsonParser().fromJson(reader, LookupResponseTO.class);
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * Throws on a null response. It returns the highest revision among the added or updated rows,
	 * or 0 when there are none.
	 */
	public int handleResponse(final AbstractResponseTO responseObj, final String tableName, boolean doDeletes)
	{

		logger.log(Level.CONFIG, "handleResponse:" + tableName);

		int maxRevisionNumber = 0;
		if (responseObj == null)
		{
			throw new RuntimeException("responseObj is null.");
		}

		long beginInstant = 0;
		beginInstant = System.currentTimeMillis();

		final List<?> addedOrUpdated = responseObj.getAddedOrUpdated();

		// item responses also purge their cached html files
		boolean doFilePurge = false;
		long result = 0;

		final boolean isItemResponse = responseObj instanceof ItemResponseTO;
		try
		{
			if (isItemResponse)
			{
				doFilePurge = true;
			}

			// The lock is taken before the transaction begins, and the finally block releases them
			// in reverse order even when a row fails.
			database.lock();

			database.beginTransaction();

			responseObj.getRevisionName();

			Log.d(TAG, "processing add/update results for " + tableName);
			for (int i = 0; i < addedOrUpdated.size(); i++)
			{
				// canonicalize runs before the revision and content values are read, so both see
				// the normalized item.
				ObjectTO item = (ObjectTO) addedOrUpdated.get(i);
				item.canonicalize();

				// For example, rows with revisions 5, 9 and 7 return 9.
				if (item.getRevision() > maxRevisionNumber)
				{
					maxRevisionNumber = item.getRevision();
				}

				final ContentValues values = item.asContentValues();

				// Each row is inserted or updated using its own content values, and doExtraDbWork
				// then runs inside the same transaction.
				result = database.insertOrUpdate(tableName, values);

				// extra stuff that must be done with the db
				item.doExtraDbWork();

				// The cached html file is purged only for item rows where insertOrUpdate returned
				// a nonzero result.
				if (result != 0 && doFilePurge)
				{
					// if we actually did the update then we need to purge file
					// cache file
					purgeFromFileCache(item.getId());
				}
			}
			if (doDeletes)
			{

				Log.d(TAG, "deleting tuples for " + tableName);
				final List<Integer> deleted = responseObj.getDeleted();
				for (int i = 0; i < deleted.size(); i++)
				{
					int itemId = deleted.get(i);

					// Each deleted id is matched against the _id column, passed as a string
					// argument.
					database.delete(tableName, "_id=?", Integer.toString(itemId));

					if (doFilePurge)
					{
						purgeFromFileCache(itemId);
					}
				}
				Log.d(TAG, tableName + " completed " + addedOrUpdated.size() + " inserts/updates and " + deleted.size() + " deletes");
			}
			else
			{
				Log.d(TAG, tableName + " completed " + addedOrUpdated.size() + " inserts/updates and NOT doing deletes");
			}

			// Reached only when every row succeeded. An exception skips it, so endTransaction runs
			// without the success mark.
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
			database.unlock();
		}

		final double handleResponseSeconds = (System.currentTimeMillis() - beginInstant) / 1000.0;

		return maxRevisionNumber;
	}

	/**
	 * UPPER_CAMEL_CASE maps a Java field such as itemId to the JSON key "ItemId".
	 */
	public Gson getGsonParser()
	{
		if (myGsonParser == null)
		{
			GsonBuilder builder = new GsonBuilder();

			builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
			myGsonParser = builder.create();
		}

		return myGsonParser;
	}

	/**
	 * Removes "<id>.html" from the app's files directory. It does nothing when there is no
	 * application context or no such file, and it throws when the delete fails, which aborts
	 * handleResponse's transaction.
	 */
	private void purgeFromFileCache(final long itemId)
	{
		if (LibraryApplication.context != null)
		{
			String path = LibraryApplication.context.getFilesDir().getAbsolutePath();

			String itemIdName = Long.toString(itemId);
			File file = new File(path + "/" + itemIdName + ".html");

			// check to see if this file system object exists
			boolean fileExists = file.exists();
			if (fileExists)
			{
				final boolean success = file.delete();
				if (!success)
				{
					throw new RuntimeException("failed to delete existing file in file cache. unable to continue.");
				}
			}
		}
	}

	/**
	 * Returns the stored revision a sync resumes from. It is called only when the server revision
	 * is nonzero.
	 */
	public abstract int getMaxRevNumber(final String serviceRevisionName, final String tableName, final int serviceType);

	public abstract void handleOldEvents(final int serverRevNumber);

	/**
	 * Called once per completed sync, and only when the server revision is positive.
	 */
	public abstract void updateMaxRevisionNumber(final String serviceName, final int serverRevisionNumber);

	/**
	 * Called before each page request, but only for the Geocache, ObjectiveMet and ChallengeStatus
	 * tables.
	 */
	public abstract void syncUserData(final String tableName);

	/**
	 * Called from the constructor and from reset.
	 */
	public abstract void setupDatabase();
}
