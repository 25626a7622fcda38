/*
 * Base for download requests that keeps the Android Context and a target file name built from a
 * fixed prefix.
 */
package com.network.request;

import android.content.Context;

public abstract class DownloadRequest extends NetworkRequest {
	
	private Context mContext;
	private String  dir = "/MangoBook_";
	private String fileName ;
	
	public DownloadRequest(Context context){
		this.mContext = context;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		// The dir prefix is prepended, so getFileName never returns the bare argument.
		this.fileName = dir + fileName;
	}
	
	public Context getContext(){
		return mContext;
	}
}
