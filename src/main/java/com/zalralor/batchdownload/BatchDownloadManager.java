/*
 * Downloads app content ahead of use in one background run: data feeds are fetched, the images
 * they point to are loaded, and a single notification reports the start, the progress and the end
 * or interruption of the run. For each configured section a prepare method puts a feed on the
 * first of three level lists and attaches a finished runnable that, when the feed arrives in
 * onDataReady, appends image and detail transactions to the next level. startTransactions runs the
 * levels in order: for each one a download thread walks the list while the runner thread polls
 * until every transaction in it is complete. totalWork grows as transactions are queued and
 * workDone as they finish, and their ratio drives the progress bar. The level lists, counters and
 * thread fields belong to the singleton, so every run shares them, and setupTransactions resets
 * them at its start.
 */
package com.zalralor.batchdownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalralor.app_93314.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.DownloadManager;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.L;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Extends OnDataReadyAdapter so that the instance itself is the listener passed to getFreshData;
 * onDataReady and onDataError receive the transaction id back as their param.
 */
public class BatchDownloadManager extends OnDataReadyAdapter {

	public static final String TAG = BatchDownloadManager.class.getName();

	/**
	 * Notification kinds passed to sendNotification.
	 */
	private static final int DOWNLOAD_STARTING = 0;
	private static final int DOWNLOAD_FINISHED = 1;
	private static final int DOWNLOAD_INTERRUPTED = 2;
	/**
	 * 300000 ms, passed to extendTimeout for every data feed request.
	 */
	private static final int TRANSACTION_TIMEOUT = 1000 * 60 * 5;// 5 minutes
	/**
	 * Created eagerly when the class loads, so the constructor's injection and channel setup need
	 * App.get() to be usable by the first access.
	 */
	private static final BatchDownloadManager INSTANCE = new BatchDownloadManager();
	private static final String CHANNEL_ID = "channel_batch_download";
	/**
	 * Size passed to getApplicationImageUrl for the application image.
	 */
	private static int IMG_WIDTH = 80, IMG_HEIGHT = 80;
	/**
	 * firstLevel to thirdLevel hold one section's transactions by depth; activeLevel points at the
	 * list being run so that callbacks can find a transaction by id; running holds data feeds
	 * awaiting a callback and is the throttle count; retries holds feeds that have already failed
	 * once. They are volatile because the runner, download and callback threads all read them.
	 */
	private volatile List<Transaction> activeLevel, firstLevel, secondLevel, thirdLevel, running, retries;
	/**
	 * Incremented on the download thread for images and on callback threads for feeds.
	 */
	private final AtomicInteger workDone = new AtomicInteger();
	/**
	 * Main-looper handler; every notification and progress update is posted through it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Grows during a run, because finished runnables queue more transactions while earlier levels
	 * are still running.
	 */
	private volatile int totalWork = 0;
	private ConfigManager confMan;
	private boolean isRunning;
	private Thread downloadThread, runnerThread;
	private NotificationManager mNotifyMgr;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Set when the runner thread begins; used only for the elapsed time logged at the end.
	 */
	private long startTimeMs;
	/**
	 * Filled by the injection in the constructor and used to load images.
	 */
	@Inject DownloadManager downloadManager;

	private Runnable updateProgress = new Runnable() {

		public void run() {
			// The ratio is rounded to two places before scaling, so for 37 of 120 it gives 0.3083,
			// rounded to 0.31, then 31.
			int p = new BigDecimal(workDone.get())
					.divide(new BigDecimal(totalWork), 2, BigDecimal.ROUND_HALF_UP)
					.multiply(new BigDecimal(100)).intValue();
			// Above 95 the bar keeps its last value until the finished notification removes it.
			if (p <= 95) {
				// mBuilder exists only after the first sendNotification call, which is posted to
				// this handler first.
				if(mBuilder!=null) {
					mBuilder.setProgress(100, p, false);
					// Uses the same id as sendNotification, so the notification is updated in
					// place.
					mNotifyMgr.notify(TAG.hashCode(), mBuilder.build());
				}
			}
		}
	};

	private BatchDownloadManager() {
		L.i(TAG, "BatchDownloadManager() construction");
		((App)App.get()).getComponent().inject(this);
		confMan = ConfigManager.get();
		mNotifyMgr = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; the same CHANNEL_ID is set on each
        // builder in sendNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String appName = App.get().getResources().getString(io.rover.R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }
	}

