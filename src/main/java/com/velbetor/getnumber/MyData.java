/*
 * Keeps app-wide state for a client of a ticket-queue server. The state covers the server address
 * and login ID saved in SharedPreferences, URL templates for the server's CGI calls, and results
 * parsed from its XML replies. onCreate opens the preferences file named after the package and
 * loads the login fields, and the rest of the state is held in public fields. login_xml fills the
 * shared sessionData from a login reply, get_number_xml stores the issued number and builds a QR
 * image path from sessionData.id and uid, and proceedWaitAmountParse fetches a queuing_call reply
 * and keeps its parsed data. The remaining helpers create folders on external storage and format
 * dates, durations, byte sizes and Wi-Fi channel and security text.
 */
package com.velbetor.getnumber;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import velbetor.lib.MyLogger;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.XmlData;
import velbetor.lib.XmlParsing;
import velbetor.lib.xmlFeedParser;

public class MyData extends Application {
    /**
     * Opened by onCreate through initSharedPref and replaced by restorePref; readPref dereferences
     * it, so it must not be called before one of those has run.
     */
    public SharedPreferences sps = null;
    public float font_scale = 0;
    public int fontSize = 36 ;
    /**
     * Defaults until readPref finds stored values: empty address and ID, port "80".
     */
    public String loginIP="" , loginPort="80", loginID = "" ;
    /**
     * Every template is meant for String.format and starts with IP then port; the remaining %s
     * values follow in the order they appear in the query string.
     */
    public String apiLoginUriFormat = "http://%s:%s/cgi-bin/getnumber.cgi?q=0&p=%s";
    /**
     * Inside String.format each %% becomes a single %, so the filename parameter comes out as the
     * URL-encoded path /etc/sysconfig/.firewall/<fourth argument>.list, since %2F is a slash and
     * %2E a dot.
     */
    public String apiGetListUriFormat = "http://%s:%s/cgi-bin/getnumber.cgi?q=2&sn=%s&filename=%%2Fetc%%2Fsysconfig%%2F%%2Efirewall%%2F%s%%2Elist";
    public String apiDownloadFileUriFormat  = "http://%s:%s/cgi-bin/getnumber.cgi?q=2&sn=%s&filename=%s";
    public String apiGetNumberUriFormat  = "http://%s:%s/cgi-bin/getnumber.cgi?q=1&id=%s&lastthree=%s&sn=%s";
    public String qrcodeUrlFormat  = "http://%s:%s/cgi-bin/queuing_app.cgi?id=%s&uid=%s&uNumber=%s";
    public String apiWaitAmountUriFormat  = "http://%s:%s/cgi-bin/queuing_call.cgi?p=%s";
    public String apiWebReportInUriFormat = "http://%s:%s/cgi-bin/ticket_register.cgi?appid=%s&key=%s";
    public String apiReJoinQueueSearchUriFormat = "http://%s:%s/cgi-bin/ticket_register.cgi?q=2&appid=%s&key=%s";
    public String apiReJoinQueueUriFormat = "http://%s:%s/cgi-bin/queuing_call.cgi?q=4&id=%s&desknum=%s&sn=%s&number=%s";
    public String apiGetRandomNumberUriFormat = "http://%s:%s/cgi-bin/ticket_online.cgi?q=2&t=%s";
    /**
     * guest, my_number, rk and qrcode_path are written by get_number_xml; qrcode_path is rebuilt
     * each time a my_number value arrives.
     */
    public String guest, my_number, rk, qrcode_path, qrcode_ip, qrcode_port ;
    //Session
    public SessionData sessionData = new SessionData();
    public XmlData xmldataGetNumberCmdUI = null;
    public XmlData xmldataGetNumberResultUI = null;
    /**
     * Replaced by proceedWaitAmountParse only after a parse that is done with HTTP 200; on any
     * other outcome the previous data stays.
     */
    public XmlData xmldataWaitAmount = null;
    public QueryQueueData queryQueueData = null;
    public login_xml loginXml = null;
    public XmlParsing xmlWaitAmount = null;
    public get_number_xml getNumberXml = null;

