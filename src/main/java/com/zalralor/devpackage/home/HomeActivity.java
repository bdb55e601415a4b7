/*
 * On launch, starts the batch download unless the "batchDownloadFinished" preference is set. It
 * then fetches the music feed and lists each track as "title - artist". A tap passes the whole
 * track list and the tapped index to MediaPlayerHelper to play as a playlist.
 */
package com.zalralor.devpackage.home;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalralor.app_93314.R;
import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.mediaplayer.MediaPlayerHelper;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: starts the batch download until it has once finished, and lists the music feed,
 * whose rows a tap plays as the playlist.
 */
public class HomeActivity extends AppCompatActivity {

	/**
	 * Starts empty and is replaced by the feed's rows, which keeps list positions aligned with
	 * track indexes.
	 */
	private List<DataRow> tracks = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Checked on every launch, so the download starts each time until something sets the
		// preference to true.
		if (!PreferenceManager.get().getBoolean("batchDownloadFinished")) {
			BatchDownloadManager.get().start(this);
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Works because adapter rows are added in the same order as tracks, so position is
				// the track's index.
				new MediaPlayerHelper().playPlaylist(tracks, position);
			}
		});
		// The sid "0" gives base url + "music/0.json".
		DataAccess.newInstance().getFreshData(ConfigManager.get().getMusicUrl("0"), AppSections.MUSIC,
				new OnDataReadyAdapter() {
					@Override
					public void onDataReady(Object model, String type, Object param) {
						tracks = ((AbstractDataRowModel) model).getData();
						for (DataRow track : tracks) {
							adapter.add(Strings.build(track.getValue(R.string.K_TITLE), " - ",
									track.getValue(R.string.K_ARTIST)));
						}
					}
				}, null);
	}
}