	public static BatchDownloadManager get() {
		return INSTANCE;
	}

	/**
	 * Returns at once; the whole run happens on runnerThread. Without a network nothing starts and
	 * no notification is shown.
	 */
	public void start(final Activity parentActivity) {
		// Don't bother if there isn't a connection
		if (Utils.isNetworkUp()) {
			runnerThread = ThreadFactory.newThread(new Runnable() {

				@Override
				public void run() {
					// Recorded on the runner thread for the elapsed time logged at the end.
					startTimeMs = System.currentTimeMillis();
					handler.post(new Runnable() {

						@Override
						public void run() {
							sendNotification(DOWNLOAD_STARTING);
						}
					});
					L.d(TAG, "Batch Download Starting");
					// isRunning becomes true only here, so a stop() call made before the runner
					// thread reaches this line does nothing.
					isRunning = true;
					setupTransactions();
				}
			}, Strings.build(TAG, "->runnerThread.start()"));
			// Low priority keeps the background run from competing with the UI.
			runnerThread.setPriority(Thread.MIN_PRIORITY);
			runnerThread.start();
		}
	}

	/**
	 * The interrupts end the runner thread's wait in beginLevelAndMonitor and stop the download
	 * thread's loop before its next transaction; setupTransactions then returns without posting a
	 * finished notification.
	 */
	public void stop() {
		if (isRunning) {
			// Drops progress updates already queued, so that they cannot redraw a bar on the
			// interrupted notification, which reuses mBuilder.
			handler.removeCallbacks(updateProgress);
			handler.post(new Runnable() {

				@Override
				public void run() {
					sendNotification(DOWNLOAD_INTERRUPTED);
				}
			});
			downloadThread.interrupt();
			runnerThread.interrupt();
			isRunning = false;
		}
	}

