/*
 * Shows a track from its "song" and "artist" extras at once, then replaces them with the detail
 * feed loaded through MusicDetailPresenter. It sets up a pager with a single Comments tab. Its
 * comment type "music" and the guid from the extras give the url that CommentsListFragment reads
 * and posts to.
 */
package com.zalralor.devpackage.music;

import android.os.Bundle;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalralor.app_93314.R;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.framework.TabPagerAdapter;
import com.zalralor.helpers.App;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.models.DataRow;

import butterknife.ButterKnife;

/**
 * A track's detail screen, opened with the extras guid, artist and song.
 */
public class MusicDetailActivity extends BaseDetailMvpActivity<MusicDetailView, MusicDetailPresenter>
		implements MusicDetailView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_detail);
		ButterKnife.bind(this);
		// itemId and commentType are set before the pager adds CommentsListFragment, which reads
		// them through the activity to build its url.
		itemId = getIntent().getStringExtra("guid");
		commentType = "music";
		init();
		initAppBar(true);
		viewPager = findViewById(R.id.pager);
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		adapter.addTab(getString(R.string.comments).toUpperCase(), new CommentsListFragment());
		viewPager.setAdapter(adapter);
		// setupWithViewPager creates the tabs from the adapter's titles, so the custom views can
		// only be set after this call.
		tabLayout.setupWithViewPager(viewPager);
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			tabLayout.getTabAt(i).setCustomView(R.layout.tab_view);
		}
		// Shows the extras first, so the title is visible before the feed arrives. A null extra
		// gives an empty text.
		showTitle(getIntent().getStringExtra("song"), getIntent().getStringExtra("artist"));
		getDetail();
	}

	@Override
	protected MusicDetailPresenter createPresenter() {
		return new MusicDetailPresenter();
	}

	@Override
	protected void getDetail() {
		presenter.loadDetail(itemId);
	}

	@Override
	public void showDetail(DataRow track) {
		showTitle(track.getValue(R.string.K_TITLE), track.getValue(R.string.K_ARTIST));
		// imageUrl holds the list-size image. The blurred header uses the detail-size url from the
		// same row.
		imageUrl = UrlUtils.getListImageUrl(track);
		Glide.with(App.get()).load(imageUrl).placeholder(R.drawable.placeholder).into(thumbnailIV);
		showGradient();
		setBlurredHeaderImage(UrlUtils.getDetailImageUrl(track));
	}

	@Override
	public String getController() {
		// GATrackingHelper maps this name to MUSIC_DETAIL, and App checks the same name in the
		// config sections.
		return "MusicViewController";
	}

	private void showTitle(String song, String artist) {
		title = song;
		titleTV.setText(song);
		descriptionTV.setText(artist);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(song);
	}
}
