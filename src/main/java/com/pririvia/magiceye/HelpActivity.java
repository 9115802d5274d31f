/*
 * Shows the help screen: a body panel laid out for a 640x960 portrait design and scaled to fit the
 * screen, titles and paragraphs in the app font at sizes that scale the same way, and an ad
 * banner. The scale is the smaller of width/640 and height/960 after the screen dimensions are put
 * in portrait order. It stays 1 if display metrics are unavailable.
 */
package com.pririvia.magiceye;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HelpActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		float scaleHeight, scaleWidth, scale ;
		float camera_width = 640 , camera_height = 960 ;
		scale = 1 ;
		DisplayMetrics dm = null ;		
		int w = 640 ;
		int h = 960 ;
		
		try 
		{
			dm = getResources().getDisplayMetrics();
		} 
		catch (Exception ex) 
		{
			try 
			{
				ex.printStackTrace();
			} 
			catch (Exception ex2) 
			{
				ex2.printStackTrace();
			}
		}
		
		if(dm != null)
		{
			try 
			{
				w = dm.widthPixels ;
				h = dm.heightPixels ;
				// On a landscape 1280x800 screen the values swap to 800x1280, giving 800/640 =
				// 1.25 and 1280/960 ≈ 1.333, so scale = 1.25.
				if(w > h)
				{
					int tam = w ;
					w = h ;
					h = tam ;
				}
				
				// On 720x1280: 720/640 = 1.125 and 1280/960 ≈ 1.333, so scale = 1.125.
				scaleWidth = w / camera_width ;
				scaleHeight = h / camera_height ;
				
				if(scaleWidth > scaleHeight)
				{
					scale = scaleHeight ;
				}
				else
				{
					scale = scaleWidth ;
				}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
		
		LinearLayout v_body = (LinearLayout)findViewById(R.id.ll_body);
		// The cast requires ll_body to sit inside a RelativeLayout; with scale 1.125 the panel
		// becomes 720x1080 px, keeping the 2:3 design ratio.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v_body.getLayoutParams();
		lp.width = (int)(camera_width * scale);
       	lp.height = (int)(camera_height * scale);
       	v_body.setLayoutParams(lp);
		
		//Settign Ads
		//1. add Ad banner
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		//End addinng Ad banner
		
		//SEting font
		TextView tv_title = (TextView)findViewById(R.id.help_tv_title);
		TextView tv_title1 = (TextView)findViewById(R.id.help_tv_title1);
		TextView tv_title2 = (TextView)findViewById(R.id.help_tv_title2);
		TextView tv_title3 = (TextView)findViewById(R.id.help_tv_title3);
		TextView tv_title4 = (TextView)findViewById(R.id.help_tv_title4);
		
		TextView tv_body1 = (TextView)findViewById(R.id.help_tv_body1);
		TextView tv_body2 = (TextView)findViewById(R.id.help_tv_body2);
		TextView tv_body3 = (TextView)findViewById(R.id.help_tv_body3);
		TextView tv_body4 = (TextView)findViewById(R.id.help_tv_body4);
		
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/UTMCookies.ttf");
		
		tv_title.setTypeface(type);
		tv_title1.setTypeface(type);
		tv_title2.setTypeface(type);
		tv_title3.setTypeface(type);
		tv_title4.setTypeface(type);
		
		tv_body1.setTypeface(type);
		tv_body2.setTypeface(type);
		tv_body3.setTypeface(type);
		tv_body4.setTypeface(type);
		
		//Setting text size
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX,42 * scale);
		tv_title1.setTextSize(TypedValue.COMPLEX_UNIT_PX,30 * scale);
		tv_title2.setTextSize(TypedValue.COMPLEX_UNIT_PX,30 * scale);
		tv_title3.setTextSize(TypedValue.COMPLEX_UNIT_PX,30 * scale);
		tv_title4.setTextSize(TypedValue.COMPLEX_UNIT_PX,30 * scale);
		
		tv_body1.setTextSize(TypedValue.COMPLEX_UNIT_PX,30 * scale);
		tv_body2.setTextSize(TypedValue.COMPLEX_UNIT_PX,30 * scale);
		tv_body3.setTextSize(TypedValue.COMPLEX_UNIT_PX,30 * scale);
		tv_body4.setTextSize(TypedValue.COMPLEX_UNIT_PX,30 * scale);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
