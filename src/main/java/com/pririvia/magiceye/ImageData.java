/*
 * Holds one server result: an item list plus a base link, a thumbnail base and a total, all as
 * strings; ImageItem is an inner class, so each item belongs to an ImageData instance.
 */
package com.pririvia.magiceye;

import java.util.List;

public class ImageData 
{	
	public List<ImageItem> images ;
	public String total ;
	public String link ;
	public String thumbnail ;
	
	public class ImageItem 
	{
		public int id ;
		public String linkimage ;
		public String linkthumbnail ;
		public String description ;
	}	
}
