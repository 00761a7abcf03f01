/*
 * Uses the same background-load pattern as LoadUrl, but the handler itself logs each status by
 * name, calls callBack after callStatus(LOAD_OK) and dismisses the spinner on LOAD_FINISH, all on
 * the looper thread. Every outcome path sends LOAD_FINISH before its LOAD_OK, LOAD_ERR or
 * NETWORK_ERR, so the spinner is gone before callStatus sees the outcome. Whether a warning dialog
 * appears depends only on doNotWarning.
 */
package velbetor.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

/**
 * This works like LoadUrl, with three differences: the network is checked before callLoading runs,
 * the status codes are renumbered (LOAD_OK is 2 and NETWORK_ERR is 4), and loading starts only
 * after the subclass is constructed.
 */
public abstract class LoadingCheck {
	// 訊息協定
	public static final int LOAD_INIT = 0;
	public static final int LOAD_START = 1;		//	開始 Loading
	public static final int LOAD_OK = 2;		//	Loading 成功
	public static final int LOAD_ERR = 3;		//	Loading 時有錯誤				
	public static final int NETWORK_ERR = 4;	//	網路異常
	public static final int LOAD_FINISH = 5;	//	Loading 結束
	
	public static final boolean STATUS_LOADING=true;
	public static final boolean STATUS_NOTHING=false;
	public int loading_result;
	public Context oContext;
	private Loading loading;
	public ProgressDialog popupDialog;
	public String feedUrl;
	private boolean checkNetwork_f=true;
	private boolean isShowProgressDialog=true;
	private boolean doNotWarning=false;
	/**
	 * The array is indexed by status code, so its order must match the constants 0–5; any other
	 * what value would throw in the handler below.
	 */
	private static final String Status[]={"Init","Start Loading","Loading Success","Loading Error","Network not available","Loading finish"};	
	Message msg = new Message();

	Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	     	MyLogger.log("Status("+msg.what+"): " + Status[msg.what]);
	    	callStatus(msg.what);
	    	// callBack follows callStatus(LOAD_OK) for the same message, so a subclass sees the
	    	// status first.
	    	if(msg.what==LOAD_OK){
				LoadingCheck.this.callBack();
	    	}
	    	if(msg.what==LOAD_FINISH){	    		
	    		// The spinner is dismissed here on every path, including the offline one, whose
	    		// posted runnable then finds the spinner already hidden.
	    		if(popupDialog!=null && popupDialog.isShowing()) popupDialog.dismiss();
	    	}
	        super.handleMessage(msg);
	    }
	};
	/**
	 * Unlike handler, this one only forwards to callStatus, with no logging, callBack or
	 * dismissal.
	 */
	public Handler hh = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	callStatus(msg.what);
	        super.handleMessage(msg);
	    }
	};	
	public LoadingCheck(Context context,String url,int MsgID,boolean checkNetwork_f){
		oContext=context;
		feedUrl=url;
		this.checkNetwork_f=checkNetwork_f;
		startLoadUrl(MsgID);
	}
	public LoadingCheck(Context context,String url,boolean checkNetwork_f){
		oContext=context;
		feedUrl=url;
		this.checkNetwork_f=checkNetwork_f;
		startLoadUrl(0);
	}
	public LoadingCheck(Context context,String url,boolean checkNetwork_f,boolean isShowProgressDialog){
		oContext=context;
		feedUrl=url;
		this.checkNetwork_f=checkNetwork_f;
		this.isShowProgressDialog=isShowProgressDialog;
		startLoadUrl(0);
	}
	/**
	 * When doNotWarning is true, every warning dialog is suppressed, the offline one included.
	 */
	public LoadingCheck(Context context,String url,boolean checkNetwork_f,boolean isShowProgressDialog,boolean doNotWarning){
		oContext=context;
		feedUrl=url;
		this.checkNetwork_f=checkNetwork_f;
		this.isShowProgressDialog=isShowProgressDialog;
		this.doNotWarning=doNotWarning;
		startLoadUrl(0);
	}
	private void startLoadUrl(int MsgID){
		popupDialog = new ProgressDialog(oContext); 
    	popupDialog.setCancelable(false);
    	if(MsgID>0){
    		popupDialog.setMessage(oContext.getResources().getString(MsgID));
    	}else{
	    	popupDialog.setMessage(MyGetRes.GetResStringByName(oContext, "transmitting"));
    	}
		popupDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	// LOAD_INIT is queued ahead of the runnable that starts the thread, so
    	// callStatus(LOAD_INIT) always comes first.
    	handler.sendEmptyMessage(LOAD_INIT);
		if(isShowProgressDialog) popupDialog.show();
    	loading=new Loading();
    	// Started from the handler, once the subclass constructor and its field initializers have run.
    	handler.post(new Runnable() { public void run() { loading.start(); } });
	}
	private class Loading extends Thread{
	    public void run(){
	    	// This is the same as !checkNetwork_f || checkNetwork(oContext); when it fails,
	    	// callLoading is never called.
	    	if( (checkNetwork_f && checkNetwork(oContext)) || !checkNetwork_f){
		    	try{
			    	handler.sendEmptyMessage(LOAD_START);
			    	loading_result = LoadingCheck.this.callLoading();
			    	handler.post(new Runnable() {
						
						@Override
						public void run() {
							MyLogger.log("loading_result: "+loading_result);
							// FINISH is queued before OK, so the spinner closes first, and
							// callBack then runs from the handler after callStatus(LOAD_OK).
							if(loading_result==0 || loading_result==200){
						    	handler.sendEmptyMessage(LoadingCheck.LOAD_FINISH);		    		
						    	handler.sendEmptyMessage(LoadingCheck.LOAD_OK);		    		
							}else{
								// For example, 401 shows no_account and 403 shows server_error;
								// here a 401 adds no extra LOAD_ERR.
								if(loading_result>=100 && loading_result<=505){
									if(loading_result!=200){
										if(loading_result==401){
											ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("no_account", "string", oContext.getPackageName())));
										}else if(loading_result==404){
											ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("http_not_found", "string", oContext.getPackageName())));
										}else if(loading_result==400){
											ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("http_bad_request", "string", oContext.getPackageName())));
										}else if(loading_result==408){
											ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("connect_timeout", "string", oContext.getPackageName())));
										}else if(loading_result==500){
											ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("server_error", "string", oContext.getPackageName())));
										}else{
											ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("server_error", "string", oContext.getPackageName())));
										}
									}					
									
								}else if(loading_result>=506){
									callHandlerError(loading_result);
								}
								handler.sendEmptyMessage(LOAD_FINISH);
								handler.sendEmptyMessage(LOAD_ERR);
							}
		
						}
					}
					);	    	
		    	}catch(Exception e){
		    		// An exception shows no dialog, and the two statuses are sent straight from
		    		// the worker thread.
		    		e.printStackTrace();
		    		handler.sendEmptyMessage(LOAD_FINISH);
		    		handler.sendEmptyMessage(LOAD_ERR);
		    	}
	    	}else{
	    		// When offline, LOAD_FINISH and NETWORK_ERR are queued before the runnable that
	    		// shows the no_network warning, so callStatus gets both before the dialog opens.
	    		handler.sendEmptyMessage(LOAD_FINISH);
	    		handler.sendEmptyMessage(LoadingCheck.NETWORK_ERR);

	    		handler.post(new Runnable() {
					
					@Override
					public void run() {
						// The spinner is usually already dismissed by the LOAD_FINISH handling,
						// which runs first; the isShowing check avoids a second dismiss.
						if(isShowProgressDialog && popupDialog.isShowing()) popupDialog.dismiss();
						ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("no_network", "string", oContext.getPackageName())));
		
					}
				}
				);	    		

	    	}
	    }
	}
	public boolean callHandlerError(int  errorCode){
		return false;
	}
	private void ShowMsgDialog(String Msg)
	{
		// The warning appears whether or not the spinner is shown, and its button does nothing.
		if(!doNotWarning){
			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(oContext); 
	        MyAlertDialog.setTitle(oContext.getResources().getString(oContext.getResources().getIdentifier("warning", "string", oContext.getPackageName())));
	        MyAlertDialog.setMessage(Msg);
	        MyAlertDialog.setCancelable(true);
	        DialogInterface.OnClickListener OkClick=new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int which)
	        	{
	        		
	        	}
	        };
	        MyAlertDialog.setNeutralButton(oContext.getResources().getString(oContext.getResources().getIdentifier("confirm", "string", oContext.getPackageName())), OkClick);
	        MyAlertDialog.show();
		}
	}
	public int getLoadingResult(){
		return loading_result;
	}
	/**
	 * Works like LoadUrl.checkNetwork, except that a connected Ethernet link also counts.
	 */
	public static final boolean checkNetwork(Context context) 
    {
		ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        if (info != null) {
            int netType = info.getType();
            if(netType == ConnectivityManager.TYPE_WIFI){
            	connected = info.isConnected();
            }
            else if(netType == ConnectivityManager.TYPE_MOBILE){
            	if (!info.isRoaming()) {
            		connected = info.isConnected();
            	}
            }
            else if(netType == ConnectivityManager.TYPE_ETHERNET){
            	connected = info.isConnected();
            }
        }
        return connected;	
    }

	public abstract void callStatus(int status);
	/**
	 * This runs on the worker thread, and only after the network check passes when checking is on.
	 */
	public abstract int callLoading();
	public abstract void callBack();
}
