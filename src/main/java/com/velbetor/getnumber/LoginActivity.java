/*
 * Builds a login screen with IP, port and ID fields, sends a login request built from them, and on
 * success syncs a per-ID file list and the files it names into the app's external directory before
 * opening the command screen. The login button first checks storage permission, and the permission
 * result re-enters performLogin; performLogin formats the login URL and hands it to loadLogin,
 * whose callLoading does the network work and posts dialogs to the UI thread, and whose callBack
 * switches activity. Results are written to fields reached through my: loginIP, loginPort,
 * loginID, sessionData and the two parsed XML data sets. downloadIdList keeps the previous list as
 * a ".orig" copy, compares each new entry with it, downloads only new or changed files, and parses
 * names ending in 0.xml or 1.xml into the command-UI and result-UI data. Every download is awaited
 * by polling its finish flag every 100 ms, so files arrive one after another.
 */
package com.velbetor.getnumber;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import velbetor.lib.LoadingCheck;
import velbetor.lib.MyLogger;
import velbetor.lib.Velbetor_Config_Parse;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.XmlParsing;

public class LoginActivity extends KeyEventActivity {

    /**
     * The three fields are read again at login time, not only at creation, so edits made after the
     * screen opens are what get sent and saved.
     */
    private EditText etIP;
    private EditText etPort;
    private EditText etID;
    private ImageView ivLogin;
    private FrameLayout main;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code falls through the switch and is ignored.
     */
    private final static int REQUEST_EXTERNAL_STORAGE = 100;
    /**
     * Gates most debug logging; the feedUrl log in callLoading is written whatever its value.
     */
    private static boolean isDebug = true;

