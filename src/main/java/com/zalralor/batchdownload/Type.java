/*
 * The two kinds of Transaction. A new Transaction is a DataFeed until setType changes it.
 */
package com.zalralor.batchdownload;

public enum Type {
	DataFeed, Image
}
