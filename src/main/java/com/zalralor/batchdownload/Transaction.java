/*
 * Holds one download's request (url, Type, feed type, id) and its outcome (a completion flag,
 * result rows, a parsed model and a runnable for when it finishes). Every member is a plain getter
 * or setter.
 */
package com.zalralor.batchdownload;

import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One unit of batch download work: a data feed or an image.
 */
public class Transaction {

	private String url;
	private Type type = Type.DataFeed;
	private String feedType;
	private int id;
	/**
	 * Volatile, so a flag set on a worker thread is seen by a reader on another thread without
	 * extra locking.
	 */
	private volatile boolean complete;
	/**
	 * The list is final and has no setter, so callers add rows through the list that getResults
	 * returns.
	 */
	private final List<DataRow> results = new ArrayList<>();
	private Object dataModel;
	private Runnable finishedRunnable;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getFeedType() {
		return feedType;
	}

	public void setFeedType(String feedType) {
		this.feedType = feedType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public List<DataRow> getResults() {
		return results;
	}

	public Object getDataModel() {
		return dataModel;
	}

	public void setDataModel(Object dataModel) {
		this.dataModel = dataModel;
	}

	public Runnable getFinishedRunnable() {
		return finishedRunnable;
	}

	public void setFinishedRunnable(Runnable finishedRunnable) {
		this.finishedRunnable = finishedRunnable;
	}
}
