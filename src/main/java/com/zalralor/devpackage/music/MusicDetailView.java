/*
 * Implemented by MusicDetailActivity, which MusicDetailPresenter calls back.
 */
package com.zalralor.devpackage.music;

import com.zalralor.framework.BaseMvpView;
import com.zalralor.models.DataRow;

public interface MusicDetailView extends BaseMvpView {

	void showDetail(DataRow track);
}