    /**
     * Folder name appended to the external cache directory when the storage state is "removed".
     */
    public static String recent_dir = "recent";
    private static boolean isDebug = true;
    public int realWidth, realHeight, realWidth_v, realHeight_v;
    private Velbetor_UI ui;
    private Context myContext;
    /**
     * Set in onCreate to the package name and used as the preferences file name, so it must be
     * assigned before initSharedPref or restorePref run.
     */
    private static String CONF_NAME ;
    public static final String[] MONTH_ARRAY = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    //Download Status
    public static final int NO_DOWNLOAD = 0;
    /**
     * The two download groups reuse 0 and 1: NO_DOWNLOAD and QUICK_DOWNLOAD are both 0, and
     * ORIGINAL_DOWNLOAD and WAIT_DOWNLOADING are both 1. An int value only identifies a state
     * together with the group it came from.
     */
    public static final int ORIGINAL_DOWNLOAD = 1;
    public static final int QUICK_DOWNLOAD = 0;
    public static final int WAIT_DOWNLOADING = 1;
    public static final int DOWNLOADING = 2;

    //Connection Status
    public static final int NOT_CONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    /**
     * Part of the QR image file name built in get_number_xml; if it is still unset when a number
     * arrives, string concatenation puts "null" into the name.
     */
    public String uid;

