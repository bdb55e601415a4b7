/*
 * Opens with the "title" and "thumbnail" extras. It sets the title text and loads the thumbnail
 * url into the photo view with Glide, showing the placeholder drawable until the image arrives.
 */
package com.zalralor.devpackage;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalralor.app_93314.R;
import com.zalralor.helpers.App;

/**
 * Shows the image of the extra thumbnail with the extra title.
 */
public class PhotoViewActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);
		((TextView) findViewById(R.id.photo_title)).setText(getIntent().getStringExtra("title"));
		// Glide is given the application context, so the request is not tied to this activity's
		// lifecycle.
		Glide.with(App.get()).load(getIntent().getStringExtra("thumbnail")).placeholder(R.drawable.placeholder)
				.into((ImageView) findViewById(R.id.photo));
	}
}
