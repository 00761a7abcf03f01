/*
 * Runs a subclass's callLoading on a worker thread behind a non-cancelable spinner, then turns its
 * integer result into UI outcomes on the looper of the constructing thread. Each constructor
 * starts loading at once, so callLoading may run before a subclass constructor finishes. The
 * worker posts the result handling and then sends LOAD_FINISH from its finally block. A success
 * calls callBack, and known HTTP error codes show a warning dialog.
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

public abstract class LoadUrl {
	// 訊息協定
	public static final int LOAD_INIT = 0;
	public static final int LOAD_START = 1;		//	開始 Loading
	public static final int LOAD_OK = 3;		//	Loading 成功
	public static final int LOAD_ERR = 4;		//	Loading 時有錯誤				
	public static final int LOAD_FINISH = 5;	//	Loading 結束
	public static final int NETWORK_ERR = 6;	//	網路異常
	
	public static final boolean STATUS_LOADING=true;
	public static final boolean STATUS_NOTHING=false;
	public int loading_result;
	public Context oContext;
	private Loading loading;
	public ProgressDialog popupDialog;
	public String feedUrl;
	/**
	 * When this is true, the network is checked only after callLoading returns, so the load is
	 * still attempted while offline.
	 */
	private boolean checkNetwork_f=true;
	/**
	 * This flag also decides whether ShowMsgDialog's warnings appear.
	 */
	private boolean isShowProgressDialog=true;
			
	Message msg = new Message();

	/**
	 * The handler is bound to the constructing thread's Looper, so that thread needs one; every
	 * status sent here reaches callStatus.
	 */
	Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	callStatus(msg.what);
	        super.handleMessage(msg);
	    }
	};
	/**
	 * A second public handler that forwards a message's what to callStatus; nothing in this class
	 * sends to it.
	 */
	public Handler hh = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	callStatus(msg.what);
	        super.handleMessage(msg);
	    }
	};	
	public LoadUrl(Context context,String url,int MsgID,boolean checkNetwork_f){
		oContext=context;
		feedUrl=url;
		this.checkNetwork_f=checkNetwork_f;
		startLoadUrl(MsgID);
	}
	public LoadUrl(Context context,String url,boolean checkNetwork_f){
		oContext=context;
		feedUrl=url;
		this.checkNetwork_f=checkNetwork_f;
		startLoadUrl(0);
	}
	public LoadUrl(Context context,String url,boolean checkNetwork_f,boolean isShowProgressDialog){
		oContext=context;
		feedUrl=url;
		this.checkNetwork_f=checkNetwork_f;
		this.isShowProgressDialog=isShowProgressDialog;
		startLoadUrl(0);
	}
	private void startLoadUrl(int MsgID){
		popupDialog = new ProgressDialog(oContext); 
    	popupDialog.setCancelable(false);
    	// A positive MsgID is taken as a string resource id; 0 uses the text MyGetRes returns for
    	// the name "transmitting".
    	if(MsgID>0){
    		popupDialog.setMessage(oContext.getResources().getString(MsgID));
    	}else{
	    	popupDialog.setMessage(MyGetRes.GetResStringByName(oContext, "transmitting"));
    	}
		popupDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	handler.sendEmptyMessage(LOAD_INIT);
		if(isShowProgressDialog) popupDialog.show();
    	loading=new Loading();
    	loading.start();
	}
	private class Loading extends Thread{
	    public void run(){
	    	try{
		    	handler.sendEmptyMessage(LOAD_START);
		    	loading_result = LoadUrl.this.callLoading();
		    	Thread.sleep(200);
		    	handler.post(new Runnable() {
					
					@Override
					public void run() {
						// When offline with checking on, only the no_network warning appears.
						// NETWORK_ERR is sent only when its confirm button is pressed, so this
						// branch sends neither LOAD_OK nor LOAD_ERR.
						if(checkNetwork_f && !checkNetwork(oContext) ){
							ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("no_network", "string", oContext.getPackageName())));
						}else if(loading_result==0 || loading_result==200){
					    	handler.sendEmptyMessage(LoadUrl.LOAD_OK);		    		
					    	LoadUrl.this.callBack();
						}else if(loading_result>=100 && loading_result<=505){
							if(loading_result!=200){
								if(loading_result==401){
									ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("no_account", "string", oContext.getPackageName())));
									handler.sendEmptyMessage(LoadUrl.LOAD_ERR);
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
							handler.sendEmptyMessage(LOAD_ERR);		
							
						}else if(loading_result>=506){
							callHandlerError(loading_result);
							handler.sendEmptyMessage(LOAD_ERR);		
						}else{
							handler.sendEmptyMessage(LOAD_ERR);
						}
					}
				}
				);	    	
	    	}catch(Exception e){
	    		// Any exception from callLoading or the sleep lands here.
	    		e.printStackTrace();
	    		// Posted like the result above, so that LOAD_ERR also follows LOAD_FINISH.
	    		handler.post(new Runnable() { public void run() { handler.sendEmptyMessage(LOAD_ERR); } });
	    	}finally{
	    	     // This runs on every path, from the worker thread, after the result runnable has
	    	     // been posted.
	    	     handler.sendEmptyMessage(LOAD_FINISH);
	                 if(popupDialog.isShowing()){
	                     
	                     popupDialog.dismiss();
	                 }
	    	}
	    }
	}
	/**
	 * This is the default hook for codes of 506 and above; a subclass overrides it to react to
	 * them.
	 */
	public boolean callHandlerError(int  errorCode){
		return false;
	}
	private void ShowMsgDialog(String Msg)
	{
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(oContext); 
        MyAlertDialog.setTitle(oContext.getResources().getString(oContext.getResources().getIdentifier("warning", "string", oContext.getPackageName())));
        MyAlertDialog.setMessage(Msg);
        MyAlertDialog.setCancelable(true);
        DialogInterface.OnClickListener OkClick=new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int which)
        	{
        		// Comparing the text with the no_network string means only the offline warning's
        		// button reports NETWORK_ERR.
        		if(Msg.equalsIgnoreCase(oContext.getResources().getString(oContext.getResources().getIdentifier("no_network", "string", oContext.getPackageName())))){
					handler.sendEmptyMessage(LoadUrl.NETWORK_ERR);
        		}
        		
        	}
        };
        MyAlertDialog.setNeutralButton(oContext.getResources().getString(oContext.getResources().getIdentifier("confirm", "string", oContext.getPackageName())), OkClick);
        // With the spinner disabled, the warning is built but not shown, so NETWORK_ERR can't be
        // sent either.
        if(isShowProgressDialog) MyAlertDialog.show();

	}
	public int getLoadingResult(){
		return loading_result;
	}
	/**
	 * Wi-Fi, or mobile data while not roaming, counts as connected. Any other network type, a
	 * roaming connection or no active network gives false.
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
        }
        return connected;	
    }
	public abstract void callStatus(int status);
	/**
	 * This runs on the worker thread, and its return value chooses the branch in Loading.
	 */
	public abstract int callLoading();
	public abstract void callBack();
}
