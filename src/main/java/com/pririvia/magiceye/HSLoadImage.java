/*
 * Fetches one bitmap for a link on a background thread, first from the HSImages cache table and
 * otherwise from the network, caching each download it decodes. The result comes back through
 * mHandler, which is bound to the thread that created the object, and goes to onLoadImageFinish.
 * The default sets it on the given ImageView, and callers override it to use the bitmap elsewhere.
 * Field initializers run before the constructor body, so mHandler exists before the thread starts;
 * when both sources fail, the message carries a null bitmap.
 */
package com.pririvia.magiceye;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HSLoadImage 
{
	public static final int hc_loadcomplet = 1 ;
	
	String link = "" ;
	Bitmap image = null ;
	ImageView iv = null;
	Context mContext = null ;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try 
			{
				switch (msg.what) 
				{
				case hc_loadcomplet:							
					image = (Bitmap)msg.obj ;
					onLoadImageFinish(image, link, iv);
					break;			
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
	 * With no ImageView the default onLoadImageFinish does nothing, so this form is useful only
	 * when that method is overridden.
	 */
	public HSLoadImage(String link, Context context)
	{
		try 
		{
			mContext = context;
			this.link = link;			
			new ThreadLoadImage().start();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	public HSLoadImage(String link, ImageView iv, Context context)
	{
		try 
		{
			mContext = context;
			this.link = link;
			this.iv = iv ;
			
			new ThreadLoadImage().start();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs on the handler's thread; a null bm clears the view's image.
	 */
	public void onLoadImageFinish(Bitmap bm, String image_link, ImageView iv)
	{
		if(iv != null)
		{
			try 
			{				
				iv.setImageBitmap(bm);
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}
	
	public class ThreadLoadImage extends Thread
	{
		@Override
		public void run() 
		{
			super.run();
			Bitmap bitmap = null ;
			Message msg ;
			
			SQLiteDatabase db = null ;
			
			try 
			{				
				db = mContext.openOrCreateDatabase("HSMagicEye", Context.MODE_PRIVATE, null);
				Cursor c = db.rawQuery("SELECT * FROM HSImages WHERE link=?", new String[] { link });
				if(c != null && c.moveToFirst())
				{
					bitmap = DbBitmapUtility.getImage(c.getBlob(1)) ;
					msg = mHandler.obtainMessage(hc_loadcomplet, bitmap);
					mHandler.sendMessage(msg);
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
			
			// Reached on a cache miss or failed read; the result is sent whether or not the
			// download succeeded.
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
					
					// Closing and nulling db here keeps the final check from closing it twice.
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
				
				try 
				{
					msg = mHandler.obtainMessage(hc_loadcomplet, bitmap);
					mHandler.sendMessage(msg);
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}		
			}
			
			if(db != null && db.isOpen())
			{
				db.close();
			}
		}
	}	
}