	/**
	 * The lists and the work counts are built fresh for each run. Categories go first, and each
	 * configured section then runs its own three levels. Miscellaneous images always run last.
	 */
	private void setupTransactions() {
		// Counters restart at zero, so progress and the final comparison cover this run only.
		workDone.set(0);
		totalWork = 0;
		firstLevel = new ArrayList<>();
		secondLevel = new ArrayList<>();
		thirdLevel = new ArrayList<>();
		// Synchronized because the download thread adds feeds and callback threads remove them.
		running = Collections.synchronizedList(new ArrayList<>());
		retries = new ArrayList<>();
		prepareCategories();
		// Categories run only when at least one tab maps to a category section.
		if (!firstLevel.isEmpty()) {
			startTransactions();
		}
		// Each block runs all three levels to completion before the next section is prepared, so
		// sections never overlap.
		if (confMan.hasSection("SpeakersViewController")) {
			prepareItems(5);
			startTransactions();
		}
		if (confMan.hasSection("DirectoryViewController")) {
			prepareItems(6);
			startTransactions();
		}
		if (confMan.hasSection("ItemsViewController")) {
			prepareItems(1);
			startTransactions();
		}
		if (confMan.hasSection("TourBusViewController") || confMan.hasSection("SessionsViewController")) {
			prepareTour();
			startTransactions();
		}
		if (confMan.hasSection("AttendeesViewController")) {
			prepareAttendees();
			startTransactions();
		}
		if (confMan.hasSection("DiscViewController")) {
			prepareDiscography();
			startTransactions();
		}
		if (confMan.hasSection("FavoritesViewController")) {
			prepareFavorites();
			startTransactions();
		}
		if (confMan.hasSection("FeaturesViewController")) {
			prepareFeatures();
			startTransactions();
		}
		if (confMan.hasSection("MusicViewController")) {
			prepareMusic();
			startTransactions();
		}
		if (confMan.hasSection("NewsViewController")) {
			prepareNews();
			startTransactions();
		}
		if (confMan.hasSection("PhotosViewController")) {
			preparePhotos();
			startTransactions();
		}
		if (confMan.hasSection("LocationsViewController")) {
			prepareLocations();
			startTransactions();
		}
		prepareMiscellaneous();
		startTransactions();
		// An interrupted run ends here: its notification already says so.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		// An image whose load throws and a feed that fails twice are completed without counting,
		// so any such failure leaves workDone below totalWork and the flag unset.
		if (workDone.get() == totalWork) {
			PreferenceManager.get().setBoolean("batchDownloadFinished", true);
		}
		long elapsedTimeMs = System.currentTimeMillis() - startTimeMs;
		// For example, 185000 ms gives 3 minutes and 5 seconds.
		long minutes = elapsedTimeMs / (1000 * 60);
		long seconds = (elapsedTimeMs % (1000 * 60)) / 1000;
		L.i(TAG, Strings.build("Batch download has finished in -> ", String.valueOf(minutes), " minutes, ", String
				.valueOf(seconds), " seconds"));
		handler.removeCallbacks(updateProgress);
		// isRunning is cleared on the main thread, after the finished notification is posted.
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendNotification(DOWNLOAD_FINISHED);
				isRunning = false;
			}
		});
	}

	/**
	 * activeLevel must point at the running list before its feeds return, because callbacks look
	 * transactions up in it. A level only starts once the previous one is complete, so the
	 * finished runnables of one level have filled the next before it runs.
	 */
	private void startTransactions() {
		activeLevel = firstLevel;
		beginLevelAndMonitor(activeLevel);
		activeLevel = secondLevel;
		beginLevelAndMonitor(activeLevel);
		activeLevel = thirdLevel;
		beginLevelAndMonitor(activeLevel);
		// The lists are emptied, not replaced, so the next section starts clean and the references
		// compared in buildLevelLogString stay valid.
		clearTransactions();
	}

	private void clearTransactions() {
		firstLevel.clear();
		secondLevel.clear();
		thirdLevel.clear();
	}

	// At this point we will (with multiple transactions) have a run queue of
	// levels that can be depicted like this:
	// current (level 1), level 2, level 3, etc
	// Let's at this point assume that as the current level runs (through
	// transactions) that we will spawn
	// more at the level below.
	// What are some reasons we may stall?
	// 1) Problem executing transaction (for example, major server
	// hiccups/connectivity)
	// 2) Some bugs exist where they shouldn't (ie: empty level that should have
	// items).
	private void beginLevelAndMonitor(List<Transaction> l) {
		// A run that stop() or checkNetwork() has interrupted starts no further level.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		// Starts the download thread and returns at once; this thread only polls.
		runTransactions(l);
		// An empty level counts as finished at once. The wait has no time limit and ends when
		// every transaction in the level is marked complete, or when the run is interrupted.
		while (!isLevelFinished(l)) {
			// Monitor levels flow
			// Someone check the levels
			try {
				// Completion is checked every three seconds.
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				// The interrupt is kept, so that the levels after this one are skipped too
				L.w(TAG, "Batch download manager interrupted", e);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private boolean isLevelFinished(List<Transaction> l) {
		for (Transaction t : l) {
			if (!t.isComplete()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * onDataReady and onDataError use a feed's id as its index in activeLevel, so a transaction's
	 * id has to match its position in the level that is running when its feed returns.
	 */
	private void runTransactions(final List<Transaction> l) {
		Factory.resetIdGenerator();
		downloadThread = ThreadFactory.newThread(new Runnable() {
			public void run() {
				// Finished runnables of this level add to the next list, not to the one being
				// walked here.
				for (Transaction t : l) {
					// Set by stop() or checkNetwork(); the remaining transactions of the level are
					// left unstarted.
					if (downloadThread.isInterrupted()) {
						return;
					}
					// Try to throttle to five concurrent transactions
					while (running.size() > 5) {
						Utils.sleep(250);
					}
					executeTransaction(t);
					// Checked after every transaction, so an outage is noticed within one
					// transaction of its start.
					checkNetwork();
				}
			}
		}, Strings.build(TAG, "-> runTransactions().downloadThread"));
		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
	}

	/**
	 * Synchronized because it is called from the download thread and, for retries, from
	 * onDataError on a callback thread.
	 */
	private synchronized void executeTransaction(Transaction t) {
		String url = t.getUrl();
		switch (t.getType()) {
		case DataFeed:
			// Added before the request so that the throttle counts it until a callback removes it.
			running.add(t);
			DataAccess dataAccess = DataAccess.newInstance();
			dataAccess.setSuspendTimeoutNotifications(true);
			// Timeout transactions after 5 minutes
			dataAccess.extendTimeout(TRANSACTION_TIMEOUT);
			// this is the listener, and the id comes back as param in onDataReady or onDataError,
			// where it is used to find the transaction and mark it complete.
			dataAccess.getFreshData(url, t.getFeedType(), this, t.getId());
			break;
		case Image:
			// Only download the image if it isn't already on disk
			if (!DataAccess.isOnDisk(t.getUrl())) {
				// A load that throws is logged and completed without counting work, unlike an
				// image already on disk, which counts.
				try {
					downloadManager.loadImage(t.getUrl());
					workDone.incrementAndGet();
					// Progress is refreshed on every fifth unit of work, for example at 5, 10 and
					// 15.
					if (workDone.get() % 5 == 0) {
						handler.post(updateProgress);
					}
				}
				catch(Exception ex) {
					L.e(TAG, ex.getMessage());
				}
				t.setComplete(true);
			}
			else {
				t.setComplete(true);
				workDone.incrementAndGet();
				if (workDone.get() % 5 == 0) {
					handler.post(updateProgress);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the download thread after each transaction. The network gets one five second grace
	 * period; if it is still down after that, the whole run ends, not just the level.
	 */
	private void checkNetwork() {
		// It's possible that one of the transactions has cut off the flow of
		// network so lets check it.
		if (!Utils.isNetworkUp()) {
			// Pause for 5 seconds in case the networks are having intermittent
			// issues
			Utils.sleep(1000 * 5);
		}
		// Check if the network is still down
		if (!Utils.isNetworkUp()) {
			// If it's still down, stop.
			handler.removeCallbacks(updateProgress);
			handler.post(new Runnable() {
				@Override
				public void run() {
					sendNotification(DOWNLOAD_INTERRUPTED);
					isRunning = false;
				}
			});
			// The download thread sees this before its next transaction. The runner thread ends
			// the run.
			downloadThread.interrupt();
			runnerThread.interrupt();
		}
	}

	@SuppressLint("InlinedApi")
	private void sendNotification(int type) {
		Context ctx = App.get();
		mBuilder = new NotificationCompat.Builder(ctx);
		mBuilder.setSmallIcon(R.drawable.ic_stat_notify_download);
		// The large icon is scaled to the platform's large notification icon width.
		int largeIconHeight = (int) ctx.getResources().getDimension(android.R.dimen.notification_large_icon_width);
		Bitmap bitmap = GraphicsHelper.getScaledBitmap(R.drawable.icon, largeIconHeight);
		mBuilder.setLargeIcon(bitmap);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setContentTitle(ctx.getString(R.string.content_download));
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(CHANNEL_ID);
        }
		String content = ctx.getString(R.string.downloading_all_content);
		// The start notification is ongoing and high priority, with an indeterminate bar until the
		// first progress update.
		if (type == DOWNLOAD_STARTING) {
			mBuilder.setOngoing(true);
			mBuilder.setPriority(Notification.PRIORITY_HIGH);
			mBuilder.setProgress(100, 0, true);
		} else if (type == DOWNLOAD_FINISHED) {
			content = ctx.getString(R.string.downloading_content_finished);
			mBuilder.setAutoCancel(true);
			mBuilder.setProgress(0, 0, false);
		} else if (type == DOWNLOAD_INTERRUPTED) {
			content = ctx.getString(R.string.downloading_content_interrupted);
			mBuilder.setAutoCancel(true);
			mBuilder.setProgress(0, 0, false);
		}
		mBuilder.setTicker(content);
		mBuilder.setContentText(content);
		Intent resultIntent = new Intent(ctx, HomeActivity.class);
		// Tapping brings HomeActivity to the front, reusing an existing instance instead of
		// stacking a new one.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx,0,resultIntent,0);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotifyMgr.notify(TAG.hashCode(), mBuilder.build());
	}

	/**
	 * Queues one categories feed per tab whose controller maps to a category section; the rows of
	 * each feed queue on the second level their featured image when present, their row image, and
	 * an items feed when both the id and its url are known.
	 */
	private void prepareCategories() {
		List<DataRow> tabData = confMan.getTabData();
		// Collect the section names of the tabs that map to a category section.
		List<String> sectionNames = new ArrayList<>();
		for(DataRow d : tabData) {
			String sectionName = ConfigManager.getSectionForCategory(d.getValue(R.string.K_TAB_CONTROLLER));
			if(!Utils.isEmpty(sectionName)) {
				sectionNames.add(sectionName);
			}
		}
		for (final String category : sectionNames) {
			// Build the categories url and pass.
			String url = confMan.getCategoriesUrl(category);
			final Transaction t = Factory.newTransaction(url, AppSections.CATEGORIES);
			firstLevel.add(t);
			// totalWork counts each transaction as it is queued, not as it runs.
			totalWork++;
			t.setFinishedRunnable(new Runnable() {
				@Override
				public void run() {
					List<DataRow> results = t.getResults();
					for (DataRow r : results) {
						// Add images from the current item result.
						String featuredImgUrl = r.getValue(R.string.K_FEATURED_IMAGE);
						if (!Utils.isEmpty(featuredImgUrl)) {
							secondLevel.add(Factory.newTransaction(featuredImgUrl, Type.Image));
							totalWork++;
						}
						secondLevel.add(Factory.newTransaction(r.getValue(R.string.K_ROW_IMAGE), Type.Image));
						totalWork++;
						// Add the items view for the current category.
						String cid = r.getValue(R.string.K_ID);
						String itemsUrl = confMan.getCategorizedSectionUrl(category, cid);
						if (!Utils.isEmpty(cid) && !Utils.isEmpty(itemsUrl)) {
							// This items feed has no finished runnable, so it is fetched but
							// queues nothing further.
							Transaction t = Factory.newTransaction(itemsUrl, "Items");
							secondLevel.add(t);
							totalWork++;
						}
					}
				}
			});
		}
	}

	/**
	 * Each attendee row queues its list image, plus its country flag when a country is set, all on
	 * the second level.
	 */
	private void prepareAttendees() {
		// We will use no sid for top level.
		String url = confMan.getAttendeesUrl("0");
		final Transaction t = Factory.newTransaction(url, AppSections.ATTENDEES);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow d : results) {
					// List image
					secondLevel.add(Factory.newTransaction(UrlUtils.getListImageUrl(d), Type.Image));
					totalWork++;
					// Flag
					String country = d.getValue(R.string.K_COUNTRY);
					if (!Utils.isEmpty(country)) {
						String flagUrl = confMan.getFlagUrl(country);
						secondLevel.add(Factory.newTransaction(flagUrl, Type.Image));
						totalWork++;
					}
				}
			}
		});
	}

	private void prepareNews() {
		String url = confMan.getNewsUrl(1, "0");
		final Transaction t = Factory.newTransaction(url, AppSections.NEWS);
		firstLevel.add(t);
		totalWork++;
		// Now grab the featured image
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				NewsModel news = (NewsModel) t.getDataModel();
				List<DataRow> results = t.getResults();
				for (DataRow d : results) {
					// Get the featured image
					String imgUrl = news.getFeaturedImageUrl();
					if (!Utils.isEmpty(imgUrl)) {
						secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
						totalWork++;
					}
					// And the icon image depending on news type
					String type = news.getType(d);
					// Twitter rows use the detail image as their icon; every other type uses the
					// list image.
					boolean isTwitter = NewsModel.NewsTypes.twitter.toString().equals(type);
					String iUrl = isTwitter ? UrlUtils.getDetailImageUrl(d) : UrlUtils.getListImageUrl(d);
					secondLevel.add(Factory.newTransaction(iUrl, Type.Image));
					totalWork++;
					// Next prepare the detail view data, it may hold a larger
					// image
					final Transaction detail = Factory.newTransaction(confMan.getNewsDetailUrl(d.getValue(R.string.K_GUID)),
                            AppSections.NEWS_DETAIL);
					secondLevel.add(detail);
					totalWork++;
					// Every row's detail feed is queued, but only Twitter details get a runnable,
					// which queues the list image of the detail's first row on the third level.
					if (isTwitter) {
						detail.setFinishedRunnable(new Runnable() {
							@Override
							public void run() {
								List<DataRow> detResults = detail.getResults();
								DataRow r = detResults.get(0);
								String twitImg = UrlUtils.getListImageUrl(r);
								thirdLevel.add(Factory.newTransaction(twitImg, Type.Image));
								totalWork++;
							}
						});
					}
				}
			}
		});
	}

	// Grab the detail image of each photo
	private void preparePhotos() {
		// Rows whose detail image url is empty are skipped.
		final Transaction t = Factory.newTransaction(confMan.getPhotosUrl("0"), AppSections.PHOTOS);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow photo : results) {
					String imgUrl = UrlUtils.getDetailImageUrl(photo);
					if(Utils.isEmpty(imgUrl)) continue;
					secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
					totalWork++;
					secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
					totalWork++;
				}
			}
		});
	}

	/**
	 * One image per row, taken from K_IMGURL; nothing reaches the third level.
	 */
	private void prepareFeatures() {
		final Transaction t = Factory.newTransaction(confMan.getFeaturesUrl("0"), AppSections.FEATURES);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow r : results) {
					secondLevel.add(Factory.newTransaction(r.getValue(R.string.K_IMGURL), Type.Image));
					totalWork++;
				}
			}
		});
	}

	// The large image comes from the detail feed.
	private void prepareLocations() {
		// Each row queues its icon image and its detail feed on the second level; the detail's
		// first row adds its image to the third.
		final Transaction t = Factory.newTransaction(confMan.getLocationsUrl(null, null, "0", null),
                AppSections.LOCATIONS);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow r : results) {
					secondLevel.add(Factory.newTransaction(r.getValue(R.string.K_ICON_IMGURL), Type.Image));
					totalWork++;
					final Transaction detail = Factory.newTransaction(confMan.getLocationsDetailUrl(r
							.getValue(R.string.K_ID)), AppSections.LOCATIONS_DETAIL);
					secondLevel.add(detail);
					totalWork++;
					detail.setFinishedRunnable(new Runnable() {
						@Override
						public void run() {
							List<DataRow> detResults = detail.getResults();
							DataRow myR = detResults.get(0);
							String imgUrl = myR.getValue(R.string.K_IMGURL);
							thirdLevel.add(Factory.newTransaction(imgUrl, Type.Image));
							totalWork++;
						}
					});
				}
			}
		});
	}

	/**
	 * One image per row on the second level.
	 */
	private void prepareFavorites() {
		final Transaction t = Factory.newTransaction(confMan.getFavoritesUrl("index", null),
                AppSections.FAVORITES);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow r : results) {
					secondLevel.add(Factory.newTransaction(r.getValue(R.string.K_IMGURL), Type.Image));
					totalWork++;
				}
			}
		});
	}

	/**
	 * Used for both the tour bus and the sessions section. Each row's detail feed is queued on the
	 * second level, and the first row of that detail supplies the flyer image for the third.
	 */
	private void prepareTour() {
		String url = confMan.getToursUrl("0", 1, "", "");
		final Transaction t = Factory.newTransaction(url, AppSections.TOUR);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow r : results) {
					String guid = r.getValue(R.string.K_GUID);
					final Transaction preview = Factory.newTransaction(confMan.getToursDetailUrl(guid),
                            AppSections.TOUR_DETAIL);
					secondLevel.add(preview);
					totalWork++;
					preview.setFinishedRunnable(new Runnable() {
						@Override
						public void run() {
							List<DataRow> previewResults = preview.getResults();
							DataRow pi = previewResults.get(0);
							String flyerImgUrl = pi.getValue(R.string.K_FLYER_IMAGE);
							thirdLevel.add(Factory.newTransaction(flyerImgUrl, Type.Image));
							totalWork++;
						}
					});
				}
			}
		});
	}

	// NOT USED
	private void prepareRoster() {
		final Transaction t = Factory.newTransaction(confMan.getRosterUrl("0"), AppSections.ROSTER);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow r : results) {
					secondLevel.add(Factory.newTransaction(r.getValue(R.string.K_HEADSHOT), Type.Image));
					totalWork++;
				}
			}
		});
	}

	/**
	 * Each row queues its cover image and its detail feed; the detail's first row queues its own
	 * cover image on the third level.
	 */
	private void prepareDiscography() {
		final Transaction t = Factory.newTransaction(confMan.getDiscographyUrl("0"),
                AppSections.DISCOGRAPHY);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow r : results) {
					secondLevel.add(Factory.newTransaction(r.getValue(R.string.K_CFIMAGE), Type.Image));
					totalWork++;
					final Transaction detail = Factory.newTransaction(confMan.getDiscographyDetailUrl(r
							.getValue(R.string.K_GUID)), "DiscographyDetailActivity");
					secondLevel.add(detail);
					totalWork++;
					detail.setFinishedRunnable(new Runnable() {
						@Override
						public void run() {
							List<DataRow> detResults = detail.getResults();
							String imgUrl = detResults.get(0).getValue(R.string.K_CFIMAGE);
							thirdLevel.add(Factory.newTransaction(imgUrl, Type.Image));
							totalWork++;
						}
					});
				}
			}
		});
	}

	/**
	 * theSection picks which items feed is fetched; setupTransactions calls this for three
	 * different sections.
	 */
	private void prepareItems(int theSection) {
		final Transaction t = Factory.newTransaction(confMan.getItemsUrl(theSection, "0"), "Items");
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow r : results) {
					secondLevel.add(Factory.newTransaction(r.getValue(R.string.K_IMG), Type.Image));
					totalWork++;
					// The detail feed is fetched on the next level for its image and description.
					final Transaction detail = Factory.newTransaction(confMan.getItemsDetailUrl(r
							.getValue(R.string.K_GUID)), AppSections.ITEMS_DETAIL);
					secondLevel.add(detail);
					totalWork++;
					detail.setFinishedRunnable(new Runnable() {
						@Override
						public void run() {
							List<DataRow> detResults = detail.getResults();
							String imgUrl = detResults.get(0).getValue(R.string.K_IMG);
							thirdLevel.add(Factory.newTransaction(imgUrl, Type.Image));
							totalWork++;
							// scrape for possible images (only images)
							final String description = detResults.get(0).getValue(R.string.K_DESCRIPTION);
							if (!TextUtils.isEmpty(description)) {
								// Captures the src value of each img tag, quoted either way; for
								// example <img alt="x" src='a.png'> gives a.png. Each non-empty
								// match is one more third-level image.
								Pattern p = Pattern
										.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*(?:>.*?</img>|>)");
								Matcher md = p.matcher(description);
								while (md.find()) {
									if(!TextUtils.isEmpty(md.group(1))){
										thirdLevel.add(Factory.newTransaction(md.group(1), Type.Image));
										totalWork++;
									}
								}
							}
						}
					});
				}
			}
		});
	}

	// NOT USED
	private void prepareMenus() {
		final Transaction t = Factory.newTransaction(confMan.getMenusUrl("index", null),
                AppSections.MENUS);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow r : results) {
					final Transaction section = Factory.newTransaction(confMan.getMenusUrl("section",
							r.getValue(R.string.K_GUID)), AppSections.MENUS_SECTION);
					firstLevel.add(section);
					totalWork++;
					section.setFinishedRunnable(new Runnable() {
						@Override
						public void run() {
							List<DataRow> results = t.getResults();
							for (DataRow r : results) {
								Transaction itemDetail = new Transaction();
								itemDetail.setFeedType(AppSections.MENUS_ITEM_DETAIL);
								itemDetail.setUrl(confMan.getMenusUrl("itemDetail", r
										.getValue(R.string.K_GUID)));
								firstLevel.add(itemDetail);
								totalWork++;
							}

						}
					});
				}
			}
		});
	}

	// NOT USED
	private void prepareTopUsers() {
		prepareTopUserFiltered(R.string.ALL);
		prepareTopUserFiltered(R.string.MONTHLY);
		prepareTopUserFiltered(R.string.WEEKLY);
		prepareTopUserFiltered(R.string.DAILY);
	}

	// NOT USED
	private void prepareTopUserFiltered(int filter) {
		String url = confMan.getTopUsersUrl(Keys.get(filter), 1);
		final Transaction t = Factory.newTransaction(url, AppSections.TOP_USERS);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				List<DataRow> results = t.getResults();
				for (DataRow r : results) {
					secondLevel.add(Factory.newTransaction(r.getValue(R.string.K_PROFILE_IMAGE), Type.Image));
					totalWork++;
				}
			}
		});
	}

	/**
	 * The header image is queued only when the model is present and has a non-empty header; each
	 * row's detail feed then supplies the list image of its first row for the third level.
	 */
	private void prepareMusic() {
		String url = confMan.getMusicUrl("0");
		final Transaction t = Factory.newTransaction(url, AppSections.MUSIC);
		firstLevel.add(t);
		totalWork++;
		t.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				MusicModel m = (MusicModel) t.getDataModel();
				if (m != null && !Utils.isEmpty(m.getHeader())) {
					secondLevel.add(Factory.newTransaction(m.getHeader(), Type.Image));
					totalWork++;
				}
				List<DataRow> results = t.getResults();
				for (DataRow r : results) {
					final Transaction mDetail = Factory.newTransaction(confMan.getMusicDetailUrl(r
							.getValue(R.string.K_GUID)), AppSections.MUSIC_DETAIL);
					secondLevel.add(mDetail);
					totalWork++;
					mDetail.setFinishedRunnable(new Runnable() {

						@Override
						public void run() {
							List<DataRow> mdr = mDetail.getResults();
							DataRow r = mdr.get(0);
							// Handle images
							String iUrl = UrlUtils.getListImageUrl(r);
							thirdLevel.add(Factory.newTransaction(iUrl, Type.Image));
							totalWork++;
						}
					});
				}
			}
		});
	}
	
	/**
	 * All entries are images on the first level, so the download thread loads them directly
	 * without callbacks: the application image at 80 by 80, plus every theme background url.
	 */
	private void prepareMiscellaneous() {
		String imgUrl = confMan.getApplicationImageUrl(IMG_WIDTH, IMG_HEIGHT);
		firstLevel.add(Factory.newTransaction(imgUrl, Type.Image));
		totalWork++;
		final List<String> bgUrls = ThemeManager.get().getBackgroundUrls();
		for(String url : bgUrls) {
			firstLevel.add(Factory.newTransaction(url, Type.Image));
			totalWork++;
		}
	}

	/**
	 * Compares list references, so it still reports correctly after clearTransactions; it returns
	 * just the prefix when activeLevel matches none of the three, as when it is null.
	 */
	private String buildLevelLogString() {
		StringBuilder b = new StringBuilder("Active Level: ");
		if (activeLevel == firstLevel) {
			b.append("1st level");
		} else if (activeLevel == secondLevel) {
			b.append("2nd level");
		} else if (activeLevel == thirdLevel) {
			b.append("3rd level");
		}
		return b.toString();
	}

	private void logWork() {
		// workDone is read without a lock, so the logged count may lag behind concurrent updates.
		L.d(TAG, Strings.build("Batch work done: ", String.valueOf(workDone), " of ", String.valueOf(totalWork)));
	}

	// Called when a transaction's data feed fails; retries it once
	@Override
	public void onDataError(Exception e, String type, Object param) {
		try {
			int id = (Integer) param;
			// The id is used as an index into the level that is running now.
			Transaction t = activeLevel.get(id);
			// Frees the throttle slot held by the failed request.
			running.remove(t);
			if (!retries.contains(t)) {
				L.w(TAG, "Retrying batch transaction: " + t.getUrl());
				retries.add(t);
				// Re-adds the transaction to running and sends a fresh request with the same id.
				executeTransaction(t);
			} else {
				L.e(TAG, "Batch transaction failed: " + t.getUrl());
				logWork();
				// A second failure completes the transaction without counting work, so the level
				// can still finish.
				t.setComplete(true);
				L.e(TAG, buildLevelLogString(), e);
				if (workDone.get() % 5 == 0) {
					handler.post(updateProgress);
				}
			}
		} catch (Exception ex) {
			// Lookup errors, such as a param that is not an Integer or an index out of range, are
			// only logged.
			L.e(TAG, buildLevelLogString(), ex);
		}
	}

	// Called when a transaction's data feed has loaded
	@Override
	public void onDataReady(Object m, String type, Object param) {
		Transaction t = null;
		try {
			// Counted before the lookup, so a feed is counted even when the code after this
			// throws.
			workDone.incrementAndGet();
			logWork();
			int id = (Integer) param;
			t = activeLevel.get(id);
			running.remove(t);
			if (m instanceof AbstractDataRowModel) {
				AbstractDataRowModel adrm = (AbstractDataRowModel) m;
				// Rows are appended to the transaction's results, which its finished runnable
				// reads next.
				t.getResults().addAll(adrm.getData());
				L.v(TAG, Strings.build("Model count: type=", type, ", count=", String.valueOf(t.getResults().size())));
			}
			t.setDataModel(m);
			Runnable r = t.getFinishedRunnable();
			if (r != null) {
				// Runs before setComplete so that the next level's transactions and their
				// totalWork are queued before the monitor can see this level as finished;
				// otherwise the next level could start before they were added.
				r.run();
			}
			t.setComplete(true);
			if (workDone.get() % 5 == 0) {
				handler.post(updateProgress);
			}
		} catch (Exception e) {
			// Errors from the lookup or from a finished runnable are logged together with the
			// active level. A transaction whose finished runnable threw (a detail feed with no
			// rows) is still marked complete, so the level can finish.
			L.e(TAG, buildLevelLogString(), e);
			if (t != null) {
				t.setComplete(true);
			}
		}
	}

}
