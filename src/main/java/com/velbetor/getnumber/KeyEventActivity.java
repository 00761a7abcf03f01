/*
 * Base activity that gives every subclass a full-screen, immersive window, inflates the shared
 * main layout, works out the real usable screen size for the current orientation, and then drives
 * the subclass through its abstract my* hooks. onCreate stores the activity, the application-wide
 * MyData object and the UI helper in fields, measures the font scale once, and calls
 * getRealWH_FromOrientation. That method either reuses cached sizes or posts a runnable that
 * re-measures every 20 ms until the values settle. It then calls resetUiParams, which sets the
 * design size, runs myCreateView once and then myChangeView. Each lifecycle callback calls its
 * hook before super. The class also offers notch-detection helpers, a two-press Back exit, and an
 * optional start-up delay during which the main layout's children are disabled.
 */
package com.velbetor.getnumber;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import velbetor.lib.MyLogger;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/**
 * Subclasses implement the eight abstract hooks; onCreate must run before any hook, because it
 * fills in ui, my and main, which the hooks are expected to use.
 */
public abstract class KeyEventActivity extends Activity {
	/**
	 * A non-zero value means the next Back press only warns and arms exit. It becomes 0 after that
	 * press, and a background thread sets it back to 1 after 2000 ms.
	 */
	public int isFinish = 1;
	public Velbetor_UI ui;
	public MyData my;
	public Activity activity;
	public Context context;
	public FrameLayout main;
	/**
	 * Delay in milliseconds during which the main layout's children are disabled. It is read once
	 * near the end of onCreate, so it must be set before then; 0 or less skips the lock.
	 */
	public int time = 0;
	/**
	 * Guards myCreateView so it runs at most once per instance, even though resetUiParams runs
	 * again on every configuration change.
	 */
	public boolean myCreateView_f = false;
	public boolean isLandscape_f = false;
	/**
	 * When true, myChangeView also runs after the initial measurement (changeView_f false); when
	 * false, it runs only after a configuration change.
	 */
	public boolean myChangeDefault = true;
	/**
	 * Gates both the immersive system-UI flags and the navigation-bar check in
	 * getNavigationBarShow.
	 */
	public boolean fullScreenImmersiveUI_f = false;
	
	/**
	 * Message codes for h: UI_CLOSE disables the layout's children, and any other code enables
	 * them.
	 */
	public static final int UI_CLOSE = 0;
	public static final int UI_START = 1;
	
	/**
	 * Optional hook, empty by default, called just before setContentView so orientation can be set
	 * before the layout is inflated.
	 */
	void mySetOrientationBeforeCreateView(){
	}
	abstract void myCreateView();
	abstract void myChangeView(boolean isLandscape);
	abstract void myStart();
	abstract void myRestart();
	abstract void myResume();
	abstract void myPause();
	abstract void myStop();
	abstract void myDestroy();
	
