/*
 * Shows a grid of thumbnails for one of two image categories, picked by the "isVirtualImage"
 * intent extra, and pages more results in as the user scrolls. All steps meet in mHandler on the
 * main thread. hc_load sends a ServerConnect request whose callback posts hc_loadcomplet or
 * hc_loadfail. hc_loadcomplet builds a new adapter and starts a thread that fetches each thumbnail
 * through f_loadbitmap, and hc_notifygridview refreshes the grid. Scrolling to rest on the last
 * cell calls f_loadmore, whose result arrives as hc_addmore and is appended by f_addmore; server
 * results live in static fields, so a later instance of this activity shows them again without a
 * new request.
 */
package com.pririvia.magiceye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class CatagoryActivity extends Activity
{	
	/**
	 * The data the grid shows; rebuilt on every hc_loadcomplet with the server's base links and an
	 * empty item list that only grows as thumbnails finish loading.
	 */
	public static ImageData imageData;
	/**
	 * Last server result for category "1"; it is static, and onCreate reuses it when it has items,
	 * skipping the request.
	 */
	public static ImageData idVirtualImage;
	/**
	 * Last server result for category "2", kept and reused the same way.
	 */
	public static ImageData idIllustion;
	ProgressBar pb_load;
	/**
	 * Category id sent as the id parameter of each request: "1" when the extra isVirtualImage is
	 * true, "2" otherwise; it also picks which of the two static results hc_loadcomplet stores and
	 * walks.
	 */
	public static String cid = "1";
	/**
	 * Grid position of the last tapped cell, set just before ShowActivity starts; -1 until a tap.
	 */
	public static int index = -1;
	
	/**
	 * Message codes handled by mHandler.
	 */
	public static final int hc_loadcomplet = 1 ;
	public static final int hc_addmore = 2 ;
	public static final int hc_notifygridview = 3 ;
	public static final int hc_load = 4 ;
	public static final int hc_loadfail = 5 ;
	
	GridView gridView;
	/**
	 * Page size sent as the t parameter; page is sent as s and advances only in f_addmore.
	 */
	int numberiteminpage = 100 ;
	int page = 0 ;
	/**
	 * True until the first hc_notifygridview, which hides the progress bar and clears this flag so
	 * it happens once.
	 */
	public Boolean isLoading = true ;
	
	CatagoryAdapter cAdapter;
	
	/**
	 * Built in a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views; an exception in any case is printed and that
	 * message is dropped.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try 
			{
				switch (msg.what) 
				{
				case hc_loadcomplet:					
					// Only the base fields are copied; items are added one at a time after their
					// bitmap loads, so an item whose thumbnail fails to load never appears in the
					// grid.
					imageData = new ImageData();
					imageData.images = new ArrayList<ImageData.ImageItem>();
					
					if(cid == "1")
					{
						idVirtualImage = (ImageData) msg.obj;
						imageData.link = idVirtualImage.link;
						imageData.thumbnail = idVirtualImage.thumbnail;
						imageData.total = idVirtualImage.total;
					}
					else
					{
						idIllustion = (ImageData) msg.obj;
						imageData.link = idIllustion.link;
						imageData.thumbnail = idIllustion.thumbnail;
						imageData.total = idIllustion.total;
					}
					
					cAdapter = new CatagoryAdapter(getApplicationContext(), imageData);					 		
					gridView.setAdapter(cAdapter);
					
					// f_loadbitmap does database and network I/O, so the items are walked on a
					// separate thread and each result is handed back to the main thread.
					new Thread(new Runnable() {						
						@Override
						public void run() 
						{
							if(cid == "1")
							{
								for(ImageData.ImageItem ii : idVirtualImage.images)
								{
									// Same key form the adapter uses in hmBitmap, so getView finds
									// the bitmap there and starts no second download.
									String link = imageData.thumbnail + "/" + ii.linkthumbnail ;
									Bitmap bm = f_loadbitmap(getApplicationContext(), link);
									if(bm != null)
									{
										// The adapter's map and list change on the UI thread only,
										// ahead of the notify message.
										mHandler.post(new Runnable() {
											@Override
											public void run() 
											{
												cAdapter.hmBitmap.put(link, bm);
												cAdapter.imageData.images.add(ii);
											}
										});
										mHandler.sendMessage(mHandler.obtainMessage(hc_notifygridview));										
									}
								}
							}
							else
							{
								// Same loop for the category "2" result.
								for(ImageData.ImageItem ii : idIllustion.images)
								{
									String link = imageData.thumbnail + "/" + ii.linkthumbnail ;
									Bitmap bm = f_loadbitmap(getApplicationContext(), link);
									if(bm != null)
									{
										mHandler.post(new Runnable() {
											@Override
											public void run() 
											{
												cAdapter.hmBitmap.put(link, bm);
												cAdapter.imageData.images.add(ii);
											}
										});
										mHandler.sendMessage(mHandler.obtainMessage(hc_notifygridview));										
									}
								}
							}
						}
					}).start();
					break;
				case hc_addmore:					
					f_addmore((ImageData)msg.obj);
					break;
				// Sent once per loaded thumbnail, so the grid refreshes as each one arrives.
				case hc_notifygridview:	
					if(isLoading)
					{
						isLoading = false ;
						pb_load.setVisibility(View.GONE);
					}
					
					cAdapter.notifyDataSetChanged();
					break;
				case hc_load:							
					// The callback only turns the result into a message; a null result counts as
					// failure and leads to the retry dialog.
					ServerConnect mConnect = new ServerConnect() {						
						@Override
						public void F_Finish(ImageData idResult) 
						{
							if(idResult != null)
							{
								mHandler.sendMessage(mHandler.obtainMessage(hc_loadcomplet, idResult));
							}
							else
							{
								mHandler.sendMessage(mHandler.obtainMessage(hc_loadfail));
							}
						}
					};					
					// Asks for page number page with numberiteminpage items of category cid; on
					// the first load page is 0.
					mConnect.execute("http://www.imagehost.example/mobile/appvirtualimage/virtualimage.php?action=hsgetgmages&s=" 
										+ String.valueOf(page) + "&t=" + String.valueOf(numberiteminpage) + "&id=" + cid);
					break;
				case hc_loadfail:
					// Khoi tao doi tuong AlertDialog	
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(CatagoryActivity.this);	
					// Tao noi dung cho dialog	
					dlgAlert.setMessage("Can't connect to server!\n Try again. please!");	
					// Tao tieu de cho dialog	
					dlgAlert.setTitle("Load fail");				
					// Tao nut bam	
					dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
					@Override	
					public void onClick(DialogInterface dialog, int which) 
					{
						mHandler.sendMessage(mHandler.obtainMessage(hc_load));			 	 	
						dialog.dismiss();						
					}			
					});	
					// Not cancelable, so the user must press Ok, which sends hc_load again and
					// repeats the same request.
					dlgAlert.setCancelable(false);	
					dlgAlert.create().show();
					break ;
				default:
					break;
				}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}					
	};
	
	/**
	 * Appends a page to the adapter's list; a null or empty result changes nothing and leaves page
	 * as it is, so the next scroll asks for the same page again. Items added here get their
	 * thumbnails through the adapter's HSLoadImage, not the activity's loader thread. For example,
	 * with page 0 a scroll requests s=1; if it returns items, page becomes 1 and the next request
	 * uses s=2.
	 */
	public void f_addmore(ImageData imageData)
	{
		if(imageData != null &&  imageData.images != null && imageData.images.size() > 0)
		{
			cAdapter.imageData.images.addAll(imageData.images);
			
			Log.e("f_addmore", "count:" + String.valueOf(cAdapter.imageData.images.size()) + "---------");
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				cAdapter.notifyDataSetChanged();
			}
			else
			{				
				cAdapter.notifyDataSetChanged();
			}
			page++ ;
		}
	}
	
	/**
	 * Requests the page after page; a null result is dropped without a dialog, and until a result
	 * advances page each call requests that same page.
	 */
	public void f_loadmore()
	{
		ServerConnect mConnect = new ServerConnect() {						
			@Override
			public void F_Finish(ImageData idResult) 
			{
				if(idResult != null)
				{
					mHandler.sendMessage(mHandler.obtainMessage(hc_addmore, idResult));
				}				
			}
		};					
		mConnect.execute("http://www.imagehost.example/mobile/appvirtualimage/virtualimage.php?action=hsgetgmages&s=" 
							+ String.valueOf(page + 1) + "&t=" + String.valueOf(numberiteminpage) + "&id=" + cid);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catagory);
		
		// Fits a 640x960 portrait design to the screen: dimensions are swapped into portrait order
		// and the smaller of the two ratios becomes scale, which stays 1 when display metrics are
		// unavailable.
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
				if(w > h)
				{
					int tam = w ;
					w = h ;
					h = tam ;
				}
				
				// On 1080x1920: 1080/640 = 1.6875 and 1920/960 = 2, so scale = 1.6875 and the
				// title becomes 50 * 1.6875 = 84.375 px.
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
		
		pb_load = (ProgressBar)findViewById(R.id.pb_load);
		
		// Defaults to true, so an intent without the extra opens category "1".
		Boolean isVirtualImage = getIntent().getBooleanExtra("isVirtualImage", true);
		cid = (isVirtualImage)?"1":"2";
		//Hide help button
		if(!isVirtualImage)
		{
			ImageView iv_help = (ImageView)findViewById(R.id.iv_help);
			iv_help.setVisibility(View.GONE);			
		}
		//Seting font
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/UTMCookies.ttf");
		tv_title.setTypeface(type);
		//Setting text size
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX,50 * scale);
		//Setting title
		tv_title.setText((isVirtualImage)?R.string.title_magiceye:R.string.title_illustion);	
		//Create database image
		SQLiteDatabase db = openOrCreateDatabase("HSMagicEye", Context.MODE_PRIVATE, null);
		// Created here so the cache lookups in f_loadbitmap and HSLoadImage find the table; with
		// SELECT * the image blob is column 1, after link.
		db.execSQL("CREATE TABLE IF NOT EXISTS HSImages(link VARCHAR,image BLOB);");
		db.close();
		//Settign Ads
		//1. add Ad banner
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		//End addinng Ad banner
		
		gridView = (GridView)findViewById(R.id.gv_category);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				index = position;
				startActivity(new Intent(getApplicationContext(), ShowActivity.class));				
			}
		});
		// Asks for the next page each time a scroll comes to rest with the last item in view.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				if(scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1)
				{
					f_loadmore();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
			}
		});
		
		//Get data
		if(isVirtualImage)
		{
			if(idVirtualImage != null && idVirtualImage.images.size() > 0)
			{
				mHandler.sendMessage(mHandler.obtainMessage(hc_loadcomplet, idVirtualImage));
			}
			else
			{
				mHandler.sendMessage(mHandler.obtainMessage(hc_load));
			}				
		}
		else
		{
			if(idIllustion != null && idIllustion.images.size() > 0)
			{
				mHandler.sendMessage(mHandler.obtainMessage(hc_loadcomplet, idIllustion));
			}
			else
			{
				mHandler.sendMessage(mHandler.obtainMessage(hc_load));
			}				
		}
	}
	
	public void f_helpclick(View v)
	{
		startActivity(new Intent(getApplicationContext(), HelpActivity.class));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles the thumbnails the adapter holds; the static server results stay for the next
		// instance.
		if(cAdapter != null)
			cAdapter.f_dispose();
	}
	
	// Loads a bitmap from the local cache, falling back to the network and caching the result
	public Bitmap f_loadbitmap(Context context ,String link)
	{
		// Blocks on database and network I/O, so it is called only from the loader thread started
		// in hc_loadcomplet; returns null when the cache has no row and the download or decode
		// fails.
		Bitmap bitmap = null ;		
		
		SQLiteDatabase db = null ;
		
		try 
		{			
			db = context.openOrCreateDatabase("HSMagicEye", Context.MODE_PRIVATE, null);
			Cursor c = db.rawQuery("SELECT * FROM HSImages WHERE link=?", new String[] { link });
			if(c != null && c.moveToFirst())
			{
				bitmap = DbBitmapUtility.getImage(c.getBlob(1)) ;
			}
			if (c!=null) 
			{
				c.close();
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		// A cache miss or a failed read falls back to downloading the image.
		if(bitmap == null)
		{
			HttpURLConnection conn = null ;
			try 
			{			
				URL aURL = new URL(link) ;
				conn =
				(HttpURLConnection) aURL.openConnection();
				InputStream is = conn.getInputStream() ;						
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				
				// The row is written only when the database opened and the stream decoded; closing
				// and nulling db here keeps the final check from closing it again.
				if(db != null && bitmap != null)
				{
					ContentValues cv = new ContentValues();
					cv.put("link", link);
					cv.put("image", DbBitmapUtility.getBytes(bitmap));
					db.insert("HSImages", null, cv);
					
					db.close();
					db = null;
				}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			finally
			{
				if(conn != null)
				{
					conn.disconnect();
				}
			}
		}
		try 
		{
			// Closes the database on the cache-hit path and on any path where the insert did not
			// run.
			if(db != null && db.isOpen())
			{
				db.close();
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		return bitmap ;
	}
}
