/*
 * Loads a track's detail feed for MusicDetailView.
 */
package com.zalralor.devpackage.music;

import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.BaseMvpPresenter;
import com.zalralor.models.DataRow;

import java.util.List;

public class MusicDetailPresenter extends BaseMvpPresenter<MusicDetailView> {

	/**
	 * Shows the first row of the track's detail feed.
	 */
	public void loadDetail(String guid) {
		// MUSIC_DETAIL is not one of the feed types DataAccess.parse models specially, so the
		// model is a plain AbstractDataRowModel.
		DataAccess.newInstance().getFreshData(ConfigManager.get().getMusicDetailUrl(guid), AppSections.MUSIC_DETAIL,
				new OnDataReadyAdapter() {
					@Override
					public void onDataReady(Object model, String type, Object param) {
						List<DataRow> rows = ((AbstractDataRowModel) model).getData();
						// Dropped when the view was detached before the reply came, or when the
						// feed has no rows.
						if (getView() != null && !rows.isEmpty()) {
							getView().showDetail(rows.get(0));
						}
					}
				}, null);
	}
}
