package com.pririvia.magiceye;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Fetches one page of a category off the main thread and hands it to F_Finish on the main thread:
 * the ImageData of the answer, or null when the request fails or the answer is not such a list.
 */
public abstract class ServerConnect extends AsyncTask<String, Void, ImageData>
{
	public abstract void F_Finish(ImageData idResult);
	
	@Override
	protected ImageData doInBackground(String... urls)
	{
		HttpURLConnection conn = null ;
		try 
		{
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			InputStream is = conn.getInputStream() ;
			JSONObject jo = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
			is.close();
			
			ImageData idResult = new ImageData();
			idResult.total = jo.getString("total");
			idResult.link = jo.getString("link");
			idResult.thumbnail = jo.getString("thumbnail");
			idResult.images = new ArrayList<ImageData.ImageItem>();
			JSONArray jaImages = jo.getJSONArray("images");
			for(int i = 0 ; i < jaImages.length() ; i++)
			{
				JSONObject joItem = jaImages.getJSONObject(i);
				ImageData.ImageItem ii = idResult.new ImageItem();
				ii.id = joItem.getInt("id");
				ii.linkimage = joItem.getString("linkimage");
				ii.linkthumbnail = joItem.getString("linkthumbnail");
				ii.description = joItem.getString("description");
				idResult.images.add(ii);
			}
			return idResult ;
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return null ;
		}
		finally
		{
			if(conn != null)
			{
				conn.disconnect();
			}
		}
	}
	
	@Override
	protected void onPostExecute(ImageData idResult)
	{
		F_Finish(idResult);
	}
}
