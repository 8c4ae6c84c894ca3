/*
 * Wraps a media Uri, and the constructor chosen sets the type: with a thumbnail it is IMAGE, while
 * the Uri-only form makes it VIDEO and leaves the thumbnail null.
 */
package com.veldavik.opsmobile.core.common;

import android.net.Uri;

public class MediaHolder {

	public enum MediaType {
		IMAGE,
		VIDEO
	}

	private Uri uri;
	public MediaType type;
	private String thumbnail;

	public MediaHolder(Uri uri,  String thumbnail){
		
		this.uri = uri;
		this.thumbnail = thumbnail;
		this.type = MediaType.IMAGE;
	}

	public MediaHolder(Uri uri){

		this.uri = uri;
		this.type = MediaType.VIDEO;
	}

	public String getThumbNail() {
		return thumbnail;
	}
	
	public Uri getUri() {
		return uri;
	}
}
