/*
 * Reads its item from the static CatagoryActivity.imageData and CatagoryActivity.index, which the
 * grid must set before this screen starts. It fills the description at once and shows the picture
 * only when HSLoadImage calls back.
 */
package com.pririvia.magiceye;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the full picture and description of the grid item at CatagoryActivity.index.
 */
public class ShowActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show);
		
		final ImageView iv_image = (ImageView)findViewById(R.id.iv_image);
		final ProgressBar pb_show = (ProgressBar)findViewById(R.id.pb_show);
		ImageData.ImageItem ii = CatagoryActivity.imageData.images.get(CatagoryActivity.index);
		((TextView)findViewById(R.id.tv_description)).setText(ii.description);
		
		// The full-size URL joins the list's link and the item's file name, e.g. .../images/1 +
		// "/" + green.png; the callback ignores its iv argument, fills iv_image and then hides the
		// progress bar.
		new HSLoadImage(CatagoryActivity.imageData.link + "/" + ii.linkimage, getApplicationContext()){
			@Override
			public void onLoadImageFinish(Bitmap bm, String image_link, ImageView iv) 
			{
				iv_image.setImageBitmap(bm);
				pb_show.setVisibility(View.GONE);
			}
		};
	}
}