    //Feature configer
    private static final boolean ENABLE_OP_MODE = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because initSharedPref reads CONF_NAME and readPref then needs the sps
        // it opens.
        CONF_NAME = getApplicationInfo().packageName;
        myContext = super.getApplicationContext();
        initSharedPref(myContext, Context.MODE_PRIVATE);
        readPref();
    }
    private void initSharedPref(Context c, int mode) {
        sps = c.getSharedPreferences(CONF_NAME, mode);
    }
    /**
     * Reopens the preferences file through the given context and saves the current loginIP,
     * loginPort and loginID to it. commit is synchronous, so the values are stored before the
     * method returns.
     */
    public void restorePref(Context _context) {
        sps = _context.getSharedPreferences(CONF_NAME,  Context.MODE_PRIVATE);
        if( sps != null ) {
            SharedPreferences.Editor edit = sps.edit();
            edit.putString("loginIP", loginIP);
            edit.putString("loginPort", loginPort);
            edit.putString("loginID", loginID);
            edit.commit();
        }
    }

    /**
     * Each current field value is passed as the default, so a key that was never saved leaves the
     * field unchanged (loginPort stays "80").
     */
    public void readPref() {
        loginIP = sps.getString("loginIP", loginIP);
        loginPort = sps.getString("loginPort", loginPort);
        loginID = sps.getString("loginID", loginID);
    }

    /**
     * Replaces any earlier UI object; getVelbetorUI returns null until this has run once.
     */
    public Velbetor_UI setVelbetorUI(Activity _actv, Context _context) {
        ui = new Velbetor_UI(_actv, _context, 576, 1024);
        return ui;
    }
    public Velbetor_UI getVelbetorUI() {
        return ui;
    }

    /**
     * Only the storage state "removed" selects the cache fallback, which is returned without being
     * created. Any other state builds <external storage>/<app name>/Contents and creates missing
     * folders on the way. Spaces are stripped from the app name, so "My App" becomes "MyApp".
     */
    public String getRecentDir() {
        String ret = "";
        if( Environment.getExternalStorageState().equals("removed")) {
            ret = myContext.getExternalCacheDir() + "/" + recent_dir;
        } else {
            String path = Environment.getExternalStorageDirectory().getPath();
            File vPath = new File( path, getString(R.string.app_name).replace(" ", "") );
            if( !vPath.exists() ) {
                vPath.mkdirs();
            }
            File vContents = new File( vPath.getAbsolutePath(), "Contents" );
            if( !vContents.exists() ) {
                vContents.mkdirs();
            }
            ret = vContents.getAbsolutePath();
        }
        return ret;
    }
    /**
     * Uses the same fallback as getRecentDir; otherwise returns <app folder>/.Cache/.thumbnail and
     * creates each missing level in turn.
     */
    public String getThumbnailDir() {
        String ret = "";
        if( Environment.getExternalStorageState().equals("removed")) {
            ret = myContext.getExternalCacheDir() + "/" + recent_dir;
        } else {
            String path = Environment.getExternalStorageDirectory().getPath();
            File vPath = new File( path, getString(R.string.app_name).replace(" ", "") );
            if( !vPath.exists() ) {
                vPath.mkdirs();
            }
            File vCache = new File( vPath.getAbsolutePath(), ".Cache" );
            if( !vCache.exists() ) {
                vCache.mkdirs();
            }
            File vMedia = new File( vCache.getAbsolutePath(), ".thumbnail" );
            if( !vMedia.exists() ) {
                vMedia.mkdirs();
            }
            ret = vMedia.getAbsolutePath();
        }
        return ret;
    }
    /**
     * Adds a .local folder under the getThumbnailDir path. When storage is "removed" it returns
     * the same recent fallback as the other helpers, so in that case both thumbnail kinds share
     * one folder.
     */
    public String getLocalThumbnailDir() {
        String ret = "";
        if( Environment.getExternalStorageState().equals("removed")) {
            ret = myContext.getExternalCacheDir() + "/" + recent_dir;
        } else {
            String path = Environment.getExternalStorageDirectory().getPath();
            File vPath = new File( path, getString(R.string.app_name).replace(" ", "") );
            if( !vPath.exists() ) {
                vPath.mkdirs();
            }
            File vCache = new File( vPath.getAbsolutePath(), ".Cache" );
            if( !vCache.exists() ) {
                vCache.mkdirs();
            }
            File vMedia = new File( vCache.getAbsolutePath(), ".thumbnail" );
            if( !vMedia.exists() ) {
                vMedia.mkdirs();
            }
            File vLocal = new File( vMedia.getAbsolutePath(), ".local" );
            if( !vLocal.exists() ) {
                vLocal.mkdirs();
            }
            ret = vLocal.getAbsolutePath();
        }
        return ret;
    }
    /**
     * Like getRecentDir but with a Contentstmp folder; with storage removed, both methods return
     * the same path.
     */
    public String getRecenttmpDir() {
        String ret = "";
        if( Environment.getExternalStorageState().equals("removed")) {
            ret = myContext.getExternalCacheDir() + "/" + recent_dir;
        } else {
            String path = Environment.getExternalStorageDirectory().getPath();
            File vPath = new File( path, getString(R.string.app_name).replace(" ", "") );
            if( !vPath.exists() ) {
                vPath.mkdirs();
            }
            File vContents = new File( vPath.getAbsolutePath(), "Contentstmp" );
            if( !vContents.exists() ) {
                vContents.mkdirs();
            }
            ret = vContents.getAbsolutePath();
        }
        return ret;
    }

    /**
     * Unlike the other helpers, this tests for "mounted" rather than "removed", so every other
     * state, including read-only, uses the cache path. mkdir creates one level only, which is why
     * DCIM and the app subfolder are checked and created one after the other.
     */
    public String getDcimDir() {
        String ret = "" ;
        String DCIM_PATH;
        if(Environment.getExternalStorageState().equals("mounted")) {
            DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath();
            File dcim_dir = new File(DCIM_PATH);
            if (!dcim_dir.exists()) {
                dcim_dir.mkdir();
            }
            File camera_dir = new File(DCIM_PATH, getString(R.string.app_name).replace(" ", ""));
            if (!camera_dir.exists()) {
                camera_dir.mkdir();
            }
            DCIM_PATH = camera_dir.getAbsolutePath();
            ret = DCIM_PATH;
        } else {
            ret = myContext.getExternalCacheDir() + "/" + recent_dir;
        }
        return ret;
    }
    /**
     * With storage removed, the fallback ends in the app name rather than recent_dir and is not
     * created. Otherwise this is the parent folder that the other external helpers build beneath.
     */
    public String getAppExternalDir() {
        String ret = "";
        if( Environment.getExternalStorageState().equals("removed")) {
            ret = myContext.getExternalCacheDir() + "/" + getString(R.string.app_name).replace(" ", "");
        } else {
            String path = Environment.getExternalStorageDirectory().getPath();
            File vPath = new File( path, getString(R.string.app_name).replace(" ", "") );
            if( !vPath.exists() ) {
                vPath.mkdirs();
            }
            ret = vPath.getAbsolutePath();
        }
        return ret;
    }

    /**
     * Uses the default locale and a 24-hour clock, with minutes as the smallest unit.
     */
    public static String getCurrentTimeString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return sdf.format(new Date());
    }

    /**
     * Picks an English ordinal suffix from the last digit, with 11, 12 and 13 excluded: 1 gives
     * "1st", 22 gives "22nd", 23 gives "23rd" and 13 gives "13th".
     */
    private String getDayofMonthString(int day){
        String ret;
        if (day % 10 == 1 && day != 11) {
            ret = day + "st";
        } else if (day % 10 == 2 && day != 12) {
            ret = day + "nd";
        } else if (day % 10 == 3 && day != 13) {
            ret = day + "rd";
        } else {
            ret = day + "th";
        }
        return ret;
    }

    /**
     * mon is zero-based, as from Calendar.MONTH. Taiwan or China locales get mon+1 followed by the
     * month string resource. Other locales get an English abbreviation plus ". ", so 2 gives "Mar.
     * ", and an index outside 0-11 throws in that branch.
     */
    private String getMonth(int mon){
        if(Locale.getDefault().equals(Locale.TAIWAN) || Locale.getDefault().equals(Locale.CHINA)){
            return (mon+1) + myContext.getString(R.string.month);
        }else{
            return MONTH_ARRAY[mon] + ". ";
        }
    }
    /**
     * exp is the largest power of unit not above bytes, and it selects the prefix letter. For
     * example, 1536 with si false gives unit 1024, exp 1, prefix "Ki" and "1.50 KiB"; 1500 with si
     * true gives "1.50 kB". Values below unit come back as plain bytes, such as "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }
    /**
     * Parses "yyyy-MM-dd HH:mm:ss", then appends month text, ordinal day, a comma, the year and
     * the year string resource; month index 2 and day 3 start the result with "Mar. 3rd,". On a
     * parse failure nothing has been appended, so "" is returned.
     */
    public String getDateFormat( String dateString ) {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try{
            Date date = sdf.parse( dateString );
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            sb.append(getMonth(calendar.get(Calendar.MONTH)))
                    .append(getDayofMonthString(calendar.get(Calendar.DATE))).append(",")
                    .append(calendar.get(Calendar.YEAR)).append(myContext.getString(R.string.year));
        } catch (ParseException e){
            e.printStackTrace();
        }
        return sb.toString();
    }
    /**
     * Expects milliseconds and a numeric zone offset such as +0800 (pattern Z), and formats the
     * result in the default date-time style. date starts as the current time, so unparsable input
     * returns now rather than failing.
     */
    public static String getFileDateFormat( String dateString ) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        Date date = new Date();
        try{
            date = sdf.parse( dateString );
        } catch (ParseException e){
            e.printStackTrace();
        }
        return DateFormat.getDateTimeInstance().format(date);
    }
    /**
     * Takes seconds, not milliseconds: 125 gives "02:05". Minutes are not folded into hours, so
     * 3700 gives "61:40".
     */
    public static String getDuration(long duration) {
        long millis = duration;
        String recordText = String.format("%02d", (millis / 60));
        millis %= 60;
        recordText = recordText + String.format(":%02d", millis);
        return recordText;
    }
    /**
     * Reads the media duration in milliseconds and truncates it to whole seconds, so 65400 becomes
     * 65 s and "01:05". A source that cannot be opened, or missing duration metadata, gives
     * "00:00". A clip under one second shows "00:01" instead of zero, and the retriever is
     * released on every path.
     */
    public static String getDuration(String filePath){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
        } catch (IllegalArgumentException e) {
            MyLogger.log(android.util.Log.ERROR, "" + e.getMessage());
            release(retriever);
            return "00:00";
        } catch (RuntimeException e) {
            MyLogger.log(android.util.Log.ERROR, "" + e.getMessage());
            release(retriever);
            return "00:00";
        }
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        release(retriever);
        if (time == null) {
            return "00:00";
        } else{
            long duration = Long.parseLong(time)/1000;
            if(duration == 0){
                return "00:01";
            }
            String recordText = String.format("%02d", (duration / 60));
            duration %= 60;
            recordText = recordText + String.format(":%02d", duration);
            return recordText;
        }
    }
    /**
     * release is declared to throw IOException here; logging it lets the callers still return
     * their fallback text.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            MyLogger.log(android.util.Log.ERROR, "" + e.getMessage());
        }
    }
    /**
     * Expects "hours:minutes": "1:05" gives "1H 5M", and "0:30" gives "30M" because a zero hour is
     * left out. Input without a colon gives "", and a non-numeric part throws
     * NumberFormatException.
     */
    public String getRemainTimeString(String subtitile) {
        StringBuilder sb = new StringBuilder();
        String[] time = subtitile.split(":");
        if (time.length > 1) {
            if (Integer.parseInt(time[0]) > 0) {
                sb.append(Integer.parseInt(time[0])).append("H ");
            }
            sb.append(Integer.parseInt(time[1])).append("M");
        }
        return sb.toString();
    }
    //Convert Frequency to Channel, argument Frequency in MHz
    public static String convertFrequencyToChannel(int freq){
        String channel= "";
        // 5 MHz per channel: 2412 -> 1, 2437 -> 6, 5180 -> 36; 2484 is channel 14, off that
        // grid. Frequencies outside both ranges return "".
        if (freq == 2484) {
            channel = "14 (2.4 GHz)";
        } else if (freq >= 2412 && freq <= 2484) {
            channel = ((freq - 2412) / 5 + 1)+ " (2.4 GHz)";
        } else if (freq >= 5170  &&  freq <= 5825) {
            // Counting from 5170 as channel 34 puts 5180 at 36 and 5825 at 165.
            channel = ((freq - 5170) / 5 + 34)+ " (5 GHz)";
        }
        return channel;
    }
    /**
     * Checks run from WPA2 down to WEP, so a string listing both WPA and WPA2 gets the WPA2 label.
     * "Open" is returned only when ESS is present and none of the security markers are; anything
     * else gives "", and a null cap throws.
     */
    public static String convertCapabilitiesToSecure(String cap){
        String secure = "";
        if(cap.contains("WPA2-PSK")){
            secure = "WPA2 Personal";
        }else if(cap.contains("WPA2-EAP")){
            secure = "WPA2 Enterprise";
        }else if(cap.contains("WPA-PSK")){
            secure = "WPA Personal";
        }else if(cap.contains("WPA-EAP")){
            secure = "WPA Enterprise";
        }else if(cap.contains("WEP")){
            secure = "WEP";
        }else if(cap.contains("ESS")){
            secure = "Open";
        }
        return secure;
    }

    /**
     * Copies the stream into memory in 1 KB chunks until read returns -1. The whole content is
     * held in memory, and the stream is not closed here.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }
    /**
     * Builds <app external dir>/<session id>.list, so sessionData.id should already be set by a
     * login parse.
     */
    public String getSessionIdList() {
        return new File(getAppExternalDir(), sessionData.id + ".list").getAbsolutePath();
    }
    /**
     * Replaces loginXml with a new parser whose callbacks write into sessionData.
     */
    public void proceedLogin() {
        loginXml = new login_xml();
    }
    /**
     * Locale.US keeps the URL formatting independent of the device language. The old XmlData is
     * cleared before it is dropped, and only when the parse is done with HTTP 200.
     */
    public void proceedWaitAmountParse() {
        xmlWaitAmount = new XmlParsing();
        String url = String.format(Locale.US,  apiWaitAmountUriFormat, loginIP, loginPort, loginID );
        xmlWaitAmount.parse( url, "", "", false, myContext);
        if(xmlWaitAmount.isDone()) {
            MyLogger.log(android.util.Log.INFO, "xmlWaitAmount: " + xmlWaitAmount.getHttpResult());
            if( xmlWaitAmount.getHttpResult() == 200 ) {
                if( xmldataWaitAmount != null ) { //clear first
                    xmldataWaitAmount.clear();
                    xmldataWaitAmount = null;
                }
                xmldataWaitAmount = xmlWaitAmount.getXmlData();
            }
        }
    }
    /**
     * Replaces getNumberXml with a new parser whose callbacks fill guest, my_number, rk and
     * qrcode_path.
     */
    public void proceedGetNumber() {
        getNumberXml = new get_number_xml();
    }

    /**
     * Turns a login reply into sessionData: a login tag resets the session, and each sn_info
     * element adds one SN_INFO to sessionData.sn_infos.
     */
    public class login_xml extends xmlFeedParser {
        dataString login_str = new dataString("");
        /**
         * The entry being filled between the start and end of an sn_info element; it is null
         * outside one.
         */
        SessionData.SN_INFO sn_info;
        String LOGIN_TAG = "login";
        String ID_TAG = "id";
        String NAME_TAG = "name";
        String CALLTYPE_TAG = "calltype";
        String SN_INFO_TAG = "sn_info";
        String SN_TAG = "sn";
        String GUEST_TAG = "guest";
        String NUMBER_CURR_TAG = "number_curr";
        String NUMBER_PRE_ARRAY_TAG = "number_pre";
        String NUMBER_TAG = "number";
        String PHONE_TAG = "phone" ;
        String POS_PRINTER_TAG = "pos_printer" ;
        String ENABLE_MOBILE_NUM_TAG = "enable_mobile_num" ;
        String OVER_NUMBER_TAG = "over_number";

        @Override
        public int checkTag(String tag) {
            // Returns 0 for each tag named in this class and -1 for any other.
            if(
                    tag.equals(LOGIN_TAG)  	||
                            tag.equals(ID_TAG) || 	tag.equals(CALLTYPE_TAG) ||
                            tag.equals(NAME_TAG) || 		tag.equals(SN_TAG) || 	tag.equals(GUEST_TAG) ||
                            tag.equals(SN_INFO_TAG) ||
                            tag.equals(NUMBER_CURR_TAG) ||
                            tag.equals(NUMBER_PRE_ARRAY_TAG) ||
                            tag.equals(NUMBER_TAG) ||
                            tag.equals(PHONE_TAG) ||
                            tag.equals(POS_PRINTER_TAG) ||
                            tag.equals(ENABLE_MOBILE_NUM_TAG) ||
                            tag.equals(OVER_NUMBER_TAG)
                    )
            { return 0; } else { return -1; }
        }
        @Override
        public void start(String tag) {
            // The list is created lazily because sessionData.clear, run when the login tag
            // arrives, sets it to null.
            if( tag.equals(SN_INFO_TAG) ) {
                MyLogger.log("SN_INFO get" );
                if( sessionData.sn_infos == null ) {
                    sessionData.sn_infos = sessionData.newSnInfos();
                }
                sn_info = sessionData.newSnInfo();
            }
        }
        @Override
        public void end(String tag) {
            // Appends the finished entry; this relies on a matching start having created both
            // sn_info and the list.
            if( tag.equals(SN_INFO_TAG) ) {
                sessionData.sn_infos.add(sn_info);
                sn_info = null;
            }
        }
        @Override
        public void text(String tag, String data) {
            // Clears id, name and the sn_info list, so values parsed earlier in the same reply are
            // lost and later tags rebuild the session.
            if( tag.equals(LOGIN_TAG ) ) {
                login_str.setData(data);
                MyLogger.log("loging_str: " + login_str.getData(0) );
                sessionData.clear();
            }else if( tag.equals(ID_TAG ) ) {
                sessionData.id = data;
                MyLogger.log("id: " + sessionData.id );
            }else if( tag.equals(NAME_TAG ) ) {
                sessionData.name = data;
                MyLogger.log("name: " + sessionData.name );
            } else if( tag.equals(SN_TAG) ) {
                // sn and guest are stored on the current SN_INFO, so they are only handled inside
                // an sn_info element, where start has set sn_info.
                sn_info.sn = data;
                MyLogger.log("sn_str: " + sn_info.sn);
            } else if( tag.equals(GUEST_TAG) ) {
                sn_info.guest = data;
                MyLogger.log("guest_str: " + sn_info.guest );
            } else if( tag.equals(POS_PRINTER_TAG) ) {
                sessionData.pos_printer = data;
                MyLogger.log("pos_printer_str: " + sessionData.pos_printer);
            } else if( tag.equals(ENABLE_MOBILE_NUM_TAG) ) {
                sessionData.enable_mobile_num = data;
                MyLogger.log("enable_mobile_num: " + sessionData.enable_mobile_num);
            } else if( tag.equals(OVER_NUMBER_TAG) ) {
                sessionData.over_number = data;
                MyLogger.log("over_number: " + sessionData.over_number);
            }
        }
    }
    /**
     * Reads a number reply into MyData's guest, my_number and rk fields.
     */
    public class get_number_xml extends xmlFeedParser {
        String ID_TAG = "id";
        String NAME_TAG = "name";
        String GUEST_TAG = "guest";
        String MY_NUMBER_TAG = "my_number";
        String CURRENT_NUMBER_TAG = "current_number";
        String RK_TAG = "rk";

        @Override
        public int checkTag(String tag) {
            // Returns 0 for the six tags listed and -1 for any other.
            if(
                    tag.equals(ID_TAG)  	||
                            tag.equals(NAME_TAG) || 	tag.equals(GUEST_TAG) ||
                            tag.equals(MY_NUMBER_TAG) ||
                            tag.equals(CURRENT_NUMBER_TAG) ||
                            tag.equals(RK_TAG)
                    )
            { return 0; } else { return -1; }
        }
        @Override
        public void start(String tag) {

        }
        @Override
        public void end(String tag) {

        }
        @Override
        public void text(String tag, String data) {
            if( tag.equals(ID_TAG ) ) {

            }else if( tag.equals(GUEST_TAG ) ) {
                guest = data;
                MyLogger.log("quest: " + guest );
            } else if( tag.equals(MY_NUMBER_TAG) ) {
                my_number = data;
                // For example, id A1, uid u9 and number 015 give <app external dir>/A1_u9_015.png.
                // uid and sessionData.id are read at this moment, so both must be set before the
                // number arrives.
                qrcode_path = getAppExternalDir() + "/" + sessionData.id + "_" + uid + "_" + my_number + ".png" ;
                MyLogger.log("name: " + my_number );
            } else if( tag.equals(RK_TAG) ) {
                rk = data;
                MyLogger.log("rk: " + rk );
            } else if( tag.equals(CURRENT_NUMBER_TAG) ) {

            }
        }
    }
}
