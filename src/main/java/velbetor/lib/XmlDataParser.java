/*
 * Reads an XML stream with an XmlPullParser and hands its events to a subclass: init at document
 * start, then start, text and end for tags and text. The stream comes from a file, an input
 * stream, or an HTTP or HTTPS address fetched with optional Basic credentials. Parsing stops at
 * the end of the document or when the first start tag seen is closed. done and http_result record
 * the outcome for isDone and getHttpResult. done is never reset, so once one parse has finished, a
 * later parse on the same instance runs no events.
 */
package velbetor.lib;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlDataParser {
	/**
	 * Name of the first start tag seen; its closing tag, compared ignoring case, ends parsing.
	 */
	private String XMLROOT;
	private boolean done = false;

	private URL feedUrl;
	/**
	 * Holds the server's response code, or 204 before one is read, 408 after a timeout or read
	 * failure, 500 after malformed XML, and 400 for an unparsable address.
	 */
	private int http_result;
	private static boolean isDebug = false;
	
	public InputStream return_inputstream = null;
	
	/**
	 * A negative result skips start or text for that event; end is called for every closing tag
	 * whatever checkTag returns.
	 */
	public abstract int checkTag(XmlPullParser xmlPullParser);
	public abstract void start(XmlPullParser xmlPullParser);
	public abstract void text(XmlPullParser xmlPullParser);
	public abstract void end(XmlPullParser xmlPullParser);
	
	public void init(XmlPullParser xmlPullParser) { }
	
    public void parse(InputStream is) {
    	if (is!=null) {
			try {
		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        factory.setNamespaceAware(true);
		        XmlPullParser xmlPullParser = factory.newPullParser();
		        xmlPullParser.setInput(is, "UTF-8");
		        
		        // Each pass reads the next event only after the current one is handled, and the
		        // test on done stops the loop right after the root tag closes, even if more
		        // content follows.
		        for (int eventType = xmlPullParser.getEventType();eventType != XmlPullParser.END_DOCUMENT && !done;eventType = xmlPullParser.next()) {
		            switch (eventType) {
		            
		            case XmlPullParser.START_DOCUMENT: 
		            	init(xmlPullParser);
		            	break;

		            case XmlPullParser.START_TAG:
		            {
		            	String tag = xmlPullParser.getName(); 
		            	if (XMLROOT==null) XMLROOT = tag;
		            	
		            	int tag_type = checkTag(xmlPullParser);
            			
		            	if (tag_type>=0) {
		            		start(xmlPullParser);
		            	}
		            	
		            } break;
		            
		            case XmlPullParser.END_TAG:
		            {
		            	String tag = xmlPullParser.getName();

		            	end(xmlPullParser);
		            	
		            	// root tag 가 닫히면 parsing 종료
		            	if (tag.equalsIgnoreCase(XMLROOT)) 
		            		done = true;
		            } break;
		            
		            case XmlPullParser.TEXT:
		            {
		            	xmlPullParser.getText();

		            	int tag_type = checkTag(xmlPullParser);
		            	if (tag_type>=0)
		            		text(xmlPullParser);
		            	
		            } break;
		            
		            }
		        }
				
			} catch (XmlPullParserException xmle) {
				done = true;
				http_result = HttpURLConnection.HTTP_INTERNAL_ERROR; // the reply is not well-formed XML
				xmle.printStackTrace();
			} catch (IOException ioe) {
				done = true;
				http_result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				ioe.printStackTrace();
			}
    	} 
    	
    	// Set even for a null stream, so a caller polling isDone sees completion in every case.
    	done = true;
	}
    
    
    
    public void parse(File file, Context context) {
    	 FileInputStream is = null;
    	 // A missing file or a failed open leaves is null, which marks done without parsing and
    	 // without touching http_result.
    	 if (file!=null && file.exists())
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
    	 
    	 if (is!=null) {
    		parse(is);
 			try {
				// The stream is closed here because this method opened it.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	 }
    	 else { // resource 값을 받지 못함.
    		 done = true;
    	 }
    	
    }
    
	
	public void parse(String feedUrl, String username, String password, boolean encrypted_flag, Context context) {
		InputStream is = null;

        try { 
    		if (isDebug)
    			MyLogger.log("xml parsing: " + feedUrl);
		
    		this.feedUrl = new URL(feedUrl);
				
    		if (feedUrl.startsWith("https://")) {
				is = getHttpsInputStream(username, password);
    		} else if (feedUrl.startsWith("http://")) {
				is = getHttpInputStream(username, password);
    		} else {
    			
    			if (encrypted_flag) { 
    				is = getHttpsInputStream(username, password);
    			} else {
    				is = getHttpInputStream(username, password);
    			}
    			
    		}
    		
         } catch (MalformedURLException e) {
			e.printStackTrace();
			http_result = HttpURLConnection.HTTP_BAD_REQUEST;
		}
         
         
         
		if (is!=null) {
			parse(is);
			try {
				if (is!=null) 
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		else { // resource 값을 받지 못함.
			done = true;
		}
		
	}

	private InputStream getHttpInputStream(String username, String passwd) {
		InputStream is = null;
		// Stays 204 when the connection fails before a response code arrives, for example on a
		// connect error that is not a timeout.
		http_result = HttpURLConnection.HTTP_NO_CONTENT; // until the server's code is read
		
		try {
    		HttpURLConnection urlCon = (HttpURLConnection) this.feedUrl.openConnection(); 
    		
    		// Times are in milliseconds: 15 s to connect and 10 s for each read.
    		urlCon.setConnectTimeout(15000);
    		urlCon.setReadTimeout(10000);
    		
    		// Basic credentials go out only over TLS, never in clear text.
    		if (username!=null && !username.equals("") && urlCon instanceof HttpsURLConnection) {
    			String auth_str = username + ":" + passwd;
    			String base64_auth_str = new String(Base64.encode(auth_str.getBytes(), Base64.NO_WRAP));
    			// Appends length % 4 "=" signs; Base64 output with padding already has a length
    			// that is a multiple of 4, so nothing is added, e.g. "user:pw" of 7 bytes encodes
    			// to 12 characters and k is 0.
    			int k = base64_auth_str.length()%4;
    			for (int i=0;i<k;i++) base64_auth_str += "=";
    			
    			urlCon.setRequestProperty("Authorization", "Basic " + base64_auth_str);
    			MyLogger.log("urlCon: " + urlCon.toString());
    			MyLogger.log("urlCon: " + urlCon.getResponseMessage());
    			MyLogger.log("getResponseCode: " + http_result);
    		}

    		// code/expermisson 을 알 수 있다.
    		http_result = urlCon.getResponseCode(); 
			is = urlCon.getInputStream();

    		
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			http_result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		} catch (IOException ioe) {
			// An error status such as 404 makes getInputStream throw; the code read stays.
			ioe.printStackTrace();
		}
		
		return is;
	}
	
	
	private InputStream getHttpsInputStream(String username, String passwd) {
		InputStream is = null;
		http_result = HttpURLConnection.HTTP_NO_CONTENT; // until the server's code is read

		try {
    		// The cast holds only for https addresses or, through the encrypted_flag branch, for
    		// other addresses whose connection is an HttpsURLConnection.
    		HttpsURLConnection urlCon = (HttpsURLConnection) this.feedUrl.openConnection(); 
    		
    		urlCon.setConnectTimeout(15000);
    		urlCon.setReadTimeout(10000);
    		
    		// Unlike the plain-HTTP path, credentials are added whenever a non-empty username is
    		// given, since this connection is always TLS.
    		if (username!=null && !username.equals("")) {
    			String auth_str = username + ":" + passwd;
    			String base64_auth_str = new String(Base64.encode(auth_str.getBytes(), Base64.NO_WRAP));
    			int k = base64_auth_str.length()%4;
    			for (int i=0;i<k;i++) base64_auth_str += "=";
    			
    			urlCon.setRequestProperty("Authorization", "Basic " + base64_auth_str);
    		}

    		// code/expermisson 을 알 수 있다.
    		http_result = urlCon.getResponseCode(); 
			is = urlCon.getInputStream();

    		
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			http_result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		} catch (IOException ioe) {
			// An error status such as 404 makes getInputStream throw; the code read stays.
			ioe.printStackTrace();
		}
		
		return is;
	}
	
	public int getHttpResult() {
		return http_result;
	}
	
	 
	public boolean isDone() {
		return done;
	}
}
