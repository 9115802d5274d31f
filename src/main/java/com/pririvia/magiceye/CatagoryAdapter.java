/*
 * Turns the items of an ImageData into grid cells that each show one thumbnail, keeping decoded
 * bitmaps in hmBitmap keyed by thumbnail URL. getView uses the map when it has the link, and
 * otherwise starts an HSLoadImage that sets the image into the cell and stores it. The activity
 * also writes to imageData and hmBitmap directly before calling notifyDataSetChanged. f_dispose
 * recycles the stored bitmaps once the grid is done with them.
 */
package com.pririvia.magiceye;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;

public class CatagoryAdapter extends BaseAdapter
{
	public ImageData imageData ;
	private Context mContext;
	
	/**
	 * Thumbnail URL to bitmap; written on the main thread, by the activity's posted runnables and
	 * by the load callback in getView.
	 */
	HashMap<String, Bitmap> hmBitmap;
	
    class ViewHolder {
        public ImageView iv_thumbnail ;
    }
    
    public CatagoryAdapter(Context context, ImageData imageData) 
    {
    	this.imageData = imageData ;    	
        mContext = context;
        hmBitmap = new HashMap<String, Bitmap>();
	}
    
	@Override
	public int getCount() 
	{
		return ((imageData != null && imageData.images != null) ? imageData.images.size() : 0);
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns null for a negative position or an empty list, which getView treats as a cell
		// with no image.
		return ((position >= 0 && getCount() != 0) ? imageData.images.get(position):null);
	}

	@Override
	public long getItemId(int position) 
	{
		return ((position >= 0 && getCount() != 0) ? imageData.images.get(position).id : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder vh;
        // Reuses the ViewHolder stored in a recycled cell's tag, so findViewById runs only when a
        // cell is inflated.
        if (convertView == null) 
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.catagoryitem, null);
            
            //khoi tao holder
            vh = new ViewHolder();
            vh.iv_thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail); 
            convertView.setTag(vh);
        } 
        else 
        {
        	vh = (ViewHolder) convertView.getTag();
        } 
        
        ImageData.ImageItem ii = (ImageData.ImageItem)getItem(position);
        
        if(ii != null)
        {
        	String link = imageData.thumbnail + "/" + ii.linkthumbnail ;
        	if(hmBitmap.containsKey(link))
        	{
        		vh.iv_thumbnail.setImageBitmap(hmBitmap.get(link));
        	}
        	else
        	{
        		new HSLoadImage(link, vh.iv_thumbnail, mContext){			
        			@Override
        			public void onLoadImageFinish(Bitmap bm, String image_link,  ImageView iv) 
        			{
        				super.onLoadImageFinish(bm, image_link, iv);
        				// Keeps the first bitmap stored for a link if two loads for it finish.
        				if(bm != null && !hmBitmap.containsKey(image_link))
        				{        					
        					hmBitmap.put(image_link, bm);
        				}
        			}						
        		};	    		
        	}
        }
        return convertView;
	}
	
	/**
	 * Recycled bitmaps cannot be drawn, so this belongs only where the grid no longer shows them,
	 * as in the activity's onDestroy.
	 */
	public void f_dispose()
	{
		if(hmBitmap != null && hmBitmap.size() > 0)
		{
			Iterator<Bitmap> it = hmBitmap.values().iterator();
			while (it.hasNext())
			{
				Bitmap bm = it.next();
				if(bm != null && !bm.isRecycled())
				{
					bm.recycle();
				}
			}
			
			hmBitmap.clear();
		}
	}
}
