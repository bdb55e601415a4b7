/*
 * Shows an item's comments as plain text rows and posts new comments to the same url. The url is
 * built from the hosting detail activity's comment type and guid, so the host must be a
 * BaseDetailMvpActivity. After each load or post it reports back to that activity: the comment
 * count, or the posted text.
 */
package com.zalralor.devpackage.comments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalralor.app_93314.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.models.DataRow;

import java.util.List;

/**
 * The comments of the detail screen's item, and the input that posts a new one.
 */
public class CommentsListFragment extends Fragment {

	private ArrayAdapter<String> adapter;
	private EditText input;
	private View progress;
	/**
	 * Set only after a successful load, so a failed load is retried by the next getComments call.
	 */
	private boolean loaded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comments, container, false);
		adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
		((ListView) view.findViewById(R.id.comments_list)).setAdapter(adapter);
		input = view.findViewById(R.id.comment_input);
		progress = view.findViewById(R.id.comments_progress);
		view.findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postComment();
			}
		});
		// Called with refresh false, so a view recreated after a successful load does not fetch
		// again.
		getComments(false, true);
		return view;
	}

	/**
	 * Without refresh, comments already loaded are kept.
	 */
	public void getComments(boolean refresh, boolean showProgress) {
		// A refresh reloads even when comments are loaded. A call before the first success always
		// fetches.
		if (loaded && !refresh) {
			return;
		}
		if (showProgress) {
			progress.setVisibility(View.VISIBLE);
		}
		DataAccess.newInstance().getFreshData(getCommentsUrl(), AppSections.COMMENTS, new OnDataReadyAdapter() {
			@Override
			public void onDataReady(Object model, String type, Object param) {
				loaded = true;
				progress.setVisibility(View.GONE);
				List<DataRow> comments = ((AbstractDataRowModel) model).getData();
				// Cleared before adding, so a refresh replaces the rows rather than appending to
				// them.
				adapter.clear();
				for (DataRow comment : comments) {
					adapter.add(comment.getValue(R.string.K_TEXT));
				}
				// The activity is read only while the fragment is added, so getActivity() is not
				// null inside that block.
				if (isAdded()) {
					getDetailActivity().updateCommentsCount(comments.size());
				}
			}

			@Override
			public void onDataError(Exception e, String type, Object param) {
				// The progress view is hidden but loaded stays unchanged, so a later call tries
				// again.
				progress.setVisibility(View.GONE);
			}
		}, null);
	}

	/**
	 * Focus is requested first because showSoftInput acts on the focused view.
	 */
	public void showKeyboard() {
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * An empty comment is not sent.
	 */
	private void postComment() {
		// Trimmed first, so input of only spaces counts as empty and sends nothing.
		final String text = input.getText().toString().trim();
		if (text.isEmpty()) {
			return;
		}
		DataAccess.newInstance().postData(getCommentsUrl(), text, AppSections.COMMENTS, new OnDataReadyAdapter() {
			@Override
			public void onDataReady(Object model, String type, Object param) {
				// Cleared only on success, so the text stays in the box for another try when
				// posting fails.
				input.setText("");
				if (isAdded()) {
					getDetailActivity().onCommentPostedSuccessfully(text);
				}
			}
		}, null);
	}

	private String getCommentsUrl() {
		// Example: comment type "music" and guid "g1" give base url + "comments/music/g1".
		return ConfigManager.get().getCommentsUrl(getDetailActivity().getCommentType(), getDetailActivity().getGuid());
	}

	private BaseDetailMvpActivity<?, ?> getDetailActivity() {
		return (BaseDetailMvpActivity<?, ?>) getActivity();
	}
}
