/*
 * Downloads one URL with HTTP GET on its own thread, writes the body to localPath and reports
 * through the subclass hooks callBack or callFail. The volatile status moves from DL_INIT to
 * DL_ING just before connecting, then to DL_SUCCESS or DL_FAIL, while other threads poll isFinish,
 * isSuccess and isFail. Each hook runs on this thread before the final status is stored, so a
 * poller sees the finish only after the hook returns.
 */
package com.velbetor.getnumber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import velbetor.lib.MyLogger;

public abstract class download_file_thread extends Thread {	
	private static boolean isDebug=true;
	public static int DL_INIT=0;
	public static int DL_ING=1;
	public static int DL_SUCCESS=2;
	public static int DL_FAIL=3;
	private volatile int done=DL_INIT;
	
	public String feedUrl,localPath;
	
	public download_file_thread(String url, String localPath){
		this.feedUrl = url;
		this.localPath = localPath;
		if(isDebug) MyLogger.log(MyLogger.mlgINFO, "download [" + feedUrl + "] to [" + localPath +"]"); 
	}
	public void run(){		
		try {
			URL myFileUrl = new URL(feedUrl);
			HttpURLConnection conn= (HttpURLConnection) myFileUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			done=DL_ING;
			conn.connect();
			InputStream inputStream = conn.getInputStream();
			
			if (new File(localPath).isDirectory()){
				new File(localPath).delete();
			}
			// localPath must contain a '/'; the part before the last one is created, e.g.
			// "/sdcard/app/a.apk" gives "/sdcard/app".
			new File(localPath.substring(0,localPath.lastIndexOf("/"))).mkdirs();
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
				FileOutputStream fileOutput = new FileOutputStream(localPath);
				// This is -1 when the server sends no length, and the size check below then fails,
				// so success needs a declared Content-Length that matches the bytes read.
				int totalSize = conn.getContentLength();
                int downloadedSize = 0;
	            byte[] buffer = new byte[1024];
	            int bufferLength = 0; //used to store a temporary size of the buffer
                while ( (bufferLength = inputStream.read(buffer)) > 0 )
                {
                               fileOutput.write(buffer, 0, bufferLength);
                               downloadedSize += bufferLength;
                }
                if(isDebug) MyLogger.log("downloadSize: " + downloadedSize);
				fileOutput.close();	
				File my_local_file = new File(localPath);
				if(isDebug) MyLogger.log("local file Path: "+ my_local_file.getAbsolutePath() + "(" + my_local_file.exists() + ")");
				if(my_local_file.exists()&&downloadedSize==totalSize){
			    	callBack();
			    	done=DL_SUCCESS;
			    	return ;
				}else{
					callFail();
					done=DL_FAIL;
				}
			}else{
				callFail();
				done=DL_FAIL;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			callFail();
			done=DL_FAIL;
		} catch (FileNotFoundException e){
			e.printStackTrace();
			callFail();
			done=DL_FAIL;
		} catch (ProtocolException e) {
			e.printStackTrace();
			callFail();
			done=DL_FAIL;
		} catch (IOException e) {
			e.printStackTrace();
			callFail();
			done=DL_FAIL;
		}
		
	}
	
	/**
	 * This is true once the status is DL_SUCCESS or DL_FAIL, the only values above DL_ING.
	 */
	public boolean isFinish(){
		return done>DL_ING;
    }
	public boolean isSuccess(){
		return (isFinish()&&done==DL_SUCCESS);
	}
	public boolean isFail(){
		return (isFinish()&&done==DL_FAIL);
	}
	public abstract void callBack();
	public abstract void callFail();
	
}
