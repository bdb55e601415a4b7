/*
 * Builds Transactions and numbers them from one static counter shared by every caller. The
 * url-and-feed-type overload makes a DataFeed transaction through the synchronized overload, then
 * sets its feed type. resetIdGenerator puts the counter back to 0, so the next transaction gets id
 * 0.
 */
package com.zalralor.batchdownload;

/**
 * Hands out transaction ids in creation order from the last reset, so that a transaction's id is
 * its position in the level it was created for.
 */
public class Factory {

	private static int nextId;

	public static Transaction newTransaction(String url, String feedType) {
		Transaction t = newTransaction(url, Type.DataFeed);
		t.setFeedType(feedType);
		return t;
	}

	public static synchronized Transaction newTransaction(String url, Type type) {
		Transaction t = new Transaction();
		t.setUrl(url);
		t.setType(type);
		// Post-increment hands out the current value. After a reset the ids run 0, 1, 2, and the
		// synchronized methods keep two threads from getting the same id.
		t.setId(nextId++);
		return t;
	}

	public static synchronized void resetIdGenerator() {
		nextId = 0;
	}
}
