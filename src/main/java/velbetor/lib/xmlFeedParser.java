/*
 * Drives an XmlPullParser over a local file or an HTTP(S) feed and forwards its events to
 * callbacks that a subclass supplies. checkTag decides whether start and text fire for a tag, and
 * end fires for every closing tag except the root. Parsing stops at the closing tag that matches
 * XMLROOT, compared ignoring case, or at the end of the document. The network path opens the
 * connection, may add Basic credentials and records the response code for getHttpResult. The inner
 * list classes are value holders whose getters fall back to a default for indexes past the end.
 */
package velbetor.lib;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class xmlFeedParser {
	private URL feedUrl;
	/**
	 * Closing tag that ends parsing. A non-empty xmlRoot argument replaces it, and the new name
	 * stays for later calls that pass null or an empty string.
	 */
	private String XMLROOT = "queuing_call";
	/**
	 * Last response code, or HTTP_CLIENT_TIMEOUT or HTTP_NO_CONTENT set on failure. It is read
	 * back through getHttpResult.
	 */
	private int http_result;
	/**
	 * Returned by the URL parse method. Nothing shown here assigns it, so it stays null unless a
	 * subclass or caller sets it.
	 */
	public InputStream return_inputstream = null;
	private static boolean isDebug = false;

	/**
	 * A result of 0 or more lets start and text run for the tag, and a negative result skips both.
	 */
	public abstract int checkTag(String tag);

	public abstract void start(String tag);

	public abstract void text(String tag, String data_tag);

	public abstract void end(String tag);

	public void init() {
	}

	public void parse(File file, String xmlRoot, Context context) {
		if (xmlRoot != null && !xmlRoot.equals("")) {
			XMLROOT = xmlRoot;
		}
		// try-with-resources closes the file stream on every exit. A missing file shows up as an
		// IOException that is printed, not rethrown.
		try (InputStream is = new FileInputStream(file)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			boolean done = false;
			int tag_type = -1;
			// Holds the last start or end tag name, so a TEXT event is reported under that name,
			// including text that follows a closing tag.
			String tag = null;
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				if(isDebug)MyLogger.log("depth: " + parser.getDepth() + ", "
						+ parser.getAttributeCount());
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					init();
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					tag_type = checkTag(tag);
					if (tag_type >= 0)
						start(tag);
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					// The root's own closing tag stops the loop and is never passed to end.
					if (tag.equalsIgnoreCase(XMLROOT)) {
						done = true;
					} else {
						end(tag);
					}
					break;
				case XmlPullParser.TEXT:
					tag_type = checkTag(tag);
					if (tag_type >= 0)
						text(tag, parser.getText());
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public InputStream parse(String feedUrl, String username, String password,
			String xmlRoot, boolean encrypted_flag, Context context) {
		try {
			// A malformed URL is rethrown unchecked before XMLROOT is changed.
			this.feedUrl = new URL(feedUrl);
			if (xmlRoot != null && !xmlRoot.equals("")) {
				XMLROOT = xmlRoot;
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}

		InputStream is = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// encrypted_flag picks getHttpsInputStream, whose cast needs an https URL. The
			// assignment inside the call keeps the stream so that finally can close it.
			if (encrypted_flag)
				parser.setInput(is = getHttpsInputStream(username, password),
						"UTF-8");
			else
				parser.setInput(is = getHttpInputStream(username, password), "UTF-8");
			int eventType = parser.getEventType();
			boolean done = false;
			int tag_type = -1;
			String tag = null;
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					init();
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if (isDebug)
						MyLogger.log("[" + tag + " start]");
					if (isDebug)
						MyLogger.log("isEmptyTag: "
								+ parser.isEmptyElementTag());
					tag_type = checkTag(tag);
					if (tag_type >= 0)
						start(tag);
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (isDebug)
						MyLogger.log("[" + tag + " end]");
					if (tag.equalsIgnoreCase(XMLROOT)) {
						done = true;
					} else {
						end(tag);
					}
					break;
				case XmlPullParser.TEXT:
					String data_tag = parser.getText();
					if (isDebug)
						MyLogger.log("[" + tag + " text]" + data_tag
								+ ", isWhiteSpace: " + parser.isWhitespace());
					tag_type = checkTag(tag);
					if (tag_type >= 0)
						text(tag, parser.getText());
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns the field, not the stream read here, which is closed by this point.
		return return_inputstream;
	}

	private InputStream getHttpInputStream(String username, String passwd) {
		InputStream is;
		HttpURLConnection urlCon = null;
		try {
			urlCon = (HttpURLConnection) feedUrl.openConnection();
			// The connect attempt gives up after 3 seconds and each read after 10 seconds.
			urlCon.setConnectTimeout(3000);
			urlCon.setReadTimeout(10000);
			// Basic credentials go out only over TLS, never in clear text.
			if (username != null && !username.equals("")
					&& urlCon instanceof HttpsURLConnection) {
				String auth_str = username + ":" + passwd;

				// NO_WRAP keeps the header value free of line breaks
				String base64_auth_str = new String(Base64.encode(
						auth_str.getBytes(), Base64.NO_WRAP));
				// k is the length mod 4, and that many '=' are appended. Padded Base64 is already
				// a multiple of 4, e.g. 12 characters for an 8-byte user:password, so k is 0.
				int k = base64_auth_str.length() % 4;
				for (int i = 0; i < k; i++)
					base64_auth_str += "=";

				urlCon.setRequestProperty("Authorization", "Basic "
						+ base64_auth_str);
				// Asking for the code here sends the request early, only so it can be logged.
				http_result = urlCon.getResponseCode();
				MyLogger.log("urlCon: " + urlCon.toString());
				MyLogger.log("urlCon: " + urlCon.getResponseMessage());
				MyLogger.log("getResponseCode: " + http_result);
			}
			is = urlCon.getInputStream();
			http_result = urlCon.getResponseCode();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			http_result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			http_result = HttpURLConnection.HTTP_NO_CONTENT;
			throw new RuntimeException(e);
		} finally {
			// Runs on every exit and re-reads the code, which replaces any value set in a catch.
			// If urlCon was never assigned, the NullPointerException lands in the RuntimeException
			// branch and the result is HTTP_NO_CONTENT.
			try {
				http_result = urlCon.getResponseCode();
			} catch (IOException e) {
				http_result = HttpURLConnection.HTTP_NO_CONTENT;
				e.printStackTrace();
			} catch (RuntimeException e) {
				http_result = HttpURLConnection.HTTP_NO_CONTENT;
				e.printStackTrace();
			}
		}
		return is;
	}

	private InputStream getHttpsInputStream(String username, String passwd) {
		HttpsURLConnection urlCon = null;
		InputStream is;
		try {
			urlCon = (HttpsURLConnection) feedUrl.openConnection();
			urlCon.setConnectTimeout(3000);
			urlCon.setReadTimeout(10000);
			// Unlike the HTTP path, credentials are added whenever the username is non-empty, with
			// no check of the connection type.
			if (username != null && !username.equals("")) {
				String auth_str = username + ":" + passwd;

				// NO_WRAP keeps the header value free of line breaks
				String base64_auth_str = new String(Base64.encode(
						auth_str.getBytes(), Base64.NO_WRAP));
				int k = base64_auth_str.length() % 4;
				for (int i = 0; i < k; i++)
					base64_auth_str += "=";

				urlCon.setRequestProperty("Authorization", "Basic "
						+ base64_auth_str);
			}
			is = urlCon.getInputStream();
			http_result = urlCon.getResponseCode();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			http_result = HttpsURLConnection.HTTP_CLIENT_TIMEOUT;
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			http_result = HttpsURLConnection.HTTP_NO_CONTENT;
			throw new RuntimeException(e);
		} finally {
			try {
				http_result = urlCon.getResponseCode();
			} catch (IOException e) {
				http_result = HttpsURLConnection.HTTP_NO_CONTENT;
				e.printStackTrace();
			} catch (RuntimeException e) {
				http_result = HttpsURLConnection.HTTP_NO_CONTENT;
				e.printStackTrace();
			}
		}
		return is;
	}

	/**
	 * Only network parses set this. A file parse leaves whatever value was there before.
	 */
	public int getHttpResult() {
		return http_result;
	}

	/**
	 * Being an inner class, it is created through an xmlFeedParser instance. getData returns
	 * defaultData for any index at or past the end. updateData sets an existing slot, appends when
	 * n equals the length and ignores larger n. A negative index passes the checks and makes the
	 * list throw.
	 */
	public class dataString {
		private List<String> data = new ArrayList<String>();
		private String defaultData = "";

		public dataString(String defaultData) {
			this.defaultData = defaultData;
		}

		public int getLength() {
			return data.size();
		}

		public String getData(int n) {
			return n < this.getLength() ? data.get(n) : defaultData;
		}

		public void setData(String data) {
			this.data.add(data);
		}

		public void delData(int n) {
			if (n < this.getLength())
				data.remove(n);
		}

		public void updateData(int n, String newData) {
			if (n < this.getLength())
				data.set(n, newData);
			else if (n == this.getLength()) {
				data.add(newData);
			}
		}

		public void clearData() {
			data.clear();
		}

	}

	/**
	 * Same index rules as dataString. setData parses with Integer.parseInt, so text that is not an
	 * integer throws NumberFormatException.
	 */
	public class dataInteger {
		private List<Integer> data = new ArrayList<Integer>();
		private Integer defaultData = 0;

		public dataInteger(Integer defaultData) {
			this.defaultData = defaultData;
		}

		public int getLength() {
			return data.size();
		}

		public Integer getData(int n) {
			return n < this.getLength() ? data.get(n) : defaultData;
		}

		public void setData(String data) {
			this.data.add(Integer.parseInt(data));
		}

		public void delData(int n) {
			if (n < this.getLength())
				data.remove(n);
		}

		public void updateData(int n, int newData) {
			if (n < this.getLength())
				data.set(n, newData);
			else if (n == this.getLength()) {
				data.add(newData);
			}
		}

		public void clearData() {
			data.clear();
		}

	}

	/**
	 * Same index rules. setData uses Double.parseDouble, which accepts forms such as "1e3" and
	 * throws NumberFormatException on other text.
	 */
	public class dataDouble {
		private List<Double> data = new ArrayList<Double>();
		private Double defaultData = 0.0;

		public dataDouble(Double defaultData) {
			this.defaultData = defaultData;
		}

		public int getLength() {
			return data.size();
		}

		public Double getData(int n) {
			return n < this.getLength() ? data.get(n) : defaultData;
		}

		public void setData(String data) {
			this.data.add(Double.parseDouble(data));
		}

		public void delData(int n) {
			if (n < this.getLength())
				data.remove(n);
		}

		public void updateData(int n, double newData) {
			if (n < this.getLength())
				data.set(n, newData);
			else if (n == this.getLength()) {
				data.add(newData);
			}
		}

		public void clearData() {
			data.clear();
		}

	}

	/**
	 * Stores the array references as given. For indexes past the end, getData returns the
	 * constructor's default, which may be null.
	 */
	public class dataStringArray {
		private List<String[]> data = new ArrayList<String[]>();
		private String[] defaultData = null;

		public dataStringArray(String[] defaultData) {
			this.defaultData = defaultData;
		}

		public int getLength() {
			return data.size();
		}

		public String[] getData(int n) {
			return n < this.getLength() ? data.get(n) : defaultData;
		}

		public void setData(String[] data) {
			this.data.add(data);
		}

		public void delData(int n) {
			if (n < this.getLength())
				data.remove(n);
		}

		public void updateData(int n, String[] newData) {
			if (n < this.getLength())
				data.set(n, newData);
			else if (n == this.getLength()) {
				data.add(newData);
			}
		}

		public void clearData() {
			data.clear();
		}

	}

}
