/*
 * Pairs an image Uri and a thumbnail string with a printing flag that is false by default.
 */
package com.veldavik.opsmobile.core.common;

import android.net.Uri;

public class ImageHolder {
	
	private Uri uri;

	public boolean isMarkedForPrinting = Boolean.FALSE;
	private String thumbnail;
	
	public ImageHolder(Uri uri,  String thumbnail){
		
		this.uri = uri;
		this.thumbnail = thumbnail;
	}
	

	
	/**
	 * Builds a new Uri by parsing the string form of the given one, so a null uri throws
	 * NullPointerException here, unlike the two-argument constructor.
	 */
	public ImageHolder(Uri uri,  String thumbnail, boolean isMarkedForPrinting){
	
		this.uri = Uri.parse(uri.toString());
		this.thumbnail = thumbnail;
		this.isMarkedForPrinting = isMarkedForPrinting;
	}
	

	public String getThumbNail() {
		return thumbnail;
	}
	
	public Uri getUri() {
		return uri;
	}

}