	/**
	 * Recursively sets enabled on every descendant of view but not on view itself; each child is
	 * set by its parent's loop before the recursion descends into it.
	 */
	private void setViewDisabled(View view, boolean clickable)
	{
		if(view == null)
			return;
		
		if(!(view instanceof ViewGroup))
			return;
			
		View obj = null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			obj = ((ViewGroup) view).getChildAt(i);
			if (obj != null) {
				obj.setEnabled(clickable);
				setViewDisabled(obj, clickable);
			}
		}
		
	}
	
	/**
	 * Runs setViewDisabled on the main layout; msg.what == UI_CLOSE yields enabled=false, anything
	 * else yields true.
	 */
	private Handler h = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setViewDisabled(activity.findViewById(R.id.mainlayout), msg.what != UI_CLOSE);
		};
	};	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//取消標題列
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//取消螢幕上方(信號列)
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        	WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must be set before the next call, because fullScreenImmersiveUI does nothing while the
		// flag is false.
		fullScreenImmersiveUI_f = true;
		fullScreenImmersiveUI();
		
		
		activity = this;
		context = this;
        // The application object is cast to MyData, so the app's Application class must be MyData
        // or a subclass, or this throws ClassCastException.
        my = (MyData) getApplicationContext();
        ui = my.setVelbetorUI(activity, context);
        
        // Runs before setContentView, so a subclass can fix orientation before inflation and
        // measurement.
        mySetOrientationBeforeCreateView();
        setContentView(R.layout.main);
		main = (FrameLayout) activity.findViewById(R.id.mainlayout);
		
		/***檢測字體大小***/
		if(my.font_scale <= 0) {
			// Runs only while the shared font_scale is not positive, so the measurement is made
			// once per process; the probe TextView stays attached to main.
			TextView tvFontScale = ui.createTextView(main, 0, "", 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.TOP, 0,105 , 0, 0);
			tvFontScale.setTextSize(10);
			// setTextSize(10) is in sp and getTextSize returns pixels, so this is pixels per sp;
			// for example 30 px / 10 gives 3.0.
			my.font_scale = tvFontScale.getTextSize() / 10;
		}
		
		// -1 makes the method read the current configuration orientation; false means myChangeView
		// runs only if myChangeDefault is set.
		getRealWH_FromOrientation(-1, false);
		
		if(time > 0) {
			// Disables the children at once; the thread below re-enables them after time
			// milliseconds.
			h.sendEmptyMessage(UI_CLOSE);
			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						sleep(time);
					} catch (InterruptedException e) {
					}
					// An interrupt only ends the sleep early; the enable message is still sent.
					h.sendEmptyMessage(UI_START);
				}
			}.start();
		}
	}
	
	public void showAlertDialog(String Msg){
	    // Text size is ui.scaleFont * 60 truncated to int, for example 0.5 gives 30; the single
	    // confirm button simply dismisses the dialog.
	    Unity.createAlertDialog(context, getString(R.string.warning), Msg, (int) (ui.scaleFont * 60.0), getString(R.string.confirm), "", "", new DialogInterface.OnClickListener(){
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();
	    	}
	    }, null, null);
	}
	
	public void showAlertDialog(String Msg, DialogInterface.OnClickListener listener){
	    // Same dialog, but the caller's listener handles the confirm button and is responsible for
	    // dismissing it.
	    Unity.createAlertDialog(context, getString(R.string.warning), Msg, (int) (ui.scaleFont * 60.0), getString(R.string.confirm), "", "", listener, null, null);
	}
	
	public boolean hasNotchScreen(Activity activity) {
        // Short-circuit OR: checks run left to right and stop at the first true; a non-null
        // display cutout also counts as a notch.
        return getInt("ro.miui.notch",activity) == 1 || hasNotchAtHuawei() || hasNotchAtOPPO() || hasNotchAtVivo()|| isAndroidP(activity)!=null
                || isNokia6_1() || isZenFone5Z();
    }
	
	public static DisplayCutout isAndroidP(Activity activity) {
        // Null is returned below API 28, or when the decor view has no root insets yet, for
        // example before the window is attached.
        DisplayCutout displayCutout = null;
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
            	displayCutout = windowInsets.getDisplayCutout();
            }
        }
        return displayCutout;
    }
	
	/**
     * 获取小米刘海屏参数
     */
    public static int getInt(String key, Activity activity) {
        // Defaults to 0, which is also the result on other manufacturers and on any reflection
        // failure (the stack trace is printed).
        int result = 0;
        if (isXiaomi()) {
            try {
                ClassLoader classLoader = activity.getClassLoader();
                @SuppressWarnings("rawtypes")
				Class SystemProperties = classLoader
                        .loadClass("android.os.SystemProperties");
                //参数类型
                @SuppressWarnings("rawtypes")
				Class[] paramTypes = {String.class, int.class};
                Method getInt = SystemProperties.getMethod("getInt", paramTypes);
                //参数
                Object[] params = {key, 0};
                // getInt is static, so the receiver argument is ignored; the 0 in params is the
                // fallback value when the property is unset.
                result = (Integer) getInt.invoke(SystemProperties, params);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * 判斷是否為小米手機
     */
    public static boolean isXiaomi(){
        // Exact, case-sensitive comparison against Build.MANUFACTURER.
        return "Xiaomi".equals(android.os.Build.MANUFACTURER);
    }

   
    /**
     * 判斷是否有刘海屏 华为
     *
     * @return true：有缺口, false：無缺口
     */
    public boolean hasNotchAtHuawei(){
        // Any failure, including the vendor class being absent, leaves ret false; the return
        // inside finally always supplies the result.
        boolean ret = false;
        try {
            @SuppressWarnings("rawtypes")
			ClassLoader cl = this.getClassLoader();
            @SuppressWarnings("rawtypes")
			Class hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            @SuppressWarnings("unchecked")
			Method get = hwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(hwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * 判斷是否有刘海屏 vivo
     *
     * @return true：有缺口, false：無缺口
     */
    public boolean hasNotchAtVivo(){
        // Same pattern as the check above, passing VIVO_NOTCH as the feature id; any exception
        // yields false.
        boolean ret = false;
        try {
            @SuppressWarnings("rawtypes")
			ClassLoader classLoader = this.getClassLoader();
            @SuppressWarnings("rawtypes")
			Class ftFeature = classLoader.loadClass("android.util.FtFeature");
            @SuppressWarnings("unchecked")
			Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) method.invoke(ftFeature, VIVO_NOTCH);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * 判斷是否有刘海屏 oppo
     *
     * @return true：有缺口, false：無缺口
     */
    public boolean hasNotchAtOPPO(){
        PackageManager packageManager = getPackageManager();
        // Plain system-feature lookup with no reflection, so it cannot throw the reflection
        // exceptions handled above.
        return packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

	/**
	 * Feature id passed to the vendor isFeatureSupport call in hasNotchAtVivo.
	 */
	public static final int VIVO_NOTCH = 0x00000020;//是否有刘海
	public static final int VIVO_FILLET = 0x00000008;//是否有圆角
	
	/**
	 * 是否是Nokia6.1 plus
	 */
	public static boolean isNokia6_1(){
		// Exact match on Build.MODEL; any other spelling returns false.
		return "Nokia 6.1 Plus".equals(android.os.Build.MODEL);
	}
	
	/**
	 * 是否是zenfone5Z
	 * */
	public static boolean isZenFone5Z(){
		return "ASUS_Z01RD".equals(android.os.Build.MODEL);
	}
	
	/*** 取得螢幕可實際操作高度 ***/ 
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onConfigurationChanged(Configuration newConfig) {
		MyLogger.log("onConfigurationChanged newConfig = " + newConfig.orientation);
		// Passes the new orientation and true, so myChangeView always runs after a rotation,
		// whatever myChangeDefault is.
		getRealWH_FromOrientation(newConfig.orientation, true);
		super.onConfigurationChanged(newConfig);
	}
	
	private boolean getNavigationBarShow(){
		// True only when immersive mode is enabled, the API level is 14 or higher, and the
		// platform's config_showNavigationBar resource exists and is true.
		boolean show_f = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && fullScreenImmersiveUI_f) {
			Resources resources = context.getResources();
			// getIdentifier returns 0 when the resource is absent, which keeps show_f false.
			int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
			if (resourceId > 0){
				show_f = resources.getBoolean(resourceId);
			}
		}
		return show_f;
	}

	private void getRealWH_FromOrientation(int orientation, boolean changeView_f) {
		// A negative value means "use the current configuration"; onCreate passes -1 for this.
		if(orientation < 0) {
			orientation = getResources().getConfiguration().orientation;
		}
		// Re-measures when this orientation has no positive cached height, or when the landscape
		// and portrait heights are equal (including both 0 at first start); otherwise the cached
		// values are reused directly.
		if( (orientation == Configuration.ORIENTATION_LANDSCAPE && my.realHeight <= 0) || 
			(orientation == Configuration.ORIENTATION_PORTRAIT && my.realHeight_v <= 0) || 
				my.realHeight == my.realHeight_v) {
			// Posted on main so it runs after the layout pass, when the window frame and metrics
			// are available.
			Runnable r = new Runnable() {
				@SuppressWarnings("deprecation")
				public void run() {
					DisplayMetrics dm = getResources().getDisplayMetrics();
					MyLogger.log(Log.INFO, "dm widthPixels: " + dm.widthPixels + ", dm heightPixels: " + dm.heightPixels);
					DisplayMetrics rdm;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // for android 4.2 (17)
						MyLogger.log(Log.INFO, "use getRealMetrics");
						rdm = new DisplayMetrics();
						// getRealMetrics includes system decoration such as the navigation bar;
						// older APIs fall back to the app display metrics.
						getWindowManager().getDefaultDisplay().getRealMetrics(rdm);
					} else {
						rdm = getResources().getDisplayMetrics();  
					}
					MyLogger.log("ui screenWidht: " + ui.screenWidth + ", screenHeight = " + ui.screenHeight);
					MyLogger.log(Log.INFO, "rotation: " + getWindowManager().getDefaultDisplay().getRotation());
					Window window = getWindow();
					Rect rect = new Rect();
					window.getDecorView().getWindowVisibleDisplayFrame(rect);
					MyLogger.log("rect left = " + rect.left + ", top = " + rect.top + ", right = " + rect.right + ", bottom = " + rect.bottom);
					//后方导航栏高度
					Resources resources = getResources();
					int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
					int resourceId_height = 0;
					if(resourceId > 0)
					{
						resourceId_height = resources.getDimensionPixelSize(resourceId);
						MyLogger.log(Log.INFO, "get resource: " + resourceId_height);
					}	
					int orientation = getResources().getConfiguration().orientation;
					MyLogger.log("orientation: " + orientation);
					int width = rect.right - rect.left;
					// If the visible frame's right edge differs from ui.screenWidth, the
					// navigation bar is taken to be on the right. When the frame width still
					// equals the display width, the bar height is added; for example 1920 + 126 =
					// 2046.
					if(ui.screenWidth != rect.right) {	//refer as navigation at right
						if(width == dm.widthPixels) {
							width += resourceId_height;
						}
					}
					MyLogger.log(Log.INFO, "width: " + width + ", rdm widthPixels: " + rdm.widthPixels + ", rect right(" + rect.right + ") - left(" + rect.left + "): " + (rect.right - rect.left));
					int height;
					// With both full-screen and no-title set, the whole real height is usable;
					// otherwise rect.top (the status-bar offset) is subtracted, for example 1080 -
					// 63 = 1017.
					if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN && 
							window.hasFeature(Window.FEATURE_NO_TITLE)) {
						height = rdm.heightPixels;
					}else {
						height = rdm.heightPixels-rect.top;
					}
					MyLogger.log(Log.INFO, "height: " + height + ", rdm heightPixels: " + rdm.heightPixels + ", rect bottom(" + rect.bottom + ") - top(" + rect.top + "): " + (rect.bottom - rect.top));
					// Landscape values go to realWidth/realHeight and portrait values to the _v
					// fields; any other orientation stores nothing.
					if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
						my.realWidth = width;
						my.realHeight = height;
						MyLogger.log(Log.INFO, "realHeight: " + my.realHeight);
					} else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
						my.realWidth_v = width;
						my.realHeight_v = height;
						MyLogger.log(Log.INFO, "realHeight_v: " + my.realHeight_v);
					}
					
					MyLogger.log("scale: my.realWidth_v = " + my.realWidth_v + ", my.realHeight_v = " + my.realHeight_v);
					// Retries every 20 ms while this orientation's height is not positive or while
					// a landscape value still equals its portrait counterpart. removeCallbacks
					// first keeps at most one pending retry.
					if( (orientation == Configuration.ORIENTATION_LANDSCAPE && my.realHeight <= 0) || 
							(orientation == Configuration.ORIENTATION_PORTRAIT && my.realHeight_v <= 0)) {
						h.removeCallbacks(this);
						h.postDelayed(this, 20);
					} else if(my.realWidth == my.realWidth_v || my.realHeight == my.realHeight_v) {
						h.removeCallbacks(this);
						h.postDelayed(this, 20);
					} else {
						MyLogger.log("resetUiParams orientation: " + orientation + ", changeView_f: " + changeView_f);
						// Only reached once the values differ between orientations; the
						// changeView_f captured from the caller is passed on.
						resetUiParams(orientation, changeView_f);
					}
				}
			}; 
			main.post(r);
		} else {
			// Cached sizes are valid, so the UI is configured at once without posting.
			resetUiParams(orientation, changeView_f);
		} 
	}
	
	private void resetUiParams(int orientation, boolean changeView_f){
		// Any orientation other than landscape, including undefined, is treated as portrait.
		isLandscape_f = orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Both branches pass the same sizes, so the design size depends only on orientation:
		// 1024x576 in landscape and 576x1024 otherwise.
		if(isPad(context)) {
			if(isLandscape_f) {
        		ui.param_app_need_when_calculate(my, 1024, 576);
        	}else {
        		ui.param_app_need_when_calculate(my, 576, 1024);
        	}
		}else {
			if(isLandscape_f) {
        		ui.param_app_need_when_calculate(my, 1024, 576);
        	}else {
        		ui.param_app_need_when_calculate(my, 576, 1024);
        	}
		}
		
		// Ensures myCreateView has run before the first myChangeView.
		if(!myCreateView_f) {
			myCreateView_f = true;
			myCreateView();
		}
		
		if(isLandscape_f)
		{
			// myChangeView runs on a configuration change, or on the initial measurement when
			// myChangeDefault is true.
			if (changeView_f || myChangeDefault){
				myChangeView(true);
			}
		}else{
			if (changeView_f || myChangeDefault){
				myChangeView(false);
			}
		}
	}
		
	protected void onStart() {
		// Each lifecycle hook runs before the framework's super call.
		myStart();
		super.onStart();
	}
	protected void onRestart() {
		myRestart();
		super.onRestart();
	}
	protected void onResume() {
        Window window = getWindow(); //得到窗口
		// Keeps the screen on and turns it on while this activity is shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The keyboard listener is only needed while a navigation bar can appear; onPause removes
		// it under the same condition.
		if(getNavigationBarShow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			(findViewById(android.R.id.content)).getViewTreeObserver().addOnGlobalLayoutListener(this.mLayoutKeyboardVisibilityListener);
		}
		myResume();
		
		super.onResume();
	}

	protected void onPause() {
		if(getNavigationBarShow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			(findViewById(android.R.id.content)).getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutKeyboardVisibilityListener);
		}
		myPause();
		super.onPause();
	}
	
	protected void onStop() {
		myStop();
		super.onStop();
	}

	protected void onDestroy() {
		// The subclass cleans up first, then the UI helper's bitmaps are recycled if ui was
		// created.
		myDestroy();
		if(ui != null)
			ui.recycleBitmap(0);
		super.onDestroy();
	}
	
	/** 取代return **/
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		//判斷是否按下Back鍵
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first press shows a toast and consumes the event; a second press before the
			// 2-second thread resets isFinish restores preferences, finishes and kills the
			// process.
			if (isFinish != 0) {
				isFinish = 0;
				//显示提示信息
				Toast.makeText(this, getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
				//使用Thread动两秒之后设置isFinish = 1
				new Thread() {
					public void run() {
						try {
							sleep(2000);
							isFinish = 1;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
				return true;
			} else {
				//恢複成使用者的設定
				my.restorePref(this);
				finish();
				// Kills the process right away, so the super call below is not reached on this
				// path.
				exit();
			}
		}else if(keyCode == KeyEvent.KEYCODE_HOME){
			// Restores preferences and terminates the VM through System.exit.
			my.restorePref(this);
			finish();
		    System.exit(0);
		}
		// All other keys get the default handling.
		return super.onKeyDown(keyCode, msg);
	}

	// 強制結束程式
	public void exit() {
		// Kills this app's own process immediately, without further lifecycle callbacks.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public int getResColor(int id) {
		// Uses the single-argument Resources.getColor, which does not apply a theme.
		return context.getResources().getColor(id);
	}
	
	public static boolean isPad(Context context) {  
		// The mask isolates the screen-size bits; LARGE or XLARGE counts as a pad.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;  
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags are re-applied each time the window regains focus, since the system can
		// clear the hidden-bar state on user interaction.
		if(hasFocus) fullScreenImmersiveUI();
	}
	
	private void fullScreenImmersiveUI(){
		// Immersive sticky mode needs API 19; below that, or with the flag off, nothing is
		// changed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && fullScreenImmersiveUI_f){ 
			Window window = getWindow();
			int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //上下左右箭頭按鈕
					| View.SYSTEM_UI_FLAG_FULLSCREEN //電池、時間等資訊
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			window.getDecorView().setSystemUiVisibility(newUiOptions);
		}
	}
	
	public static void fullScreenImmersive(Window window){
		// Convenience overload applying the listener below to the window's decor view.
		fullScreenImmersive(window.getDecorView());
	}
	
	public static void fullScreenImmersive(final View view){
		// Installs a listener that re-applies full-screen flags whenever system UI visibility
		// changes; it sets no flags at install time. Below API 19 it uses low-profile mode instead
		// of sticky immersive.
		view.setOnSystemUiVisibilityChangeListener(	new View.OnSystemUiVisibilityChangeListener() { 
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				else
					uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

				view.setSystemUiVisibility(uiOptions);
			}
		});
	}
	
	/**
	 * Does nothing when activity is null. The dialog is shown while not focusable, so it does not
	 * take focus before it copies the activity's system-UI flags; focusability is then restored so
	 * it can take input.
	 */
	public static void showDialog(Activity activity, Dialog dialog){
		if(activity != null) {
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);  
			dialog.show();
			dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	/* Detecting Keyboard display (Triggering OnGlobalListener) */
	private boolean mKeyboardVisible;
	/**
	 * Runs on every global layout while registered; it re-applies immersive flags and records
	 * whether a soft keyboard appears to be open.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener mLayoutKeyboardVisibilityListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// if more than 15% of the screen, its probably a keyboard
			Rect rectangle = new Rect();
		    View contentView = findViewById(android.R.id.content);
		    if(contentView != null) {
		    	contentView.getWindowVisibleDisplayFrame(rectangle);
		    	int screenHeight = contentView.getRootView().getHeight();
		    	// r.bottom is the position above soft keypad or device button.
		    	// if keypad is shown, the r.bottom is smaller than that before.
		    	int keypadHeight = screenHeight - rectangle.bottom;
	
				// Visible when the gap exceeds 15 percent of the root height; 720 > 288 counts as
				// visible.
				boolean visible = keypadHeight > screenHeight * 0.15;
				fullScreenImmersiveUI();
				mKeyboardVisible = visible;
		    }
		}
	};
}
