/*
 * A Dagger component that lists no modules. App creates it through the generated
 * DaggerAppComponent, and inject fills BatchDownloadManager's injected members.
 */
package com.zalralor.helpers;

import com.zalralor.batchdownload.BatchDownloadManager;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component
public interface AppComponent {

	void inject(BatchDownloadManager batchDownloadManager);
}
