/*
 * Builds a touch screen from the XML tree in my.xmldataGetNumberCmdUI and runs its buttons.
 * drawNode walks the tree recursively and places each node as a FrameLayout sized in percent of
 * its parent. It fills those frames with labels, a three-digit input display, keypad keys and
 * action buttons. The action buttons request a queue number, report in or rejoin the queue, and
 * they share one click lock that runUnlockClick releases a second later. While the screen is
 * resumed, a Handler polls load_get_wait_amount and writes wait counts into the lower labels kept
 * in tvsWaitAmount.
 */
package com.velbetor.getnumber;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import velbetor.lib.LoadingCheck;
import velbetor.lib.MyGetRes;
import velbetor.lib.MyLogger;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.XmlData;
import velbetor.lib.XmlData.DataNode;
import velbetor.lib.XmlParsing;

import org.magiclen.magicqrcode.QRCodeEncoder;

public class GetNumberCmdUILayoutActivity extends KeyEventActivity {
	/**
	 * Gates every debug log call in this class; the two warning logs in the wait-amount callStatus
	 * are written regardless of it.
	 */
	private static boolean isDebug = true;
	private FrameLayout main;
	private Paint paint_name;
	private FrameLayout frameInput;
	private TextView tvInput;
	/**
	 * Font size of the empty input display, which setInput restores after the last digit is
	 * erased. drawNode computes it as box height times fs times ui.scaleFont.
	 */
	private float initInputFontSize;
	/**
	 * The fs fraction of the input node; setInput uses it to size the hint against heightInput.
	 */
	private float inputScale;
	/**
	 * Screen-pixel size of the input box, set when drawNode builds an input node and read by
	 * setInput. Both stay 0 until then.
	 */
	int widthInput = 0;
	int heightInput = 0;
	
	/**
	 * Digits typed on the keypad, at most three. They are joined into the three-digit code when
	 * the session requires mobile input, and cleared after a pos-printer number request.
	 */
	private ArrayList<Character> inputField = new ArrayList<Character>();
	
	/**
	 * Delay in ms before the next wait-amount poll. A success resets it to 5000, each failure
	 * raises it by 1000 up to 60000, and pause caps it back to 5000.
	 */
	private int durationFetchWaitAmount = 5000;
	/**
	 * Non-null only between resume and pause. Each reschedule checks it first, so setting it to
	 * null stops polling once the current load finishes.
	 */
	private Handler handlerWaitAmount = null;
	/**
	 * Lower labels of btn_d buttons, where position k-1 is meant for the button whose k child is
	 * k. Polling only runs while this list holds at least one label.
	 */
	private ArrayList<TextView> tvsWaitAmount;
	/**
	 * Starts one wait-amount load. The load reschedules this runnable from its callBack or
	 * callStatus, and that forms the polling loop.
	 */
	private Runnable getWaitAmount = new Runnable() {
		@Override
		public void run() {
			// Without an active handler or any wait label, this run does nothing, and since no
			// load starts, nothing reschedules it.
			if (handlerWaitAmount != null && tvsWaitAmount != null && tvsWaitAmount.size() > 0) {
				// Locale.US keeps any formatted numbers in ASCII digits whatever the device locale
				// is.
				String txtWaitAmount = String.format(Locale.US, my.apiWaitAmountUriFormat, my.loginIP, my.loginPort, my.loginID);
				if (handlerWaitAmount != null) {
					new load_get_wait_amount(context, txtWaitAmount); 
				}				
			}
		}
	};
	
	/**
	 * Created on resume and dropped on stop. The action-button listeners post the one-second
	 * unlock through it.
	 */
	private Handler hdlButtonClick = null;
	private boolean isAnyButtonClick = false;
	/**
	 * The first caller gets false and takes the lock. Later callers get true until runUnlockClick
	 * runs or the screen stops. Every button posts that unlock 1000 ms after a tap, so taps on any
	 * button within one second of each other are ignored.
	 */
	private boolean checkAndLockClick() {
		boolean result = true;
		if (!isAnyButtonClick) {
			isAnyButtonClick = true;
			result = false;
		} 
		return result;
	}
	private Runnable runUnlockClick = new Runnable() {
		public void run() {
			if (isAnyButtonClick) isAnyButtonClick = false;			
		}
	};
	
	/**
	 * Draws the whole layout tree into the black main frame at the source image size, so every
	 * percentage in the tree is resolved against ui.SOURCE_IMAGE_WIDTH and SOURCE_IMAGE_HEIGHT.
	 * Without layout data the screen goes back to LoginActivity instead of drawing.
	 */
	@Override
    void myCreateView() {
    	if (isDebug) MyLogger.log(MyLogger.mlgWARN, "activity: " + activity.toString() + " is creating!!");
		main = ui.getFrameLayoutFromID(R.id.mainlayout, 0);
		main.setBackgroundColor(Color.BLACK);
		if (my.xmldataGetNumberCmdUI != null) {
			if (isDebug) MyLogger.log("have UIdata ");
			DataNode dataNode = my.xmldataGetNumberCmdUI.nodeRoot;
			drawNode(main, dataNode, ui.SOURCE_IMAGE_WIDTH, ui.SOURCE_IMAGE_HEIGHT);
		}
		else {
			if (isDebug) MyLogger.log("dont have UIdata ");
			ui.changeUi(activity, context, LoginActivity.class, Velbetor_UI.EFFECTS.ACTIVITY_EFFECTS_BACK);
		}
    }
	@Override
	void myChangeView(boolean landscape) {
	}
	@Override
	void myStart() {
		if (isDebug) MyLogger.log("Start");
	}
	@Override
	void myRestart() {
		if (isDebug) MyLogger.log("Restart");
	}
	/**
	 * Polling starts at once on every resume, because myPause nulls handlerWaitAmount. The click
	 * handler is recreated here because myStop drops it.
	 */
	@Override
	void myResume() {
		if (isDebug) MyLogger.log("Resume");
		if (handlerWaitAmount == null) {
			handlerWaitAmount = new Handler();
			if (isDebug) MyLogger.log("post getWaitAmount");
			handlerWaitAmount.post(getWaitAmount);
		}
		if (hdlButtonClick == null) hdlButtonClick = new Handler();
	}
	/**
	 * Stops the poll chain. Pending runs are removed, and the null handler keeps an in-flight load
	 * from posting again. A delay raised by failures goes back to 5000 ms for the next resume.
	 */
	@Override
	void myPause() {
		if (isDebug) MyLogger.log("Pause");
		if (handlerWaitAmount != null) {
			handlerWaitAmount.removeCallbacks(getWaitAmount);
			handlerWaitAmount = null;
			if (durationFetchWaitAmount > 5000) durationFetchWaitAmount = 5000;
		}
		
	}
	/**
	 * Drops the click handler so that no unlock stays pending after the screen stops.
	 */
	@Override
	void myStop() {
		if (isDebug) MyLogger.log("Stop");
		if (hdlButtonClick != null) {
			hdlButtonClick.removeCallbacks(runUnlockClick);
			hdlButtonClick = null;
			// The unlock that was pending is dropped, so the lock is released here.
			isAnyButtonClick = false;
		}
	}
	@Override
	void myDestroy() {
		if (isDebug) MyLogger.log("Destroy");
		ui.recycleBitmap(0);
	}