    @Override
    void myCreateView() {
        if(isDebug) {
            MyLogger.log("create: isPad: "+isPad(context));
        }

        main = ui.getFrameLayoutFromID(R.id.mainlayout, R.drawable.login_bg_d);
        // The row frame and its right-hand input share these two measured sizes, so swapping
        // either drawable resizes all three rows.
        BitmapFactory.Options optsLoginInputFrame = ui.getImageWH(R.drawable.login_input_d, false);
        BitmapFactory.Options optsLoginInput = ui.getImageWH(R.drawable.input_right_android, false);

        // The IP row passes 1.5 times the frame height as its last offset and the ID row passes it
        // as its second, while the port row passes none; with a 60 px frame that offset is 90 px.
        FrameLayout frameLoginIP = ui.createFrameLayout(main, R.drawable.login_input_d, optsLoginInputFrame.outWidth, optsLoginInputFrame.outHeight, Gravity.CENTER, 0, 0, 0, (int)(optsLoginInputFrame.outHeight*1.5));
        // Pre-filled from loginIP, which callLoading sets only after an HTTP 200, so it holds the
        // last address that got that answer.
        etIP = ui.createEditText(frameLoginIP, R.drawable.input_right_android, my.loginIP, 0, getString(R.string.input_ip_hint), 25, optsLoginInput.outWidth, optsLoginInput.outHeight, Gravity.RIGHT | Gravity.CENTER, 0, 0, 0, 0, 10, 10, false, EditorInfo.IME_ACTION_NEXT, null);
        etIP.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        etIP.setGravity(Gravity.CENTER);
        // Label column width is the row width minus the input width, e.g. a 400 px frame and a 300
        // px input leave 100 px for the title.
        FrameLayout frameLoginIPTitle = ui.createFrameLayout(frameLoginIP, 0, (optsLoginInputFrame.outWidth-optsLoginInput.outWidth), optsLoginInputFrame.outHeight, Gravity.LEFT, 5, 0, 0, 0);
        ui.createTextView(frameLoginIPTitle, 0, getString(R.string.ip), 25, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Typeface.DEFAULT, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);

        FrameLayout frameLoginPort = ui.createFrameLayout(main, R.drawable.login_input_d, optsLoginInputFrame.outWidth, optsLoginInputFrame.outHeight, Gravity.CENTER, 0, 0, 0, 0);
        etPort = ui.createEditText(frameLoginPort, R.drawable.input_right_android, my.loginPort, 0, getString(R.string.input_port_hint), 25, optsLoginInput.outWidth, optsLoginInput.outHeight, Gravity.RIGHT | Gravity.CENTER, 0, 0, 0, 0, 10, 10, false, EditorInfo.IME_ACTION_NEXT, null);
        etPort.setInputType(InputType.TYPE_CLASS_NUMBER);
        etPort.setGravity(Gravity.CENTER);
        FrameLayout frameLoginPortTitle = ui.createFrameLayout(frameLoginPort, 0, (optsLoginInputFrame.outWidth-optsLoginInput.outWidth), optsLoginInputFrame.outHeight, Gravity.LEFT, 5, 0, 0, 0);
        ui.createTextView(frameLoginPortTitle, 0, getString(R.string.port), 25, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Typeface.DEFAULT, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);

        FrameLayout frameLoginId = ui.createFrameLayout(main, R.drawable.login_input_d, optsLoginInputFrame.outWidth, optsLoginInputFrame.outHeight, Gravity.CENTER, 0, (int)(optsLoginInputFrame.outHeight*1.5), 0, 0);
        etID = ui.createEditText(frameLoginId, R.drawable.input_right_android, my.loginID, 0, getString(R.string.input_id_hint), 25, optsLoginInput.outWidth, optsLoginInput.outHeight, Gravity.RIGHT | Gravity.CENTER, 0, 0, 0, 0, 10, 10, false, EditorInfo.IME_ACTION_GO, null);
        etID.setGravity(Gravity.CENTER);
        FrameLayout frameLoginIDTitle = ui.createFrameLayout(frameLoginId, 0, (optsLoginInputFrame.outWidth-optsLoginInput.outWidth), optsLoginInputFrame.outHeight, Gravity.LEFT, 5, 0, 0, 0);
        ui.createTextView(frameLoginIDTitle, 0, getString(R.string.id), 25, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Typeface.DEFAULT, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);

        ui.getImageWH(R.drawable.login_btn1_d, false);

        ivLogin = ui.createImageView(main, 0, R.drawable.login_btn1_d, R.drawable.login_btn2_d, 0, 0, 1, Gravity.BOTTOM|Gravity.CENTER, 0, 0, 0, optsLoginInputFrame.outHeight, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only write permission is checked, but both write and read are requested; when
                // the user answers, onRequestPermissionsResult resumes the login, so performLogin
                // is reached by either path.
                int permissionWriteCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionWriteCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                } else {
                    performLogin();
                }
            }
        });

        // When any field is empty, the ID check runs before the IP check, so an empty IP takes
        // focus over an empty ID; if only the port is empty neither branch fires and focus stays
        // where the layout left it.
        if(etIP.getText().length()<=0 || etPort.getText().length()<=0 || etID.getText().length()<=0) {
            if(etID.getText().toString().length()==0) {
                if(isDebug) {
                    MyLogger.log("ID empty");
                }
                etID.requestFocus();
            }
            if(etIP.getText().toString().length()==0) {
                if(isDebug) {
                    MyLogger.log("IP empty");
                }
                etIP.requestFocus();
            }
        }
    }

    @Override
    void myChangeView(boolean isLandscape) {

    }

    @Override
    void myStart() {

    }

    @Override
    void myRestart() {

    }

    @Override
    void myResume() {

    }

    @Override
    void myPause() {

    }

    /**
     * Only logs; nothing started by loadLogin is stopped here.
     */
    @Override
    void myStop() {
        if(isDebug) {
            MyLogger.log(Log.WARN, "stop");
        }
    }

    @Override
    void myDestroy() {
        if(isDebug) {
            MyLogger.log(Log.WARN, "destroy");
        }
    }

    /**
     * Checks IP, port, then ID and focuses the first empty one, so one tap reports one gap.
     * Example: IP and ID filled, port empty, focus moves to port and no request is built.
     */
    private void performLogin() {
        if(etIP.getText().toString().length()==0) {
            etIP.requestFocus();
        } else if(etPort.getText().toString().length() == 0) {
            etPort.requestFocus();
        } else if(etID.getText().toString().length() == 0) {
            etID.requestFocus();
        } else {
            String _ip = etIP.getText().toString();
            String _port = etPort.getText().toString();
            String _id = etID.getText().toString();
            // apiLoginUriFormat receives IP, port and ID as its three positional arguments;
            // Locale.US keeps any number formatting independent of the device locale.
            String _feedUrl = String.format(Locale.US, my.apiLoginUriFormat, _ip, _port, _id);
            // The instance is not stored; its callLoading and callBack carry the rest of the flow.
            new loadLogin(context, _feedUrl);
        }
    }

    /**
     * One login attempt: callLoading performs the request and the list sync and returns the HTTP
     * status, and callBack opens the next screen only on full success.
     */
    class loadLogin extends LoadingCheck {
        public loadLogin(Context _context, String _feedUrl) {
            super(_context, _feedUrl, true);
        }
        @Override
        public int callLoading() {
            MyLogger.log("feedUrl: "+feedUrl);
            my.proceedLogin();
            // Parses the reply into loginXml; getHttpResult and login_str read back from it decide
            // each branch below.
            my.loginXml.parse(feedUrl, "", "", "queuing_call", false, LoginActivity.this.context);
            if(isDebug) {
                MyLogger.log("http result: "+my.loginXml.getHttpResult());
            }
            // IP and port are saved on any HTTP 200, even when the ID is rejected, so a bad ID
            // does not lose a working address.
            if(my.loginXml.getHttpResult() == 200) {
                my.loginIP = etIP.getText().toString();
                my.loginPort = etPort.getText().toString();
            }

            // The ID is kept only when the first login_str value is "1"; any other value clears
            // loginID, so the next build of the screen starts with an empty ID field.
            if(my.loginXml.login_str.getData(0).equals("1")) {
                my.loginID = etID.getText().toString();
            } else {
                my.loginID = "";
            }

            //login ok and download catalog
            if(my.loginXml.getHttpResult() == 200 && my.loginXml.login_str.getData(0).equals("1")) {
                // The list is named after sessionData.id, e.g. id 42 gives 42.list in the app dir.
                // If it is absent the dir is emptied, so the downloadIdList constructor finds no
                // old list to keep and every entry is fetched.
                final String _dlTo = my.getAppExternalDir()+"/"+my.sessionData.id+".list";
                if(!(new File(_dlTo)).exists()) {
                    if(isDebug) {
                        MyLogger.log("new id list");
                    }
                    File appDir = new File(my.getAppExternalDir());
                    cleanDir(appDir, false);
                }
                // Without at least one sn entry there is no serial for the list URL, so a
                // content-error dialog is posted instead; its button only dismisses it.
                if(my.sessionData.sn_infos!=null && my.sessionData.sn_infos.size()>0) {
                    // Only the first sn_infos entry is used; arguments go in the order IP, port,
                    // sn, id.
                    String _dlUrl = String.format(Locale.US, my.apiGetListUriFormat, my.loginIP, my.loginPort, my.sessionData.sn_infos.get(0).sn, my.sessionData.id);
                    if(isDebug) {
                        MyLogger.log("download id.list: "+_dlUrl);
                    }
                    // start() followed by polling isFinish every 100 ms makes callLoading wait for
                    // the list download; an interrupt is printed and the wait continues.
                    downloadIdList dl = new downloadIdList(_dlUrl, _dlTo);
                    dl.start();
                    while(!dl.isFinish()){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if(isDebug) {
                        MyLogger.log(Log.WARN, "download id.list done ");
                    }
                } else {
                    // Posted with runOnUiThread, so the dialog is built on the UI thread whichever
                    // thread callLoading runs on.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this.context);
                            builder.setTitle(getString(R.string.warning));
                            builder.setMessage(getString(R.string.xml_content_error));
                            builder.setCancelable(false);
                            builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this.context);
                        builder.setTitle(getString(R.string.warning));
                        builder.setMessage(getString(R.string.login_fail));
                        builder.setCancelable(false);
                        builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming a failed login clears and focuses only the ID field;
                                // IP and port stay for another try.
                                etID.setText("");
                                etID.requestFocus();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }

            // Returns the HTTP status, not the login flag, so a 200 is returned even when the ID
            // was rejected.
            return my.loginXml.getHttpResult();
        }

        @Override
        public void callStatus(int status) {

        }

        @Override
        public void callBack() {
            // sn_infos only has to be non-null here, not non-empty as in the download check of
            // callLoading.
            if(my.loginXml.getHttpResult() == 200 && my.loginXml.login_str.getData(0).equals("1") && my.sessionData.sn_infos!=null) {
                my.restorePref(LoginActivity.this.context);
                ui.changeUi(activity, LoginActivity.this.context, GetNumberCmdUILayoutActivity.class, Velbetor_UI.EFFECTS.ACTIVITY_EFFECTS_NEXT);
            }
        }
    }

    /**
     * Recursively deletes files and subfolders under dir; subfolders are called with delete_self
     * true so each is removed after its contents, while the top call with false keeps dir itself.
     * A path that is not a directory is left untouched.
     */
    private void cleanDir(File dir, boolean delete_self) {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                File childDir = new File(dir, children[i]);
                if(childDir.exists() && childDir.isDirectory()) {
                    cleanDir(childDir, true);
                } else if(childDir.exists() && childDir.isFile()){
                    childDir.delete();
                }
            }
            if(delete_self) {
                dir.delete();
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The added
     * separator stops a sibling with a shared prefix from matching: base /sd/app accepts
     * /sd/app/a.xml but rejects /sd/app2/a.xml, and ../x.xml resolves to /sd/x.xml and is
     * rejected. If either path cannot be canonicalized the result is false.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performLogin();
                }
                return;
        }
    }

    /**
     * Downloads the ID's list file, then in callBack walks it line by line to fetch or parse each
     * named file.
     */
    public class downloadIdList extends download_file_thread {

        String origFile;

        public downloadIdList(String _downloadUrl, String _localPath) {
            super(_downloadUrl, _localPath);

            // The previous list is renamed to the same path plus ".orig" before the new download
            // writes there, so callBack can compare old and new entries; with no previous list
            // every entry counts as needing download.
            origFile = _localPath+".orig";

            //save file for orig
            if((new File(_localPath)).exists()) {
                (new File(_localPath)).renameTo((new File(origFile)));
            }
        }
        @Override
        public void callBack() {
            File _dlFile = new File(localPath);
            File _origFile = new File(origFile);
            String _dlUrl;
            String line;
            if(_dlFile.exists()) {
                BufferedReader br_orig;
                try (BufferedReader br = new BufferedReader(new FileReader(_dlFile))) {
                    while ((line = br.readLine()) != null) {
                        String _data[] = Velbetor_Config_Parse.parse(line);
                        // Lines that parse to null or to no fields are skipped.
                        if(_data!=null && _data.length>0) {
                            boolean _needDownload = true;
                            if(_origFile.exists()) {
                                // The old list is reopened and scanned again for every new line,
                                // so the work grows with the product of the two list lengths.
                                br_orig = new BufferedReader(new FileReader(_origFile));
                                // only the first entry with the same name is compared
                                while ((line = br_orig.readLine()) != null) {
                                    String _dataOrig[] = Velbetor_Config_Parse.parse(line);
                                    // Entries are matched by their first field, the file name;
                                    // download is skipped only when the second field also matches.
                                    // Example: new a.xml,5 against old a.xml,5 gives no download;
                                    // old a.xml,4 or an old line with one field gives a download.
                                    if(_dataOrig.length>0 && _dataOrig[0].equals(_data[0])) {
                                        if(_dataOrig.length>1 && _data.length>1 && _dataOrig[1].equals(_data[1])) {
                                            _needDownload = false;
                                        }
                                        break;
                                    }
                                }
                                br_orig.close();
                            }
                            // The entry name is joined to the app dir with one separator; the
                            // result is passed through isInsideDir before any download or parse.
                            final String _dlLocalPath = new File(my.getAppExternalDir(), _data[0]).getPath();
                            if(!isInsideDir(my.getAppExternalDir(), _dlLocalPath)) {
                                if(isDebug) {
                                    MyLogger.log(Log.ERROR, "skip entry outside app dir ["+_data[0]+"]");
                                }
                                continue;
                            }
                            // The name is URL-encoded as a single value, e.g. a space becomes "+";
                            // the same first sn entry as the list URL is used.
                            _dlUrl = String.format(Locale.US, my.apiDownloadFileUriFormat, my.loginIP, my.loginPort, my.sessionData.sn_infos.get(0).sn, URLEncoder.encode(_data[0], "UTF-8"));
                            if(isDebug) {
                                MyLogger.log(Log.INFO, "check localPath ["+_dlLocalPath+"], if not exist or need update, download ["+_dlUrl+"]");
                            }
                            // A file is fetched when it is missing locally or its entry changed;
                            // otherwise the copy on disk is reused.
                            if(!new File(_dlLocalPath).exists() || _needDownload) {
                                // Routing is by suffix alone: any name ending in 0.xml, such as
                                // 10.xml, goes to the command-UI data, one ending in 1.xml to the
                                // result-UI data, and the rest are only saved.
                                if(_data[0].endsWith("0.xml")) {
                                    download_file_thread dl_cmd_ui = new download_file_thread(_dlUrl, _dlLocalPath) {
                                        @Override
                                        public void callBack() {
                                            XmlParsing xp = new XmlParsing();
                                            xp.parse(new File(localPath), context);
                                            // The old data set is cleared and replaced only when
                                            // the parse completes; a failed parse keeps the
                                            // previous data.
                                            if(xp.isDone()) {
                                                if(my.xmldataGetNumberCmdUI != null) {
                                                    my.xmldataGetNumberCmdUI.clear();
                                                    my.xmldataGetNumberCmdUI = null;
                                                }
                                                my.xmldataGetNumberCmdUI = xp.getXmlData();
                                            }
                                        }

                                        @Override
                                        public void callFail() {
                                            if(isDebug) {
                                                MyLogger.log(Log.ERROR, localPath+" download fail");
                                            }
                                        }
                                    };
                                    dl_cmd_ui.start();
                                    // Each file is awaited before the next list line is read, so
                                    // downloads run one at a time.
                                    while(!dl_cmd_ui.isFinish()){
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } else if(_data[0].endsWith("1.xml")) {
                                    download_file_thread dl_result_ui = new download_file_thread(_dlUrl, _dlLocalPath) {
                                        @Override
                                        public void callBack() {
                                            XmlParsing xp = new XmlParsing();
                                            xp.parse(new File(localPath), context);
                                            if(xp.isDone()) {
                                                if(my.xmldataGetNumberResultUI != null) {
                                                    my.xmldataGetNumberResultUI.clear();
                                                    my.xmldataGetNumberResultUI = null;
                                                }
                                                my.xmldataGetNumberResultUI = xp.getXmlData();
                                            }
                                        }

                                        @Override
                                        public void callFail() {
                                            if(isDebug) {
                                                MyLogger.log(Log.ERROR, localPath+" download fail");
                                            }
                                        }
                                    };
                                    dl_result_ui.start();
                                    while(!dl_result_ui.isFinish()){
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // Other names are only written to disk; their callBack has
                                    // nothing to do.
                                    download_file_thread dl_file = new download_file_thread(_dlUrl, _dlLocalPath) {
                                        @Override
                                        public void callBack() {
                                        }

                                        @Override
                                        public void callFail() {
                                            if(isDebug) {
                                                MyLogger.log(Log.ERROR, localPath+" download fail");
                                            }
                                        }
                                    };
                                    dl_file.start();
                                    while(!dl_file.isFinish()){
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else if(_data[0].endsWith("0.xml") && (new File(_dlLocalPath)).exists()) {
                                XmlParsing xp = new XmlParsing();
                                xp.parse(new File(_dlLocalPath), context);
                                if(xp.isDone()) {
                                    if(my.xmldataGetNumberCmdUI != null) {
                                        my.xmldataGetNumberCmdUI.clear();
                                        my.xmldataGetNumberCmdUI = null;
                                    }
                                    my.xmldataGetNumberCmdUI = xp.getXmlData();
                                }
                            } else if(_data[0].endsWith("1.xml") && (new File(_dlLocalPath)).exists()) {
                                XmlParsing xp = new XmlParsing();
                                xp.parse(new File(_dlLocalPath), context);
                                if(xp.isDone()) {
                                    if(my.xmldataGetNumberResultUI != null) {
                                        my.xmldataGetNumberResultUI.clear();
                                        my.xmldataGetNumberResultUI = null;
                                    }
                                    my.xmldataGetNumberResultUI = xp.getXmlData();
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A read error ends the walk after printing the trace; entries already handled
                    // keep their results.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The ".orig" copy is removed once the walk ends, and also when the new list file is
            // absent.
            if(_origFile.exists()) {
                _origFile.delete();
            }
        }

        @Override
        public void callFail() {

        }
    }
}