	/**
	 * Builds the view for one root or chd node and returns its frame, or null. The root gets a
	 * frame of the full parent size; a chd node gets its frame once its x, y, w and h children
	 * have been read. The remaining children are handled in document order: ro decides what goes
	 * inside, bt sets the background, and each nested chd is drawn recursively into this frame,
	 * with this frame's pixel size as its parent size.
	 */
	public FrameLayout drawNode(final FrameLayout flParent, DataNode dataNode, int parentW, int parentH) {
		float x = 0f, y = 0f, w = 0f, h = 0f;
		boolean fx = false, fy = false, fw = false, fh = false, fchd = false;
		FrameLayout frameNode = null;
		// Any other node returns null and draws nothing.
		if (dataNode != null && (dataNode.isRoot() || dataNode.tag.equals("chd"))) {
			if (dataNode.isRoot()) {
				if (isDebug) MyLogger.log("create root frame");
				if (isDebug) MyLogger.log("parentW: " + parentW + ", parentH: " + parentH);
				// The root frame takes the given size as is, at the top-left corner. The root
				// still needs w and h children, because its nested chd nodes are drawn only after
				// fw and fh are set, and their parent size is parentW*w by parentH*h.
				frameNode = ui.createFrameLayout(flParent, 0, parentW, parentH, Gravity.LEFT | Gravity.TOP, 0, 0, 0, 0);
			}
			if (dataNode.nodeChildren != null) {
				for( DataNode dataAttr : dataNode.nodeChildren ) {
					// sn, wci and rjq are stored in fields as they are met. A chd drawn earlier in
					// the same children list therefore still sees the previous value, which is "0"
					// at the start.
					if (dataAttr.tag.equals("sn") && dataAttr.haveAttributeNamed("value")) sn_value = dataAttr.getAttributeValue("value");
					if (dataAttr.tag.equals("wci") && dataAttr.haveAttributeNamed("value")) wci_value = dataAttr.getAttributeValue("value");
					if (dataAttr.tag.equals("rjq") && dataAttr.haveAttributeNamed("value")) rjq_value = dataAttr.getAttributeValue("value");
					if (dataAttr.tag.equals("i") && isDebug) MyLogger.log("i: " + dataAttr.getAttributeValue("value"));
					// Because && binds tighter than ||, this block runs on any y, w or h child,
					// and on x only while no frame exists. It reads all four values from the node
					// at once, and the f flags limit each value to one read, so the frame is
					// created at the first such child.
					if (frameNode == null && dataAttr.tag.equals("x") || dataAttr.tag.equals("y") || dataAttr.tag.equals("w") || dataAttr.tag.equals("h")) {
						String _value;
						if (!fx && dataNode.haveNodeChildNamed("x")) {
							// x and y only count when they carry a % sign. For example, "25%" of a
							// 1280-wide parent gives 0.25 and a left margin of 320 px; a bare
							// number leaves the value at 0.
							if( dataNode.getNodeChildByTag("x").getAttributeValue("value").endsWith("%") ) {
								x = Float.parseFloat(dataNode.getNodeChildByTag("x").getAttributeValue("value").replaceAll("%", ""))/100f;
							}
							fx = true;
						}
						if (!fy && dataNode.haveNodeChildNamed("y")) {
							if( dataNode.getNodeChildByTag("y").getAttributeValue("value").endsWith("%") ) {
								y = Float.parseFloat(dataNode.getNodeChildByTag("y").getAttributeValue("value").replaceAll("%", ""))/100f;
							}							 
							fy = true;
						}
						if (!fw && dataNode.haveNodeChildNamed("w")) {
							_value = dataNode.getNodeChildByTag("w").getAttributeValue("value");
							// A missing, empty or unitless w means the full parent width (1f). h
							// below works the same way.
							if(_value != null && _value.length() > 0 && _value.endsWith("%") ) {
								w = Float.parseFloat(_value.replaceAll("%", ""))/100f;
							}
							else {
								w = 1f;
							}							 
							fw = true;
						}
						if (!fh && dataNode.haveNodeChildNamed("h")) {
							_value = dataNode.getNodeChildByTag("h").getAttributeValue("value");
							if(_value != null && _value.length() > 0 && _value.endsWith("%") ) {
								h = Float.parseFloat(_value.replaceAll("%", ""))/100f;
							}
							else {
								h = 1f;
							}							 
							fh = true;
						}
						// The frame needs all four flags. A chd missing any of x, y, w or h never
						// gets a frame, and then none of its bt or chd children are drawn.
						if (frameNode == null && fx && fy && fw && fh) {
							if (isDebug) MyLogger.log("create frame(" + x + "(" + parentW*x + "), " + y +"(" + parentH*y + "), " + w + "(" + parentW*w + "), " + h + "(" + parentH*h + "))");
							frameNode = ui.createFrameLayout(flParent, 0, (int)(parentW*w), (int)(parentH*h), Gravity.LEFT | Gravity.TOP, (int)(parentW*x), (int)(parentH*y), 0, 0);
							// The i child is parsed into an Integer tag, so every chd that gets a
							// frame needs a whole-number i. The keypad listener reads this tag
							// back to pick the key.
							frameNode.setTag(Integer.parseInt(dataNode.getNodeChildByTag("i").getAttributeValue("value")));
						}
					}
					// ro is handled when it is met. Its other values (fs, fp, fc, fw, c) are
					// looked up by tag, so their order does not matter. If ro comes before the x,
					// y, w and h children, w and h are still 0 and frameNode is still null, so
					// those children must come first.
					if( dataAttr.tag.equals("ro") ) {	
						String ro_value =  dataAttr.getAttributeValue("value");
						if (isDebug) MyLogger.log("ro: " + ro_value);
						float fScale;
						// The label takes its text from c, and its font size in px is box height
						// times fs. With parentH 720, h 10% and fs "50%", that is 72 × 0.5 = 36.
						// fs gives the same fraction with or without the % sign.
						if( ro_value.equals("label")) {								
							String f_scale = dataNode.getNodeChildByTag("fs").getAttributeValue("value");
							if( f_scale.endsWith("%") ) {
								fScale = Float.parseFloat(f_scale.replaceAll("%", ""))/100f;
								
							}
							else {
								fScale = Float.parseFloat(dataNode.getNodeChildByTag("fs").getAttributeValue("value"))/100f;								
							}
							if (isDebug) MyLogger.log("fs: " + dataNode.getNodeChildByTag("fs").getAttributeValue("value"));
							String fp = dataNode.getNodeChildByTag("fp").getAttributeValue("value");
							int tv_gravity;
							// fp "ll" aligns left, "rr" aligns right, and any other value centers.
							// The same mapping recurs for every text element below.
							if (fp.equals("ll")) {
								tv_gravity = Gravity.LEFT;
							}
							else if (fp.equals("rr")) {
								tv_gravity = Gravity.RIGHT;
							}
							else
								tv_gravity = Gravity.CENTER;
							TextView label = ui.createTextView(frameNode, 0, dataNode.getNodeChildByTag("c").getAttributeValue("value"), (int) (parentH*h*fScale), (int) (parentW*w), (int) (parentH*h), Color.parseColor(dataNode.getNodeChildByTag("fc").getAttributeValue("value")), tv_gravity, tv_gravity, 0, 0, 0, 0);
							String fw_value = dataNode.getNodeChildByTag("fw").getAttributeValue("value");
							// fw is read as a list of words. Each of bold, italic and underline
							// found in it is applied, and "none" skips all three. Italic is a
							// -0.25 skew of the paint rather than a different typeface.
							if( !fw_value.equals("none") ) {
								if( fw_value.contains("bold") ) label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
								if( fw_value.contains("italic") ) label.getPaint().setTextSkewX(-0.25f);
								if( fw_value.contains("underline") ) label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
							}
							// The box is passed in screen pixels (ui.scaleW and ui.scaleH applied)
							// together with the font height, not in the source-pixel sizes used to
							// create the view.
							ui.correctWidth(label, label.getText().toString(), (int)(parentW*w*ui.scaleW), (int)(parentH*h*ui.scaleH*fScale));
						}
						// Only one input display is kept: a later input node replaces frameInput,
						// tvInput and the sizes that setInput relies on. The text starts empty,
						// and c becomes the hint.
						if( ro_value.equals("input") ) {								
							String f_scale = dataNode.getNodeChildByTag("fs").getAttributeValue("value");
							if( f_scale.endsWith("%") ) {
								fScale = Float.parseFloat(f_scale.replaceAll("%", ""))/100f;
								
							}
							else {
								fScale = Float.parseFloat(dataNode.getNodeChildByTag("fs").getAttributeValue("value"))/100f;								
							}
							if (isDebug) MyLogger.log("fs: " + dataNode.getNodeChildByTag("fs").getAttributeValue("value"));
							frameInput = ui.createFrameLayout(frameNode, 0, (int)(parentW*w), (int)(parentH*h), Gravity.CENTER, 0, 0, 0, 0);
			    			// Kept so that setInput can restore this exact size after the field is
			    			// cleared.
			    			initInputFontSize = parentH*h*fScale*ui.scaleFont;
							String fp = dataNode.getNodeChildByTag("fp").getAttributeValue("value");
							int tv_gravity;
							if (fp.equals("ll")) {
								tv_gravity = Gravity.LEFT;
							}
							else if (fp.equals("rr")) {
								tv_gravity = Gravity.RIGHT;
							}
							else
								tv_gravity = Gravity.CENTER;
							tvInput = ui.createTextView(frameInput, 0, "", (int) (parentH*h*fScale), (int) (parentW*w), (int) (parentH*h), Color.parseColor(dataNode.getNodeChildByTag("fc").getAttributeValue("value")), tv_gravity, tv_gravity, 0, 0, 0, 0);
							if (isDebug) MyLogger.log("w: " + parentW*w*ui.scaleW + ", h: " + parentH*h*ui.scaleW);
							// Screen-pixel size of the box; setInput fits the typed digits to it.
							widthInput = (int)(parentW*w*ui.scaleW);
							heightInput = (int)(parentH*h*ui.scaleH);
							inputScale = fScale;
							tvInput.setHintTextColor(Color.LTGRAY);
							tvInput.setHint(dataNode.getNodeChildByTag("c").getAttributeValue("value"));
							String fw_value = dataNode.getNodeChildByTag("fw").getAttributeValue("value");
							if( !fw_value.equals("none") ) {
								if( fw_value.contains("bold") ) tvInput.setPaintFlags(tvInput.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
								if( fw_value.contains("italic") ) tvInput.getPaint().setTextSkewX(-0.25f);
								if( fw_value.contains("underline") ) tvInput.setPaintFlags(tvInput.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
							}
							ui.correctWidth(tvInput, dataNode.getNodeChildByTag("c").getAttributeValue("value"), (int)(parentW*w*ui.scaleW), (int)(parentH*h*ui.scaleH*fScale));
						}
						// A button gets two bands, an upper c label and a lower cn label, when it
						// has a p split, or when it has no p but a non-empty cn while the root sn
						// is "1". Otherwise the else branch puts one c label over the whole frame.
						if (ro_value.equals("button")) {
							if ( (dataNode.haveNodeChildNamed("p") && dataNode.getNodeChildByTag("p").haveAttributeNamed("value")) ||
									(!dataNode.haveNodeChildNamed("p") && dataNode.haveNodeChildNamed("cn") && dataNode.getNodeChildByTag("cn").haveAttributeNamed("value") && !dataNode.getNodeChildByTag("cn").getAttributeValue("value").equals("") &&
									my.xmldataGetNumberCmdUI.nodeRoot.haveNodeChildNamed("sn") && my.xmldataGetNumberCmdUI.nodeRoot.getNodeChildByTag("sn").haveAttributeNamed("value") && my.xmldataGetNumberCmdUI.nodeRoot.getNodeChildByTag("sn").getAttributeValue("value").equals("1"))) {
								float p_value;
								// p is the upper band's share of the frame height and must be a
								// whole number. "40%" and "40" both give 0.4, and a missing p
								// gives 0.5. In a 144 px frame, 0.4 makes the upper band 57 px and
								// the lower band 86 px.
								if (dataNode.haveNodeChildNamed("p")) {
									String p_str = dataNode.getNodeChildByTag("p").getAttributeValue("value");
									if (p_str.endsWith("%")) {
										p_value = Integer.parseInt(p_str.replaceAll("%", ""))/100f;
									}
									else {
										p_value = Integer.parseInt(p_str)/100f;
									}
								}
								else {
									p_value = 0.5f;
								}
								String f_scale = dataNode.getNodeChildByTag("fs").getAttributeValue("value");
								float fScale1;
								if( f_scale.endsWith("%") ) {
									fScale1 = Float.parseFloat(f_scale.replaceAll("%", ""))/100f;									
								}
								else {
									fScale1 = Float.parseFloat(f_scale)/100f;									
								}
								if (isDebug) MyLogger.log("fs: " + dataNode.getNodeChildByTag("fs").getAttributeValue("value"));
								if (isDebug) MyLogger.log("font size: " + parentH*h*fScale1/ui.density);
								String fp = dataNode.getNodeChildByTag("fp").getAttributeValue("value");
								int tv_gravity;
								if( fp.equals("ll") ) {
									tv_gravity = Gravity.LEFT;
								}
								else if( fp.equals("rr") ) {
									tv_gravity = Gravity.RIGHT;
								}
								else {
									tv_gravity = Gravity.CENTER;
								}	
								if (isDebug) MyLogger.log("tv_gravity: " + tv_gravity);
								// With sn "0" no lower band is drawn, so the upper label is
								// centered vertically instead of being pinned to the top.
								int labelUp_gravity = Gravity.TOP;
								if (sn_value.equals("0")) labelUp_gravity = Gravity.CENTER; 
								FrameLayout labelUp = ui.createFrameLayout(frameNode, 0, FrameLayout.LayoutParams.FILL_PARENT, (int) (parentH*h*p_value), labelUp_gravity, 0, 0, 0, 0);
								TextView label = ui.createTextView(labelUp, 0, (dataNode.haveNodeChildNamed("c") && dataNode.getNodeChildByTag("c").haveAttributeNamed("value") ? dataNode.getNodeChildByTag("c").getAttributeValue("value") : ""), (int)(parentH*h*p_value*fScale1), (int) (parentW*w), (int) (parentH*h*p_value), Color.parseColor(dataNode.getNodeChildByTag("fc").getAttributeValue("value")), tv_gravity, tv_gravity, 0, 0, 0, 0);
								if (isDebug) MyLogger.log("c: " + (dataNode.haveNodeChildNamed("c") ? dataNode.getNodeChildByTag("c").getAttributeValue("value") : ""));
								String fw_value = dataNode.getNodeChildByTag("fw").getAttributeValue("value");
								if (isDebug) MyLogger.log("fw_value: " + fw_value);
								if( !fw_value.equals("none") ) {
									if( fw_value.contains("bold") ) label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
									if( fw_value.contains("italic") ) label.getPaint().setTextSkewX(-0.25f);
									if( fw_value.contains("underline") ) label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
								}
								if (isDebug) MyLogger.log("label getText: " + label.getText().toString() + ", p_value: " + p_value + ", fScale: " + fScale1);
								if (isDebug) MyLogger.log("parentW: " +parentW+ ", w: " +w+", parentH: " +parentH+ ", h: " +h);
								ui.correctWidth(label, label.getText().toString(), (int)(parentW*w*ui.scaleW), (int)(parentH*h*ui.scaleH*p_value*fScale1));
								// second line only for status(sn) == 1
								if (sn_value.equals("1")) {
									// The lower band takes the remaining 1-p of the height and is
									// pinned to the bottom.
									FrameLayout labelDown = ui.createFrameLayout(frameNode, 0, FrameLayout.LayoutParams.FILL_PARENT, (int) (parentH*h*(1.0f-p_value)), Gravity.BOTTOM, 0, 0, 0, 0);
									// cfs scales the lower font the way fs does, defaulting to 1.0
									// (the full band height). cfp aligns the way fp does and
									// defaults to center.
									float cfScale = 1.0f;
									if (dataNode.haveNodeChildNamed("cfs")) {
										String cf_scale = dataNode.getNodeChildByTag("cfs").getAttributeValue("value");
										if( cf_scale.endsWith("%") ) {
											cfScale = Float.parseFloat(cf_scale.replaceAll("%", ""))/100f;											
										}
										else {
											cfScale = Float.parseFloat(cf_scale)/100f;											
										}
									}
									int ctv_gravity = Gravity.CENTER;
									if (dataNode.haveNodeChildNamed("cfp")) {
										String cfp = dataNode.getNodeChildByTag("cfp").getAttributeValue("value");
										if( cfp.equals("ll") ) {
											ctv_gravity = Gravity.LEFT;
										}
										else if( cfp.equals("rr") ) {
											ctv_gravity = Gravity.RIGHT;
										}
										else {
											ctv_gravity = Gravity.CENTER;
										}
									}
									if (dataNode.haveNodeChildNamed("cn")) {
										TextView low_label = ui.createTextView(labelDown, 0, (dataNode.haveNodeChildNamed("cn") && dataNode.getNodeChildByTag("cn").haveAttributeNamed("value") ? dataNode.getNodeChildByTag("cn").getAttributeValue("value") : ""), (int)(parentH*h*(1.0f-p_value)*cfScale), (int) (parentW*w), (int) (parentH*h*(1.0f-p_value)), Color.parseColor(dataNode.getNodeChildByTag("cfc").getAttributeValue("value")), ctv_gravity, ctv_gravity, 0, 0, 0, 0);
									
										// cfc and cfw are read without checks, so they must exist
										// whenever cn does.
										String cfw_value = dataNode.getNodeChildByTag("cfw").getAttributeValue("value");
										if( !cfw_value.equals("none") ) {
											if( cfw_value.contains("bold") ) low_label.setPaintFlags(low_label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
											if( cfw_value.contains("italic") ) low_label.getPaint().setTextSkewX(-0.25f);
											if( cfw_value.contains("underline") ) low_label.setPaintFlags(low_label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
										}
										ui.correctWidth(low_label, low_label.getText().toString(), (int)(parentW*w*ui.scaleW), (int)(parentH*h*(1.0f-p_value)*ui.scaleH*cfScale));
										// btn_d buttons keep their lower label for wait amount updates
										if( dataNode.haveNodeChildNamed("df")
												&& dataNode.getNodeChildByTag("df").haveAttributeNamed("value")
												&& dataNode.getNodeChildByTag("df").getAttributeValue("value").contains("btn_d") ) {
											// k numbers the button from 1. A missing or
											// non-positive k keeps the label out of tvsWaitAmount.
											int k_value = -1;
											if( dataNode.haveNodeChildNamed("k")
													&& dataNode.getNodeChildByTag("k").haveAttributeNamed("value") ) {
												k_value = Integer.parseInt(dataNode.getNodeChildByTag("k").getAttributeValue("value"));
											}
											if (k_value > 0) {
												int index = k_value-1;
												if (tvsWaitAmount == null) tvsWaitAmount = new ArrayList<TextView>();
												// add appends at the current end, so position k-1
												// matches k only when btn_d buttons arrive in order
												// 1, 2, 3 without gaps. When the slot already
												// exists, as on a redraw, set replaces it.
												if (tvsWaitAmount.size() < k_value) {
													tvsWaitAmount.add(low_label);
												}
												else if (tvsWaitAmount.size() >= k_value) {
													tvsWaitAmount.set(index, low_label);
												}
												if (isDebug) MyLogger.log("low_label append " + low_label.getText().toString());
												// The trailing space gives the update regex "[
												// 0-9]+$" a run to replace. For example, "Wait"
												// becomes "Wait ", a wait_number of 12 turns it into
												// "Wait12", and later polls rewrite the trailing
												// digits with the new count.
												low_label.append(" ");
											}
											ui.correctWidth(low_label, low_label.getText().toString(), (int)(parentW*w*ui.scaleW), (int)(parentH*h*ui.scaleH*(1.0f-p_value)*cfScale));
										}
									}
								} 
							}
							else {
								// Single-band button: one c label fills the whole frame, and no
								// wait label is kept.
								String f_scale = dataNode.getNodeChildByTag("fs").getAttributeValue("value");
								float fScale1;
								if( f_scale.endsWith("%") ) {
									fScale1 = Float.parseFloat(f_scale.replaceAll("%", ""))/100f;									
								}
								else {
									fScale1 = Float.parseFloat(dataNode.getNodeChildByTag("fs").getAttributeValue("value"))/100f;									
								}
								if (isDebug) MyLogger.log("fs: " + dataNode.getNodeChildByTag("fs").getAttributeValue("value"));
								String fp = dataNode.getNodeChildByTag("fp").getAttributeValue("value");
								int tv_gravity;
								if( fp.equals("ll") ) {
									tv_gravity = Gravity.LEFT;
								}
								else if( fp.equals("rr") ) {
									tv_gravity = Gravity.RIGHT;
								}
								else {
									tv_gravity = Gravity.CENTER;
								}
								TextView label = ui.createTextView(frameNode, 0, (dataNode.haveNodeChildNamed("c") && dataNode.getNodeChildByTag("c").haveAttributeNamed("value") ? dataNode.getNodeChildByTag("c").getAttributeValue("value") : ""), (int) (parentH*h*fScale1), (int) (parentW*w), (int) (parentH*h), Color.parseColor(dataNode.getNodeChildByTag("fc").getAttributeValue("value")), tv_gravity, tv_gravity, 0, 0, 0, 0);
								String fw_value = dataNode.getNodeChildByTag("fw").getAttributeValue("value");
								if( !fw_value.equals("none") ) {
									if( fw_value.contains("bold") ) label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
									if( fw_value.contains("italic") ) label.getPaint().setTextSkewX(-0.25f);
									if( fw_value.contains("underline") ) label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
								}
								ui.correctWidth(label, label.getText().toString(), (int)(parentW*w*ui.scaleW), (int)(parentH*h*ui.scaleH*fScale1));
							}
							// An Image button whose bi equals its df names a bundled drawable: the
							// file name between the last / and the last dot of df. For example,
							// "/img/btn_d1.png" gives btn_d1.
							if( dataNode.haveNodeChildNamed("bt")
									&& dataNode.getNodeChildByTag("bt").haveAttributeNamed("value")
									&& dataNode.getNodeChildByTag("bt").getAttributeValue("value").equals("Image") ) {
								if (dataNode.haveNodeChildNamed("bi") 
										&& dataNode.haveNodeChildNamed("df") 
										&& dataNode.getNodeChildByTag("bi").haveAttributeNamed("value") 
										&& dataNode.getNodeChildByTag("df").haveAttributeNamed("value") 
										&& dataNode.getNodeChildByTag("bi").getAttributeValue("value").equals(dataNode.getNodeChildByTag("df").getAttributeValue("value"))) {
									String res_name = dataNode.getNodeChildByTag("df").getAttributeValue("value").substring(dataNode.getNodeChildByTag("df").getAttributeValue("value").lastIndexOf('/')+1,dataNode.getNodeChildByTag("df").getAttributeValue("value").lastIndexOf('.'));
									// A name ending in 1, with a matching drawable ending in 2
									// (btn_d1 and btn_d2), gets a pressed look. The 2 image shows
									// on touch down and the 1 image returns on up or cancel.
									// Returning false lets the click listener still fire.
									if (res_name.endsWith("1") && MyGetRes.GetResIdBy(context, "drawable", res_name.replaceAll("1$", "2")) > 0) {
										if (isDebug) MyLogger.log("set touch image");
										final int resId = MyGetRes.GetResIdBy(context, "drawable", res_name);
										final int resId2 = MyGetRes.GetResIdBy(context, "drawable", res_name.replaceAll("1$", "2"));
										frameNode.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(View v, MotionEvent event) {
												switch(event.getAction()){
									            case MotionEvent.ACTION_DOWN:
									                    Velbetor_UI.setViewBackground(v, ui.readBitmapDrawableForWR(resId2));
									                    break;
									            case MotionEvent.ACTION_CANCEL:
									            case MotionEvent.ACTION_UP:
									                    Velbetor_UI.setViewBackground(v, ui.readBitmapDrawableForWR(resId));
									                    break;  
												}
												return false;
											}
										});
									}
								}
								// keypad buttons
								if (dataNode.haveNodeChildNamed("df") && dataNode.getNodeChildByTag("df").haveAttributeNamed("value") && (dataNode.getNodeChildByTag("df").getAttributeValue("value").contains("kb_btn1") || dataNode.getNodeChildByTag("df").getAttributeValue("value").contains("kb_backspace1") )) {
									// Keypad keys exist only on Image buttons whose df names
									// kb_btn1 or kb_backspace1. They do not take the click lock.
									frameNode.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// The frame tag taken from i picks the key: 1 to 9
											// type that digit, 10 types 0, and 11 erases the last
											// digit. Digits past three, and erasing an empty
											// field, are ignored; any other tag only redraws.
											int value = Integer.parseInt(v.getTag().toString());
											switch(value) {
											case 1:
												if (inputField.size() < 3) inputField.add('1');
												break;
											case 2:
												if (inputField.size() < 3) inputField.add('2');
												break;
											case 3:
												if (inputField.size() < 3) inputField.add('3');
												break;
											case 4:
												if (inputField.size() < 3) inputField.add('4');
												break;
											case 5:
												if (inputField.size() < 3) inputField.add('5');
												break;
											case 6:
												if (inputField.size() < 3) inputField.add('6');
												break;
											case 7:
												if (inputField.size() < 3) inputField.add('7');
												break;
											case 8:
												if (inputField.size() < 3) inputField.add('8');
												break;
											case 9:
												if (inputField.size() < 3) inputField.add('9');
												break;
											case 10:
												if (inputField.size() < 3) inputField.add('0');
												break;
											case 11:
												if (inputField.size() > 0) inputField.remove(inputField.size()-1);
												break;
											}
											// Redraws the display after every key, even when the
											// key changed nothing.
											setInput();
										}
									});
								}
							}
							// Only buttons with a t child get a behavior, chosen by ctl. wci opens
							// the report-in dialog, rjq opens the rejoin dialog, and anything else
							// requests a number for k. A line whose wci or rjq flag is not "1" is
							// hidden and loses its listener.
							if (dataNode.haveNodeChildNamed("t") && dataNode.getNodeChildByTag("t").haveAttributeNamed("value")) {
								// add click listener
								final String k_value = dataNode.getNodeChildByTag("k").getAttributeValue("value");
								if (isDebug) MyLogger.log("set k value at onclick");
								if( dataNode.haveNodeChildNamed("ctl")
										&& dataNode.getNodeChildByTag("ctl").haveAttributeNamed("value")
										&& dataNode.getNodeChildByTag("ctl").getAttributeValue("value").equals("rjq") ) {
									//if rejoin line 
									if( rjq_value.equals("1") ) {
										frameNode.setVisibility(View.VISIBLE);
									}
									else {
										frameNode.setVisibility(View.GONE);
										frameNode.setOnClickListener(null);
									}
								}
								
								if( dataNode.haveNodeChildNamed("ctl")
										&& dataNode.getNodeChildByTag("ctl").haveAttributeNamed("value")
										&& dataNode.getNodeChildByTag("ctl").getAttributeValue("value").equals("wci") ) {
									//if check wait control line 
									if( wci_value.equals("1") ) {
										frameNode.setVisibility(View.VISIBLE);
										frameNode.setOnClickListener(new View.OnClickListener() {
										
											@Override
											public void onClick(View v) {
												// The lock is taken first and the unlock is
												// scheduled at once, so the lock is released after a
												// second even while the dialog stays open.
												if (!checkAndLockClick()) { // lock onclick
													hdlButtonClick.postDelayed(runUnlockClick, 1000); //auto unlock
													AlertDialog.Builder builder = new AlertDialog.Builder(context);
													// The dialog is not cancelable, so it closes only
													// through its buttons or the GO key.
													builder.setCancelable(false);
													builder.setTitle(getString(R.string.input_random_code_plz));
													BitmapFactory.Options optsInput = ui.getImageWH(R.drawable.input_right_android, false);
													FrameLayout inputFrame = ui.createFrameLayout(null, 0, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0);
													final EditText input = ui.createEditText(
															inputFrame,
															0,
															"",
															0,
															"",
															40,
															optsInput.outWidth,
															optsInput.outHeight,
															Gravity.CENTER,
															0,
															0,
															0,
															0,
															15,
															15,
															false,
															EditorInfo.IME_ACTION_GO,
															null);
													// The field accepts digits only, at most 8
													// characters.
													input.setInputType(InputType.TYPE_CLASS_NUMBER);
													InputFilter[] FilterArray = new InputFilter[1];
													FilterArray[0] = new InputFilter.LengthFilter(8);
													input.setFilters(FilterArray);
													builder.setView(inputFrame);
													builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// my.uid is set to this button's k on confirm even
															// when the field is empty. The request itself is
															// sent only when at least one digit was typed.
															my.uid = k_value;
															if (isDebug) MyLogger.log("uid: "+my.uid);
															if( input.length() > 0 )
																performReportInNumber( input.getText().toString() );
														}
													});
													builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													});
													final AlertDialog alg = builder.create();
													alg.setOnShowListener(new DialogInterface.OnShowListener() {
														
														@Override
														public void onShow(DialogInterface dialog) {
															// Opens the soft keyboard when the dialog appears,
															// so the code can be typed at once.
															InputMethodManager imm = (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
															imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
															input.requestFocus();
														}
													});
													input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
														
														@Override
														public boolean onEditorAction(TextView v, int actionId,
																KeyEvent event) {
															// The GO key on the keyboard acts like the confirm
															// button.
															switch (actionId) {
															case EditorInfo.IME_ACTION_GO:
																alg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
																break;
															default:
																break;
															}
															// Returning false leaves the key event to its
															// default handling as well.
															return false;
														}
													});
													alg.show();
												}
											}

										});
									}
									else {
										frameNode.setVisibility(View.GONE);
										frameNode.setOnClickListener(null);
									}
								}
								else if( dataNode.haveNodeChildNamed("ctl")
										&& dataNode.getNodeChildByTag("ctl").haveAttributeNamed("value")
										&& dataNode.getNodeChildByTag("ctl").getAttributeValue("value").equals("rjq") ) {
									//if rejoin line 
									if( rjq_value.equals("1") ) {
										// Same dialog as report-in, but confirm sends the code to
										// performReJoinQueue instead.
										frameNode.setVisibility(View.VISIBLE);
										frameNode.setOnClickListener(new View.OnClickListener() {
										
											@Override
											public void onClick(View v) {
												if (!checkAndLockClick()) { // lock onclick
													hdlButtonClick.postDelayed(runUnlockClick, 1000); //auto unlock
													AlertDialog.Builder builder = new AlertDialog.Builder(context);
													builder.setCancelable(false);
													builder.setTitle(getString(R.string.input_random_code_plz));
													BitmapFactory.Options optsInput = ui.getImageWH(R.drawable.input_right_android, false);
													FrameLayout inputLay = ui.createFrameLayout(null, 0, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0);
													final EditText input = ui.createEditText(
															inputLay,
															0,
															"",
															0,
															"",
															40,
															optsInput.outWidth,
															optsInput.outHeight,
															Gravity.CENTER,
															0,
															0,
															0,
															0,
															15,
															15,
															false,
															EditorInfo.IME_ACTION_GO,
															null);
													input.setInputType(InputType.TYPE_CLASS_NUMBER);
													InputFilter[] FilterArray = new InputFilter[1];
													FilterArray[0] = new InputFilter.LengthFilter(8);
													input.setFilters(FilterArray);
													builder.setView(inputLay);
													builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															my.uid = k_value;
															if (isDebug) MyLogger.log("uid: "+my.uid);
															if( input.length() > 0 )
																performReJoinQueue( input.getText().toString() );
														}
													});
													builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													});
													final AlertDialog alg = builder.create();
													alg.setOnShowListener(new DialogInterface.OnShowListener() {
														
														@Override
														public void onShow(DialogInterface dialog) {
															InputMethodManager imm = (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
															imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
															input.requestFocus();
														}
													});
													input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
														
														@Override
														public boolean onEditorAction(TextView v, int actionId,
																KeyEvent event) {
															switch (actionId) {
															case EditorInfo.IME_ACTION_GO:
																alg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
																break;
															default:
																break;
															}
															return false;
														}
													});
													alg.show();
												}
											}

										});
									}
									else {
										frameNode.setVisibility(View.GONE);
										frameNode.setOnClickListener(null);
									}
								}
								else {
									// Default action: request a queue number for this button's k.
									frameNode.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if (!checkAndLockClick()) { // lock onclick
												hdlButtonClick.postDelayed(runUnlockClick, 1000); //auto unlock
												// "---" is sent when the session does not require a
												// mobile number.
												String threeCode = "---";
												// check need input mobile
												if(my.sessionData.enable_mobile_num != null && my.sessionData.enable_mobile_num.equals("1")) {
													// With mobile input on, exactly three keypad digits
													// are needed. Otherwise a notice is shown and
													// nothing is sent, and the unlock posted above still
													// runs.
													if (inputField.size() == 3) {
														StringBuilder result = new StringBuilder(inputField.size());
														for (Character ch : inputField ) result.append(ch);
														threeCode = result.toString();
													}
													else {
														AlertDialog.Builder builder = new AlertDialog.Builder(context);
														builder.setCancelable(false);
														builder.setMessage(getString(R.string.input_phone_plz));
														builder.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
															
															@Override
															public void onClick(DialogInterface dialog,
																	int which) {
															}
														});
														builder.create().show();
														return;
													}
												}
												// pos_printer "1" uses the pos-printer loader, which
												// stays on this screen. Any other or missing value
												// uses loadGetNumber, which writes the QR image and
												// then moves to the result screen. Both put the
												// session id, the code and k into the URL.
												if (my.sessionData.pos_printer == null || !my.sessionData.pos_printer.equals("1")) {
													my.uid = k_value;
													if (isDebug) MyLogger.log("uid: "+my.uid);
													String urlGetNumber = String.format(my.apiGetNumberUriFormat, my.loginIP, my.loginPort, my.sessionData.id, threeCode, k_value);
													new loadGetNumber(context, urlGetNumber, true, k_value);								
												}
												else {
													my.uid = k_value;
													if (isDebug) MyLogger.log("uid: "+my.uid);
													String urlGetNumber = String.format(my.apiGetNumberUriFormat, my.loginIP, my.loginPort, my.sessionData.id, threeCode, k_value);
													new loadGetNumberOfPosPriter(context, urlGetNumber, true, k_value);
												}
											}
										}
									});
								}
							}
						}
					}
					// A chd child is drawn right after this step, once the frame and its size
					// exist.
					if (dataAttr.tag.equals("chd")) fchd = true;
					// bt "None", a missing value or a missing frame leaves the background unset.
					if (frameNode != null && dataAttr.tag.equals("bt") && dataAttr.haveAttributeNamed("value") && !dataAttr.getAttributeValue("value").equals("None")) {
						if( dataAttr.getAttributeValue("value").equals("Image") ) {
							// When bi equals df, the drawable named by df is used if it exists.
							// Otherwise bi is read as a path under my.getAppExternalDir(), used
							// only when it starts with / rather than url and the file exists.
							if (dataNode.haveNodeChildNamed("bi") && dataNode.haveNodeChildNamed("df")) {
								if( dataNode.getNodeChildByTag("bi").haveAttributeNamed("value") && dataNode.getNodeChildByTag("df").haveAttributeNamed("value") ) {
									if (dataNode.getNodeChildByTag("bi").getAttributeValue("value").equals(dataNode.getNodeChildByTag("df").getAttributeValue("value"))) {
										String res_name = dataNode.getNodeChildByTag("df").getAttributeValue("value").substring(dataNode.getNodeChildByTag("df").getAttributeValue("value").lastIndexOf('/')+1,dataNode.getNodeChildByTag("df").getAttributeValue("value").lastIndexOf('.'));
										if (MyGetRes.GetResIdBy(context, "drawable", res_name) > 0) Velbetor_UI.setViewBackground(frameNode, ui.readBitmapDrawableForWR(MyGetRes.GetResIdBy(context, "drawable", res_name)));
									}
									else {
										String bi_value = dataNode.getNodeChildByTag("bi").getAttributeValue("value");
										if (!bi_value.startsWith("url") && bi_value.startsWith("/")) {
											String filePath = my.getAppExternalDir() + bi_value;
											if ((new File(filePath)).exists()) {
												Velbetor_UI.setViewBackground(frameNode, ui.readBitmapDrawableForWR(new File(filePath)));
											}
										}
									}
								}
							}
							else if( dataNode.haveNodeChildNamed("bi") && dataNode.getNodeChildByTag("bi").haveAttributeNamed("value") ) {
								String bi_value = dataNode.getNodeChildByTag("bi").getAttributeValue("value");
								if (!bi_value.startsWith("url") && bi_value.startsWith("/")) {										
									String filePath = my.getAppExternalDir() + bi_value;
									if ((new File(filePath)).exists()) {
										Velbetor_UI.setViewBackground(frameNode, ui.readBitmapDrawableForWR(new File(filePath)));
									}
								}
							}
						}
						else if( dataAttr.getAttributeValue("value").equals("Color")
								&& dataNode.haveNodeChildNamed("bc")
								&& dataNode.getNodeChildByTag("bc").haveAttributeNamed("value")) {
							// bc must be a color string that Color.parseColor accepts, such as
							// #RRGGBB.
							frameNode.setBackgroundColor(Color.parseColor(dataNode.getNodeChildByTag("bc").getAttributeValue("value")));
						}
					}
					// The child node gets this frame and its pixel size, the parent size times w
					// and h, as its new parent. fchd is reset so that only this chd is drawn.
					if (fw && fh && fchd && frameNode != null) {
						drawNode(frameNode, dataAttr, (int)(parentW*w), (int)(parentH*h));
						fchd = false;
					}
				}
			}
		}
		return frameNode;
	}
	/**
	 * Mirrors inputField in tvInput, and does nothing before drawNode builds an input node. When
	 * empty, the initial font returns and the hint is fit to the box height times inputScale.
	 * Otherwise the font is set to 85% of heightInput divided by ui.density (100 px at density 2
	 * gives 42.5), and the digits are fit to the full box.
	 */
	void setInput() {
		if( frameInput != null && tvInput != null ) {
			if( inputField.size() == 0 ) {
				tvInput.setTextSize(initInputFontSize);
				tvInput.setText("");
				ui.correctWidth(tvInput, tvInput.getHint().toString(), widthInput, (int)(heightInput*inputScale));
			}
			else if( inputField.size() > 0 ){
				StringBuilder result = new StringBuilder(inputField.size());
				for(Character ch : inputField) result.append(ch);
				tvInput.setTextSize((float) (heightInput*0.85/ui.density));
				tvInput.setText(result.toString());
				ui.correctWidth(tvInput, result.toString(), widthInput, heightInput);
			}
		}
	}
	/**
	 * Sends nothing for a null or empty code. The URL carries loginIP, loginPort, loginID and the
	 * code.
	 */
	private void performReJoinQueue(String number) {
		if (number != null && number.length() > 0) {
			String urlReJoinQueue = String.format(Locale.US, my.apiReJoinQueueSearchUriFormat, my.loginIP, my.loginPort, my.loginID, number);
			new loadReJoinQueue(context, urlReJoinQueue, true);
		}
	}
	/**
	 * The report-in counterpart of performReJoinQueue, built from apiWebReportInUriFormat.
	 */
	private void performReportInNumber(String number) {
		if (number != null && number.length() > 0) {
			String urlWebReportIn = String.format(Locale.US, my.apiWebReportInUriFormat, my.loginIP, my.loginPort, my.loginID, number);
			new loadWebReportIn(context, urlWebReportIn, true);
		}
	}
	/**
	 * Two-step rejoin: a search request finds the ticket for the code, then a rejoin request is
	 * built from the found id, desknum, sn and number. xml_ret ends as -1 (not found or no
	 * answer), 0 (rejoin refused) or 1 (rejoined), and callBack turns it into a message.
	 */
	public class loadReJoinQueue extends LoadingCheck {
		int timeout = 4000;
		XmlParsing search_xp = null;
		XmlData search_xd = null;
		XmlParsing rejoin_xp = null;
		XmlData rejoin_xd = null;
		int xml_ret = -1;

		public loadReJoinQueue(Context context, String uri,
				boolean checkNetwork_f) {
			super(context, uri, checkNetwork_f);
		}

		@Override
		public int callLoading() {
			search_xp = new XmlParsing();
			search_xp.parse(feedUrl, "", "", false, context);
			if (isDebug) MyLogger.log("request: " + feedUrl);
			// Polls every 100 ms. timeout starts at 4000, so after 41 checks, about 4.1 s, the
			// load gives up with 408.
			while( !search_xp.isDone() ) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if( timeout <= 0 ) {
					return 408;
				}
				else {
					timeout -= 100;
				}
			}
			// loading_result holds the search HTTP code unless the rejoin request replaces it.
			loading_result = search_xp.getHttpResult();
			if (search_xp.isDone() && search_xp.getHttpResult() == 200) {
				search_xd = search_xp.getXmlData();
				search_xd.printData();
				if( search_xd.nodeRoot.haveNodeChildNamed("ret") && search_xd.nodeRoot.getNodeChildByTag("ret").haveAttributeNamed("value") ) {
					String search_ret =  search_xd.nodeRoot.getNodeChildByTag("ret").getAttributeValue("value");
					// ret "-1" means no ticket, and any other negative value also leaves xml_ret
					// at -1. ret must be an integer, since it goes through Integer.parseInt.
					if( search_ret.equals("-1") ) {
						loading_result = search_xp.getHttpResult();
						xml_ret = Integer.parseInt(search_ret);
					}
					else if( Integer.parseInt(search_ret) >= 0 ) {
						// build url to re-join queue
						String rejoin_url = String.format(Locale.US, my.apiReJoinQueueUriFormat, my.loginIP, my.loginPort, search_xd.nodeRoot.getNodeChildByTag("id").getAttributeValue("value"), search_xd.nodeRoot.getNodeChildByTag("desknum").getAttributeValue("value"), search_xd.nodeRoot.getNodeChildByTag("sn").getAttributeValue("value"), search_xd.nodeRoot.getNodeChildByTag("number").getAttributeValue("value"));
						if(isDebug) MyLogger.log(MyLogger.mlgINFO, "rejoin url: " + rejoin_url);
						rejoin_xp = new XmlParsing();
						rejoin_xp.parse(rejoin_url, "", "", false, context);
						// timeout only counts down from 4000, so this always gives the rejoin
						// request a fresh 4-second budget.
						if( timeout <= 4000 ) {
							timeout = 4000;
						}
						while( !rejoin_xp.isDone() ) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if( timeout <= 0 ) {
								return 408;
							}
							else {
								timeout -= 100;
							}
						}
						loading_result = rejoin_xp.getHttpResult();
						if (rejoin_xp.isDone() && rejoin_xp.getHttpResult() == 200) {
							rejoin_xd = rejoin_xp.getXmlData();
							// Success needs status "1"; any other status, or a missing one, gives
							// 0.
							if( rejoin_xd.nodeRoot.haveNodeChildNamed("status") && rejoin_xd.nodeRoot.getNodeChildByTag("status").getAttributeValue("value").equals("1") ) {
								xml_ret = 1; //success
							}
							else {
								xml_ret = 0; //rejoin fail.
							}
						}
					}
				}				
			}
			return loading_result;
		}

		/**
		 * Shows one non-cancelable notice for the outcome. Its single confirm button just closes
		 * it.
		 */
		@Override
		public void callBack() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (isDebug) MyLogger.log("xml_ret: " + xml_ret);
			// Each code picks a message. A code outside -1, 0, 1 and 4 leaves the dialog without
			// one.
			if( xml_ret == -1 ) {
				builder.setMessage(getString(R.string.no_number));
				builder.setCancelable(false);
				builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}});
			}
			else if( xml_ret == 0 ) {
				builder.setMessage(getString(R.string.rejoin_fail));
				builder.setCancelable(false);
				builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}});
			}
			else if( xml_ret == 1 ) {
				builder.setMessage(getString(R.string.rejoin_success));
				builder.setCancelable(false);
				builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}});
			}
			else if( xml_ret == 4 ) {
				builder.setMessage(getString(R.string.rejoin_already));
				builder.setCancelable(false);
				builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}});
			}
			final AlertDialog alg = builder.create();
			showDialog(activity, alg);
		}

		@Override
		public void callStatus(int status) {
		}

	}
	/**
	 * Reports a code in with a single request. The ret in the reply selects the message: -1 (the
	 * default) no number, 0 already reported, 1 failed, 2 number passed, 3 success. The messages
	 * for 0 to 3 start with the reply's number.
	 */
	public class loadWebReportIn extends LoadingCheck {
		int timeout = 4000;
		XmlParsing xp = null;
		XmlData xd = null;
		int xml_ret = -1;
		public loadWebReportIn (Context context, String uri, boolean checkNetwork_f) {
			super(context, uri, checkNetwork_f);			
		}
		@Override
		public void callStatus(int status) {}

		@Override
		public int callLoading() {
			xp = new XmlParsing();
			xp.parse(feedUrl, "", "", false, context);
			if (isDebug) MyLogger.log("request: " + feedUrl);
			// Same 100 ms polling, with 408 after about 4.1 s, as loadReJoinQueue.
			while (!xp.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if( timeout <= 0 ) {
					return 408;
				}
				else {
					timeout -= 100;
				}
			}
			if (xp.isDone() && xp.getHttpResult() == 200) {
				xd = xp.getXmlData();
				xd.printData();
				if( xd.nodeRoot.haveNodeChildNamed("ret") && xd.nodeRoot.getNodeChildByTag("ret").haveAttributeNamed("value") ) {		
					xml_ret = Integer.parseInt(xd.nodeRoot.getNodeChildByTag("ret").getAttributeValue("value"));
				}
			}		
			// Returns the last HTTP code. A non-200 reply leaves xml_ret at -1.
			return xp.getHttpResult();
		}

		@Override
		public void callBack() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (isDebug) MyLogger.log("xml_ret: " + xml_ret);
			if( xml_ret == -1 ) {
				builder.setMessage(getString(R.string.no_number));
				builder.setCancelable(false);
				builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}});
			}
			else if( xml_ret == 0 ) {
				// For codes 0 to 3 the reply must carry a number child, which is read without a
				// check.
				builder.setMessage(xd.nodeRoot.getNodeChildByTag("number").getAttributeValue("value") + getString(R.string.number) + "\n" + getString(R.string.reported_already));
				builder.setCancelable(false);
				builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}});
			}
			else if( xml_ret == 1 ) {
				builder.setMessage(xd.nodeRoot.getNodeChildByTag("number").getAttributeValue("value") + getString(R.string.number) + "\n" + getString(R.string.report_fail));
				builder.setCancelable(false);
				builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}});
			}
			else if( xml_ret == 2 ) {
				builder.setMessage(xd.nodeRoot.getNodeChildByTag("number").getAttributeValue("value") + getString(R.string.number) + "\n" + getString(R.string.is_over_number));
				builder.setCancelable(false);
				builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}});
			}
			else if( xml_ret == 3 ) {
				builder.setMessage(xd.nodeRoot.getNodeChildByTag("number").getAttributeValue("value") + getString(R.string.number) + "\n" + getString(R.string.report_success));
				builder.setCancelable(false);
				builder.setNeutralButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}});
			}
			final AlertDialog alg = builder.create();
			showDialog(activity, alg);
		}
		
	}
	
	/**
	 * Paints the matrix black on white. The module size is the smaller side divided by the module
	 * count, rounded down, and the leftover is split into equal margins. A 112 px square with 25
	 * modules gives 4 px modules, a 100 px code and a 6 px margin. qrData[i][j] is column i, row
	 * j.
	 */
	public static void drawQRCode(Canvas canvas, boolean[][] qrData) {
        Paint paint = new Paint();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        paint.setColor(Color.WHITE);
        canvas.drawRect(new Rect(0, 0, width, height), paint);
        int imageSize = Math.min(width, height);
        int length = qrData.length;
        int size = imageSize / length;
        int actualImageSize = size * length;
        int offsetImageX = (width - actualImageSize) / 2;
        int offsetImageY = (height - actualImageSize) / 2;
        paint.setColor(Color.BLACK);
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                if (qrData[i][j]) {
                    int x = i * size + offsetImageX;
                    int y = j * size + offsetImageY;
                    canvas.drawRect(new Rect(x, y, x + size, y + size), paint);
                }
            }
        }
    }
	/**
	 * Flags read from the layout tree by drawNode, "0" until found. sn "1" adds the lower label
	 * band, and wci or rjq "1" shows the report-in or rejoin line.
	 */
	String sn_value = "0";
	String wci_value = "0";
	String rjq_value = "0";
	/**
	 * Requests a number when a POS printer is configured. It optionally adds a random key, sends
	 * the request, parses wait data on success and clears the typed digits, but it stays on this
	 * screen and writes no QR image.
	 */
	public class loadGetNumberOfPosPriter extends LoadingCheck {
		private int idx;
		public loadGetNumberOfPosPriter (Context context, String uri, boolean checkNetwork_f, String idx) {
			super(context, uri, checkNetwork_f);
			if (isDebug) MyLogger.log(MyLogger.mlgINFO, "feedUrl: " + feedUrl);
			// idx is k minus one, the tvsWaitAmount position of the pressed button; k "2" gives 1.
			this.idx = Integer.parseInt(idx)-1;
		}
		@Override
		public int callLoading() {
			if (isDebug) MyLogger.log(MyLogger.mlgINFO, "over number: " + my.sessionData.over_number);
			// When over_number is "1", a key is fetched first, with the current Unix time in
			// seconds in the URL. If that fetch fails or runs past about 4 s, the number request
			// goes out without the key.
			if( my.sessionData.over_number.equals("1") ) {
				int timeout = 4000;
				XmlParsing xp = new XmlParsing();
				String url = String.format(Locale.US, my.apiGetRandomNumberUriFormat, my.loginIP, my.loginPort, String.valueOf(System.currentTimeMillis()/1000));
				xp.parse(url, "", "", false, context);
				while (!xp.isDone() && timeout > 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if( timeout > 0 )
						timeout -= 100;
				}
				if( xp.isDone() && xp.getHttpResult() == 200 ) {
					XmlData xd = xp.getXmlData();
					if (isDebug) xd.printData();
					if( xd.nodeRoot.haveNodeChildNamed("key") && xd.nodeRoot.getNodeChildByTag("key").haveAttributeNamed("value") ) {
						// The key is joined with &, so feedUrl is expected to already hold a query
						// string.
						feedUrl = feedUrl.concat("&rk=" + xd.nodeRoot.getNodeChildByTag("key").getAttributeValue("value"));
						if (isDebug) MyLogger.log("concat random key: " + feedUrl);
					}
				}
				
			}
			my.proceedGetNumber();
			my.getNumberXml.parse(feedUrl, "", "", "_entry", false, context);
			// Wait data is parsed only after a 200 reply.
			if( my.getNumberXml.getHttpResult() == 200 ) {
				my.proceedWaitAmountParse();
			}

			// Clearing the input changes views, so the work is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			        if(inputField != null && inputField.size() > 0) {
			        	inputField.clear();
			        	setInput();
			        }
					
				}
			});
						
			return my.getNumberXml.getHttpResult();
		}

		@Override
		public void callBack() {
			// While polling is active, the pending poll is replaced by an immediate one. Otherwise
			// the button's own label is set from my.xmldataWaitAmount at idx, with the same
			// trailing-digit replacement that the poll uses.
			if (handlerWaitAmount != null) {
				handlerWaitAmount.removeCallbacks(getWaitAmount);
				if (isDebug) MyLogger.log("post getWaitAmount now");
				handlerWaitAmount.post(getWaitAmount);
			}
			else {
				ArrayList<DataNode> children = my.xmldataWaitAmount.nodeRoot.getNodeChildrenByTag("sn_info");
				if (tvsWaitAmount != null && tvsWaitAmount.get(idx) != null) {
					tvsWaitAmount.get(idx).setText(tvsWaitAmount.get(idx).getText().toString().replaceAll("[ 0-9]+$", children.get(idx).getNodeChildByTag("wait_number").data));
					ui.correctWidth(tvsWaitAmount.get(idx), tvsWaitAmount.get(idx).getText().toString(), tvsWaitAmount.get(idx).getWidth(), tvsWaitAmount.get(idx).getHeight());
				}
			}
		}

		@Override
		public void callStatus(int status) {
		}
		
	}
	/**
	 * Requests a number, then writes a QR image for it and adopts a new QR host from the wait
	 * data. callBack then opens GetNumberResultUILayoutActivity.
	 */
	public class loadGetNumber extends LoadingCheck {
		private int idx;
		public loadGetNumber (Context context, String uri, boolean checkNetwork_f, String idx) {
			super(context, uri, checkNetwork_f);
			if (isDebug) MyLogger.log(MyLogger.mlgINFO, "feedUrl: " + feedUrl);
			// idx works as in the pos-printer loader: k minus one.
			this.idx = Integer.parseInt(idx)-1;
		}
		@Override
		public int callLoading() {
			if (isDebug) MyLogger.log(MyLogger.mlgINFO, "over number: " + my.sessionData.over_number);
			// Same optional random-key step as in loadGetNumberOfPosPriter.
			if( my.sessionData.over_number.equals("1") ) {
				int timeout = 4000;
				XmlParsing xp = new XmlParsing();
				String url = String.format(Locale.US, my.apiGetRandomNumberUriFormat, my.loginIP, my.loginPort, String.valueOf(System.currentTimeMillis()/1000));
				xp.parse(url, "", "", false, context);
				while (!xp.isDone() && timeout > 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if( timeout > 0 )
						timeout -= 100;
				}
				if( xp.isDone() && xp.getHttpResult() == 200 ) {
					XmlData xd = xp.getXmlData();
					if (isDebug) xd.printData();
					if( xd.nodeRoot.haveNodeChildNamed("key") && xd.nodeRoot.getNodeChildByTag("key").haveAttributeNamed("value") ) {
						feedUrl = feedUrl.concat("&rk=" + xd.nodeRoot.getNodeChildByTag("key").getAttributeValue("value"));
						if (isDebug) MyLogger.log("concat random key: " + feedUrl);
					}
				}
				
			}
			my.proceedGetNumber();
			my.getNumberXml.parse(feedUrl, "", "", "_entry", false, context);
			if( my.getNumberXml.getHttpResult() == 200 ) {
				// The old QR file is deleted and rebuilt only after a 200 reply, and only when
				// my.qrcode_path is non-empty. The code encodes a URL built from the QR host, the
				// session id, uid and my_number, with maximum error correction.
				if( my.qrcode_path != null && my.qrcode_path.length() > 0 ) {
					File qrcode = new File(my.qrcode_path);
					 if( qrcode.exists() ) {
						 qrcode.delete();
					 }
					 if( !qrcode.exists() ) {
						 String urlQRcode = String.format(Locale.US, my.qrcodeUrlFormat, my.qrcode_ip, my.qrcode_port, my.sessionData.id, my.uid, my.my_number);
						 if (isDebug)MyLogger.log("urlQRcode:" + urlQRcode);

						 QRCodeEncoder qr = new QRCodeEncoder(urlQRcode);
						 if (isDebug) MyLogger.log("qrData: " + qr.getString());
				         qr.setErrorCorrect(QRCodeEncoder.ErrorCorrect.MAX);
				         boolean[][] qrData = qr.encode();
				         if (isDebug) MyLogger.log("qrData: " + (qrData != null));
				         // Bitmap side: start at half the module count and add whole module counts
				         // until the side reaches at least 100 px, so drawQRCode gets a square
				         // with room for margins. For 25 modules the steps are 12, 37, 62, 87,
				         // 112.
				         int wh = qrData.length/2;
				         while( wh < 100 ) {
				        	 wh += qrData.length;
				         }
				         Bitmap bitmap = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888);
				         Canvas canvas = new Canvas(bitmap);
						 drawQRCode(canvas, qrData);
						 try {
							// A write failure is only logged, and the check below logs a warning
							// when no file resulted.
							FileOutputStream out = new FileOutputStream(qrcode);
							// PNG is lossless, so the quality value 90 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
							out.close();							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if( !qrcode.exists() ) {
							if (isDebug) MyLogger.log(MyLogger.mlgWARN, "qrcode file not exist");							
						}
					 }
				 }
				String txtWaitAmount = String.format(Locale.US, my.apiWaitAmountUriFormat, my.loginIP, my.loginPort, my.loginID);
				my.proceedWaitAmountParse();
				// The QR host is taken from the wait data when none is known yet. It is also taken
				// when the data flags qrcode "1" with a qrcode_ip different from the current one.
				if( my.qrcode_ip == null ||
						( my.qrcode_ip != null &&
								my.xmldataWaitAmount.nodeRoot.haveNodeChildNamed("qrcode") &&
								my.xmldataWaitAmount.nodeRoot.getNodeChildByTag("qrcode").data != null &&
								my.xmldataWaitAmount.nodeRoot.getNodeChildByTag("qrcode").data.equals("1") &&
								!my.xmldataWaitAmount.nodeRoot.getNodeChildByTag("qrcode_ip").data.equals(my.qrcode_ip) )
					) {
					my.qrcode_ip = my.xmldataWaitAmount.nodeRoot.getNodeChildByTag("qrcode_ip").data;
					my.qrcode_port = my.xmldataWaitAmount.nodeRoot.getNodeChildByTag("qrcode_port").data;
				}
			}

			return my.getNumberXml.getHttpResult();
		}

		@Override
		public void callBack() {
			if (handlerWaitAmount != null) {
				handlerWaitAmount.removeCallbacks(getWaitAmount);
				if (isDebug) MyLogger.log("post getWaitAmount now");
				handlerWaitAmount.post(getWaitAmount);
			}
			else {
				ArrayList<DataNode> children = my.xmldataWaitAmount.nodeRoot.getNodeChildrenByTag("sn_info");
				if (tvsWaitAmount != null && tvsWaitAmount.get(idx) != null) {
					tvsWaitAmount.get(idx).setText(tvsWaitAmount.get(idx).getText().toString().replaceAll("[ 0-9]+$", children.get(idx).getNodeChildByTag("wait_number").data));
					ui.correctWidth(tvsWaitAmount.get(idx), tvsWaitAmount.get(idx).getText().toString(), tvsWaitAmount.get(idx).getWidth(), tvsWaitAmount.get(idx).getHeight());
				}
			}
			// callBack always ends by opening the result screen with the forward transition, after
			// the labels are refreshed.
			ui.changeUi(activity, context, GetNumberResultUILayoutActivity.class, Velbetor_UI.EFFECTS.ACTIVITY_EFFECTS_NEXT);
		}

		@Override
		public void callStatus(int status) {
		}
		
	}
	/**
	 * One poll of the wait amounts. It fetches the reply, adopts a new QR host, writes each
	 * sn_info wait_number into the matching label and schedules the next poll 5 s later.
	 * callStatus handles the failure path.
	 */
	public class load_get_wait_amount extends LoadingCheck {
		XmlParsing xp = null;
		XmlData xd = null;
		int timeout = 4000;
		public load_get_wait_amount (Context context, String uri) {
			super(context, uri, true, false, true);
			xp = new XmlParsing();
		}
		@Override
		public int callLoading() {
			// A null or empty URL gives 400 without sending a request.
			if (xp == null || (feedUrl != null && feedUrl.length() == 0) || (feedUrl == null) ) {
				return 400;
			}
			xp.parse(feedUrl, "", "", false, context);
			while (!xp.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if( timeout <= 0 ) {
					return 408;
				}
				else {
					timeout -= 100;
				}
			}
			// Only a 200 reply sets xd, which callBack reads.
			if( xp.getHttpResult() == 200) {
				xd = xp.getXmlData();
				// Same QR host rule as in loadGetNumber.
				if (my.qrcode_ip == null ||
						( my.qrcode_ip != null &&
								xd.nodeRoot.haveNodeChildNamed("qrcode") &&
								xd.nodeRoot.getNodeChildByTag("qrcode").data != null &&
								xd.nodeRoot.getNodeChildByTag("qrcode").data.equals("1") &&
								!xd.nodeRoot.getNodeChildByTag("qrcode_ip").data.equals(my.qrcode_ip) )
					) {
					my.qrcode_ip = xd.nodeRoot.getNodeChildByTag("qrcode_ip").data;
					my.qrcode_port = xd.nodeRoot.getNodeChildByTag("qrcode_port").data;
				}
			}
			if (isDebug) MyLogger.log("xml http result: " + xp.getHttpResult());
			return xp.getHttpResult();
		}

		@Override
		public void callBack() {
			ArrayList<DataNode> children = xd.nodeRoot.getNodeChildrenByTag("sn_info");
			if (tvsWaitAmount != null && tvsWaitAmount.size() > 0) {
				// sn_info children pair with labels by position. A label with no matching child,
				// or a child without wait_number data, is left unchanged.
				for (int i = 0 ; i < tvsWaitAmount.size() ; i++ ) {
					if (tvsWaitAmount.get(i) != null && i < children.size() && children.get(i).haveNodeChildNamed("wait_number") && children.get(i).getNodeChildByTag("wait_number").data != null) {
						tvsWaitAmount.get(i).setText(tvsWaitAmount.get(i).getText().toString().replaceAll("[ 0-9]+$", children.get(i).getNodeChildByTag("wait_number").data));
						if (isDebug) MyLogger.log("w: " + tvsWaitAmount.get(i).getWidth() + ", h:"+tvsWaitAmount.get(i).getHeight());
						ui.correctWidth(tvsWaitAmount.get(i), tvsWaitAmount.get(i).getText().toString(), tvsWaitAmount.get(i).getWidth(), tvsWaitAmount.get(i).getHeight());
					}
				}
			}
			// A successful poll ends any backoff.
			durationFetchWaitAmount = 5000;
			// Reschedules only while the screen is resumed; after a pause the chain stops here.
			if (handlerWaitAmount != null) {
				if (isDebug) MyLogger.log("post getWaitAmount after 5 sec");
				handlerWaitAmount.postDelayed(getWaitAmount, durationFetchWaitAmount);
			}
		}

		@Override
		public void callStatus(int status) {
			// LOAD_ERR or NETWORK_ERR counts as a failed fetch. Each failure adds 1000 ms to the
			// retry delay, from 5000 up to 60000, which is reached after 55 failures in a row. Any
			// other status schedules nothing. Polling then waits for the next resume or get-number
			// callback.
			if (status == LOAD_ERR || status == NETWORK_ERR) {
				MyLogger.log(MyLogger.mlgWARN, "Retrieve wait number fail.");
				if (durationFetchWaitAmount < 60000) durationFetchWaitAmount += 1000;
				if (handlerWaitAmount != null) {
					MyLogger.log(MyLogger.mlgWARN, "Retrieve wait number after " +(durationFetchWaitAmount/1000)+ " sec");
					handlerWaitAmount.postDelayed(getWaitAmount, durationFetchWaitAmount);
				}
			}
		}
		
	}
}
