/*
 * Builds the result screen from the XML layout tree in my.xmldataGetNumberResultUI, or returns to
 * the login screen when that tree is missing. drawNode walks the tree recursively and turns each
 * node into a FrameLayout sized as a percentage of its parent, then adds images, labels, buttons
 * and backgrounds as the node's entries ask. A back button whose label ends in a number starts a
 * once-per-second countdown that myResume schedules and myPause cancels. When the countdown
 * reaches zero or the button is tapped, a background task fetches the wait amounts behind a
 * spinner dialog and then switches to the command screen.
 */
package com.velbetor.getnumber;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import velbetor.lib.LoadingCheck;
import velbetor.lib.MyGetRes;
import velbetor.lib.MyLogger;
import velbetor.lib.Velbetor_UI.EFFECTS;
import velbetor.lib.XmlData;
import velbetor.lib.XmlData.DataNode;

public class GetNumberResultUILayoutActivity extends
        KeyEventActivity {
    /**
     * Gates every MyLogger call in this class; it is a compile-time constant, so turning it off
     * removes all debug output.
     */
    private static boolean isDebug = true;
    /**
     * Non-cancelable spinner that is shown only while loadGetWaitAmount runs, so the user cannot
     * act on the screen during the request.
     */
    public ProgressDialog popupDialog;

    /**
     * Root container taken from the layout; drawNode attaches the whole generated tree to it.
     */
    private FrameLayout main;

    /**
     * Null whenever no countdown is scheduled; myResume creates it and posts the first tick, and
     * myPause clears it so the next resume starts a fresh chain.
     */
    private Handler handlerCountDown = null;
    /**
     * The back button's lower label, whose trailing digits hold the remaining seconds; it stays
     * null unless a back button with a cdn value was drawn, and then the countdown does nothing.
     */
    private TextView tvCountDown;
    /**
     * The back button's frame, clicked by the countdown when it reaches zero.
     */
    private FrameLayout frameBack;

    /**
     * Runs once per creation: it prepares the dialog, paints the root black and draws the tree at
     * the source image size, so every percentage in the XML is taken from ui.SOURCE_IMAGE_WIDTH
     * and ui.SOURCE_IMAGE_HEIGHT.
     */
    @Override
    void myCreateView() {

        popupDialog = new ProgressDialog(context);
        popupDialog.setCancelable(false);
        popupDialog.setMessage(getString(R.string.transmitting));
        popupDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        main = ui.getFrameLayoutFromID(R.id.mainlayout, 0);

        main.setBackgroundColor(Color.BLACK);

        // Without parsed result data nothing can be drawn, so the user is sent back to
        // LoginActivity instead.
        if (my.xmldataGetNumberResultUI != null) {
            XmlData.DataNode dataNode = my.xmldataGetNumberResultUI.nodeRoot;
            drawNode(main, dataNode, ui.SOURCE_IMAGE_WIDTH, ui.SOURCE_IMAGE_HEIGHT);
        }else{
            ui.changeUi(activity, context, LoginActivity.class, EFFECTS.ACTIVITY_EFFECTS_BACK);
        }
    }

    @Override
    void myChangeView(boolean landscape) {

    }

    @Override
    void myStart() {

    }

    @Override
    void myRestart() {

    }

    /**
     * Starts the countdown one second after resume; the null check keeps a repeated resume from
     * posting a second chain that would count down twice as fast.
     */
    @Override
    void myResume() {
        if (handlerCountDown == null) {
            handlerCountDown = new Handler();
            handlerCountDown.postDelayed(countDown, 1 * 1000);
        }
    }

    /**
     * Removes any pending tick before dropping the handler, so no tick fires while paused; the
     * label keeps its current number, so the count goes on from there on the next resume.
     */
    @Override
    void myPause() {
        if (isDebug) MyLogger.log("Pause");

        if (handlerCountDown != null) {
            handlerCountDown.removeCallbacks(countDown);
            handlerCountDown = null;
        }
    }

    @Override
    void myStop() {

    }

    @Override
    void myDestroy() {
        ui.recycleBitmap(0);
    }

    // Decrements the trailing number of the back button label once per second
    private Runnable countDown = new Runnable() {
        public void run() {

            if (tvCountDown != null) {
                String stringCountDown = tvCountDown.getText().toString();
                // Strips the trailing digits to find the prefix, so the remainder is the number;
                // for "Back 3" the prefix is "Back " and sec is "3". A label without trailing
                // digits yields an empty sec.
                String tag = stringCountDown.replaceAll("[0-9]+$", "");
                String sec = stringCountDown.substring(tag.length());
                if (sec != null && sec.length() > 0) {
                    if (isDebug) {
                        MyLogger.log("sec: " + sec);
                    }

                    // Decrements only positive values and rewrites just the trailing digits, so
                    // "Back 3" becomes "Back 2"; a value of 0 is left as it is.
                    if (Integer.parseInt(sec) > 0) {
                        String downSec = String.valueOf(Integer.parseInt(sec) - 1);
                        tvCountDown.setText(stringCountDown.replaceAll("[0-9]+$", downSec));
                    }
                }

                // sec is the value before this tick's decrement, so seeing "1" means the label has
                // just been set to 0 and the button is clicked. From a start of 3, ticks show 2, 1
                // and 0 over three seconds, and the click comes on the third.
                if (sec != null && sec.equals("1")) {
                    frameBack.performClick();
                } else if (sec == null || !sec.equals("0")) {
                    handlerCountDown.postDelayed(countDown, 1 * 1000);
                }
            }
        }
    };

    /**
     * Builds one layout node and its descendants and returns the new frame, or null when dataNode
     * is not the root or a "chd" node or never gets complete geometry. x and y give the offset and
     * w and h the size, each as a fraction of parentW and parentH. The method calls itself once
     * for each "chd" child, passing this node's pixel size as the new parent size.
     */
    public FrameLayout drawNode(FrameLayout flParent, DataNode dataNode, int parentW, int parentH) {

        FrameLayout flNode = null;

        float x = 0;
        float y = 0;

        float w = 0;
        float h = 0;
        // Flags that record whether the x, y, w and h entries were already read, so each is parsed
        // once however many geometry entries follow.
        boolean fx = false;
        boolean fy = false;
        boolean fw = false;
        boolean fh = false;

        // Set by a "chd" entry and cleared after that child is drawn, so each child is drawn
        // exactly once.
        boolean fchd = false;

        if (dataNode != null && (dataNode.isRoot() || dataNode.tag.equals("chd"))) {

            // The root has no geometry of its own, so its frame fills the whole parent at the
            // top-left corner.
            if (dataNode.isRoot()) {
                if (isDebug) MyLogger.log("parentW: " + parentW + ", parentH: " + parentH);
                flNode = ui.createFrameLayout(flParent, 0, parentW, parentH, Gravity.LEFT | Gravity.TOP, 0, 0, 0, 0);
            }

            if (dataNode.nodeChildren != null) {
                for (DataNode dataAttr : dataNode.nodeChildren) {

                    if (dataAttr.tag.equals("i")) {
                        if (isDebug) MyLogger.log("i: " + dataAttr.getAttributeValue("value"));
                    }

                    // Geometry is read when the first x, y, w or h entry is reached. x counts as a
                    // trigger only until the frame exists, so for the root only y, w or h trigger
                    // it. Each block looks its value up by tag, so the order of those entries does
                    // not matter.
                    if ( (flNode == null && dataAttr.tag.equals("x")) || dataAttr.tag.equals("y") || dataAttr.tag.equals("w") || dataAttr.tag.equals("h")) {
                        if (!fx && dataNode.haveNodeChildNamed("x")) {

                            // Only percentage values are used: "25%" gives 0.25, and a value
                            // without "%" leaves the offset at 0 while still marking it as read.
                            if (dataNode.getNodeChildByTag("x").getAttributeValue("value").endsWith("%")) {
                                x = Float.parseFloat(dataNode.getNodeChildByTag("x")
                                        .getAttributeValue("value")
                                        .replaceAll("%", ""))
                                        / 100.0f;
                            }
                            fx = true;
                        }

                        if (!fy && dataNode.haveNodeChildNamed("y")) {
                            if (dataNode.getNodeChildByTag("y").getAttributeValue("value").endsWith("%")) {
                                y = Float.parseFloat(dataNode.getNodeChildByTag("y")
                                        .getAttributeValue("value").replaceAll("%", "")) / 100.0f;
                            }
                            fy = true;
                        }

                        if (!fw && dataNode.haveNodeChildNamed("w")) {
                            String _value = dataNode.getNodeChildByTag("w").getAttributeValue("value");

                            // A missing, empty or non-percentage size becomes 1.0, so the node
                            // takes the parent's full width; "50%" of a 1080 wide parent gives
                            // 540.
                            if (_value != null && _value.length() > 0 && _value.endsWith("%")) {
                                    w = Float.parseFloat(_value.replaceAll("%", ""))
                                            / 100.0f;
                            } else {
                                w = 1.0f;
                            }

                            fw = true;
                        }

                        if (!fh && dataNode.haveNodeChildNamed("h")) {
                            String _value = dataNode.getNodeChildByTag("h").getAttributeValue("value");

                            if (_value != null && _value.length() > 0   && _value.endsWith("%")) {
                                    h = Float.parseFloat(_value.replaceAll("%", ""))
                                            / 100.0f;
                            } else {
                                h = 1.0f;
                            }

                            fh = true;
                        }

                        // The frame is created only when all four geometry values are present,
                        // which means a "chd" node needs x, y, w and h entries to appear at all.
                        // With a 1080 by 1920 parent, x 10%, y 5%, w 50% and h 10% give a 540 by
                        // 192 frame at offset (108, 96).
                        if (flNode == null && fx && fy && fw && fh) {

                            if (isDebug) MyLogger.log("create frame(" + x + "(" + parentW * x
                                    + "), " + y + "(" + parentH * y + "), " + w + "("
                                    + parentW * w + "), " + h + "(" + parentH * h + "))");

                            flNode = ui.createFrameLayout(flParent,  0,
                                    (int) (parentW * w), (int) (parentH * h),
                                    Gravity.LEFT | Gravity.TOP, (int) (parentW * x),
                                    (int) (parentH * y), 0, 0);

                            // Tags the frame with the node's numeric "i" value, so the node must
                            // carry an "i" entry that parses as an integer.
                            flNode.setTag(Integer.parseInt(dataNode.getNodeChildByTag("i").getAttributeValue("value")));
                        }
                    }

                    // Role entries draw into flNode, so the geometry entries must come before "ro"
                    // in the node's list.
                    if (dataAttr.tag.equals("ro")) {
                        String ro_value = dataAttr.getAttributeValue("value");
                        if (isDebug) MyLogger.log("ro: " + ro_value);

                        if (ro_value.equals("image")) {

                            if (isDebug) MyLogger.log("my qrcode_path: " + my.qrcode_path);
                            // The QR image is loaded once and its file is deleted right away, so
                            // redrawing the screen later finds no file and leaves the node blank.
                            if (my.qrcode_path != null && my.qrcode_path.length() > 0 && new File(my.qrcode_path).exists()) {
                                ui.setViewBackground(flNode, ui.readBitmapDrawableForWR(new File(my.qrcode_path), false));
                                new File(my.qrcode_path).delete();
                            }
                        }

                        if (ro_value.equals("label")) {

                            // A font scale with or without "%" is divided by 100 the same way, so
                            // "30" and "30%" both give 0.3; the text size passed next is the node
                            // height times that scale, for example 192 * 0.3 = 57.
                            String f_scale = dataNode.getNodeChildByTag("fs")
                                    .getAttributeValue("value");
                            float scale;
                            if (f_scale.endsWith("%")) {
                                scale = Float.parseFloat(f_scale.replaceAll("%", ""))
                                        / 100.0f;
                            } else {
                                scale = Float
                                        .parseFloat(dataNode.getNodeChildByTag("fs")
                                                .getAttributeValue("value"))
                                        / 100.0f;
                            }

                            // A "label" node is expected to carry fs, c, fc, fp and fw entries;
                            // the fc value must be a color that Color.parseColor accepts, or it
                            // throws IllegalArgumentException.
                            if (isDebug) MyLogger.log("c value: " + dataNode.getNodeChildByTag("c").getAttributeValue("value"));

                            String fp = dataNode.getNodeChildByTag("fp").getAttributeValue("value");
                            int tv_gravity;
                            // fp selects the alignment: "ll" is left, "rr" is right and any other
                            // value is centered.
                            if (fp.equals("ll")) {
                                tv_gravity = Gravity.LEFT;
                            } else if (fp.equals("rr")) {
                                tv_gravity = Gravity.RIGHT;
                            } else {
                                tv_gravity = Gravity.CENTER;
                            }

                            TextView label = ui.createTextView(flNode,
                                    0,
                                    (dataNode.getNodeChildByTag("c")
                                            .haveAttributeNamed("value") ? dataNode
                                            .getNodeChildByTag("c")
                                            .getAttributeValue("value") : ""),
                                    (int) (parentH * h * scale), (int) (parentW * w),
                                    (int) (parentH * h),

                                    Color.parseColor(dataNode.getNodeChildByTag("fc")
                                            .getAttributeValue("value")), tv_gravity, tv_gravity,
                                    0, 0, 0, 0);

                            String fw_value = dataNode.getNodeChildByTag("fw")
                                    .getAttributeValue("value");

                            // fw is a list of keywords matched by substring, so "bold underline"
                            // sets both flags; italic is drawn by skewing the glyphs, and "none"
                            // skips all three.
                            if (!fw_value.equals("none")) {

                                if (fw_value.contains("bold")) {
                                    label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                                }
                                if (fw_value.contains("italic")) {
                                    label.getPaint().setTextSkewX(-0.25f);
                                }

                                if (fw_value.contains("underline")) {
                                    label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                }
                            }

                            // Applies the alignment again after creation, so the label ends up
                            // with the fp alignment whatever createTextView set.
                            if (fp.equals("ll")) {
                                label.setGravity(Gravity.LEFT);
                            } else if (fp.equals("rr")) {
                                label.setGravity(Gravity.RIGHT);
                            } else {
                                label.setGravity(Gravity.CENTER);
                            }

                            // The "k" value picks dynamic text appended after the static c text: 1
                            // adds the current date and time as "MM/dd HH:mm", 2 my.my_number, 3
                            // my.guest, and 4 my.rk when a "ct" entry with a value exists. Each of
                            // these resets the text size with ui.scaleFont.
                            if (dataNode.haveNodeChildNamed("k")
                                    && dataNode.getNodeChildByTag("k")
                                    .haveAttributeNamed("value")
                                    && dataNode.getNodeChildByTag("k")
                                    .getAttributeValue("value").equals("1")) {

                                label.setTextSize(parentH * h * scale * ui.scaleFont);
                                SimpleDateFormat formatter = new SimpleDateFormat(
                                        "MM/dd HH:mm");

                                label.append(formatter.format(new Date()));
                            }

                            if (dataNode.haveNodeChildNamed("k")
                                    && dataNode.getNodeChildByTag("k")
                                    .haveAttributeNamed("value")
                                    && dataNode.getNodeChildByTag("k")
                                    .getAttributeValue("value").equals("2")) {

                                label.setTextSize(parentH * h * scale * ui.scaleFont);
                                label.append(my.my_number);
                            }

                            if (dataNode.haveNodeChildNamed("k")
                                    && dataNode.getNodeChildByTag("k")
                                    .haveAttributeNamed("value")
                                    && dataNode.getNodeChildByTag("k")
                                    .getAttributeValue("value").equals("3")) {

                                label.setTextSize(parentH * h * scale * ui.scaleFont);
                                label.append(my.guest);
                            }

                            if (dataNode.haveNodeChildNamed("k")
                                    && dataNode.getNodeChildByTag("k")
                                    .haveAttributeNamed("value")
                                    && dataNode.getNodeChildByTag("k")
                                    .getAttributeValue("value").equals("4")) {

                                label.setTextSize(parentH * h * scale * ui.scaleFont);
                                if (dataNode.haveNodeChildNamed("ct")
                                        && dataNode.getNodeChildByTag("ct")
                                        .haveAttributeNamed("value")) {
                                    label.append(my.rk);
                                }
                            }

                            // Fits the final text, including any appended value, into the node's
                            // pixel box scaled by ui.scaleW and ui.scaleH.
                            ui.correctWidth(label, label.getText().toString(), (int) (parentW * w * ui.scaleW), (int) (parentH * h * ui.scaleH * scale));
                        }

                        if (ro_value.equals("button")) {

                            // Share of the button height given to the upper label; without a "p"
                            // entry it stays 0.5, an even split.
                            float p_value = 0.5f;
                            // The two-label layout is used when "p" is given, or when there is no
                            // "p" but the "cn" caption is non-empty and the command screen data
                            // has "sn" equal to "1". Any other button gets one label that fills
                            // the whole frame.
                            if ((dataNode.haveNodeChildNamed("p")
                                    && dataNode.getNodeChildByTag("p")
                                    .haveAttributeNamed("value"))
                                    || (!dataNode.haveNodeChildNamed("p")
                                    && dataNode.haveNodeChildNamed("cn")
                                    && dataNode.getNodeChildByTag("cn")
                                    .haveAttributeNamed("value")
                                    && !dataNode.getNodeChildByTag("cn")
                                    .getAttributeValue("value")
                                    .equals("") && my.xmldataGetNumberCmdUI.nodeRoot
                                    .haveNodeChildNamed("sn")
                                    && my.xmldataGetNumberCmdUI.nodeRoot
                                    .getNodeChildByTag("sn")
                                    .haveAttributeNamed("value") && my.xmldataGetNumberCmdUI.nodeRoot
                                    .getNodeChildByTag("sn")
                                    .getAttributeValue("value").equals("1"))) {

                                if (dataNode.haveNodeChildNamed("p")) {
                                    String p_str = dataNode.getNodeChildByTag("p")
                                            .getAttributeValue("value");
                                    // p must be a whole number, since Integer.parseInt rejects
                                    // "40.5"; "40%" or "40" gives 0.4, so a 192 high button gets a
                                    // 76 high top and a 115 high bottom.
                                    if (p_str.endsWith("%")) {
                                        p_value = Integer.parseInt(p_str.replaceAll("%",
                                                ""))
                                                / 100.0f;
                                    } else {
                                        p_value = Integer.parseInt(p_str) / 100.0f;
                                    }
                                }

                                String f_scale = dataNode.getNodeChildByTag("fs")
                                        .getAttributeValue("value");
                                float scale;
                                if (f_scale.endsWith("%")) {
                                    scale = Float.parseFloat(f_scale.replaceAll("%", ""))
                                            / 100.0f;
                                } else {
                                    scale = Float.parseFloat(f_scale)
                                            / 100.0f;
                                }

                                // The upper part holds the c text with the fs, fp, fc and fw
                                // styling; the lower part that follows holds the cn caption with
                                // its own cfs, cfp, cfc and cfw styling.
                                FrameLayout labelUp = ui.createFrameLayout(flNode, 0, (int) (parentW * w),
                                        (int) (parentH * h * p_value), Gravity.TOP, 0, 0, 0, 0);

                                String fp = dataNode.getNodeChildByTag("fp")
                                        .getAttributeValue("value");
                                int tv_gravity;
                                if (fp.equals("ll")) {
                                    tv_gravity = Gravity.LEFT;
                                } else if (fp.equals("rr")) {
                                    tv_gravity = Gravity.RIGHT;
                                } else {
                                    tv_gravity = Gravity.CENTER;
                                }

                                TextView label = ui.createTextView(labelUp,  0,
                                        (dataNode.haveNodeChildNamed("c")
                                                && dataNode.getNodeChildByTag("c")
                                                .haveAttributeNamed("value") ? dataNode
                                                .getNodeChildByTag("c").getAttributeValue(
                                                        "value") : ""),
                                        (int) (parentH * h * p_value * scale), (int) (parentW * w),
                                        (int) (parentH * h * p_value),

                                        Color.parseColor(dataNode.getNodeChildByTag("fc")
                                                .getAttributeValue("value")), tv_gravity,
                                        tv_gravity, 0, 0, 0, 0);

                                String fw_value = dataNode.getNodeChildByTag("fw")
                                        .getAttributeValue("value");
                                if (!fw_value.equals("none")) {

                                    if (fw_value.contains("bold")) {
                                        label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                                    }
                                    if (fw_value.contains("italic")) {
                                        label.getPaint().setTextSkewX(-0.25f);
                                    }
                                    if (fw_value.contains("underline")) {
                                        label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    }
                                }

                                ui.correctWidth(label, label.getText().toString(), (int) (parentW * w * ui.scaleW), (int) (parentH * h * ui.scaleH * p_value * scale));


                                // Anchored to the bottom with the remaining 1 - p of the height,
                                // so the two parts together fill the button.
                                FrameLayout labelDown = ui.createFrameLayout(flNode, 0,
                                        LayoutParams.MATCH_PARENT, (int) (parentH * h
                                                * (1.0f - p_value)), Gravity.BOTTOM, 0, 0, 0, 0);

                                String cf_scale = dataNode.getNodeChildByTag("cfs")
                                        .getAttributeValue("value");
                                float cfscale;
                                if (cf_scale.endsWith("%")) {
                                    cfscale = Float.parseFloat(cf_scale.replaceAll("%", ""))
                                            / 100.0f;
                                } else {
                                    cfscale = Float.parseFloat(cf_scale)
                                            / 100.0f;
                                }

                                String cfp = dataNode.getNodeChildByTag("cfp")
                                        .getAttributeValue("value");
                                int ctv_gravity;
                                if (cfp.equals("ll")) {
                                    ctv_gravity = Gravity.LEFT;
                                } else if (cfp.equals("rr")) {
                                    ctv_gravity = Gravity.RIGHT;
                                } else {
                                    ctv_gravity = Gravity.CENTER;
                                }

                                label = ui.createTextView(
                                        labelDown,
                                        0,
                                        (dataNode.haveNodeChildNamed("cn")
                                                && dataNode.getNodeChildByTag("cn")
                                                .haveAttributeNamed("value") ? dataNode
                                                .getNodeChildByTag("cn")
                                                .getAttributeValue("value") : ""),
                                        (int) (parentH * h * (1.0f - p_value) * cfscale), (int) (parentW * w),
                                        (int) (parentH * h * (1.0f - p_value)),

                                        Color.parseColor(dataNode.getNodeChildByTag("cfc")
                                                .getAttributeValue("value")), ctv_gravity,
                                        ctv_gravity, 0, 0, 0, 0);

                                String cfw_value = dataNode.getNodeChildByTag("cfw")
                                        .getAttributeValue("value");
                                if (!cfw_value.equals("none")) {

                                    if (cfw_value.contains("bold")) {
                                        label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                                    }
                                    if (cfw_value.contains("italic")) {
                                        label.getPaint().setTextSkewX(-0.25f);
                                    }
                                    if (cfw_value.contains("underline")) {
                                        label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    }
                                }

                                ui.correctWidth(label, label.getText().toString(), (int) (parentW * w * ui.scaleW), (int) (parentH * h * (1.0f - p_value) * ui.scaleH * cfscale));

                                // A button whose df image name contains "back_btn_d" becomes the
                                // countdown button, but only when the result data root gives a
                                // "cdn" start value.
                                if (dataNode.haveNodeChildNamed("df")
                                        && dataNode.getNodeChildByTag("df")
                                        .haveAttributeNamed("value")
                                        && dataNode.getNodeChildByTag("df")
                                        .getAttributeValue("value")
                                        .contains("back_btn_d")
                                        && my.xmldataGetNumberResultUI.nodeRoot
                                        .haveNodeChildNamed("cdn")
                                        && my.xmldataGetNumberResultUI.nodeRoot
                                        .getNodeChildByTag("cdn")
                                        .haveAttributeNamed("value")) {

                                    // Appending cdn makes it the trailing number the countdown
                                    // parses; a caption "Back" with cdn "10" reads "Back10" and
                                    // counts down from 10.
                                    label.append(my.xmldataGetNumberResultUI.nodeRoot
                                            .getNodeChildByTag("cdn").getAttributeValue(
                                                    "value"));
                                    // Only one back button is tracked; a later matching node
                                    // replaces both references.
                                    tvCountDown = label;
                                    frameBack = flNode;
                                    flNode.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            if (tvCountDown != null) {
                                                String stringCountDown = tvCountDown.getText().toString();
                                                // Setting the number to 0 stops any pending
                                                // countdown tick: that tick reads "0", does not
                                                // decrement and does not repost.
                                                tvCountDown.setText(stringCountDown.replaceAll("[0-9]+$", "0"));
                                            }

                                            // Locale.US keeps any number in the formatted request
                                            // in ASCII digits whatever the device locale.
                                            String apiWaitAmountCmd = String.format(Locale.US, my.apiWaitAmountUriFormat, my.loginIP, my.loginPort, my.loginID);

                                            // Disabling the button stops a second tap, or a late
                                            // countdown click, from starting another request.
                                            v.setEnabled(false);

                                            // The QR image file is removed when leaving this
                                            // screen, so it is not shown again.
                                            if (my.qrcode_path != null && my.qrcode_path.length() > 0 && new File(my.qrcode_path).exists()) {
                                                new File(my.qrcode_path).delete();
                                            }
                                            // The wait counts are fetched first; the task then
                                            // opens the command screen, whatever the result.
                                            new loadGetWaitAmount().execute(apiWaitAmountCmd);
                                        }
                                    });
                                }
                            } else {
                                // Single-label button: the c text fills the whole frame with the
                                // fs, fp, fc and fw styling.
                                String f_scale = dataNode.getNodeChildByTag("fs").getAttributeValue("value");
                                float scale;
                                if (f_scale.endsWith("%")) {
                                    scale = Float.parseFloat(f_scale.replaceAll("%", "")) / 100.0f;
                                } else {
                                    scale = Float.parseFloat(dataNode.getNodeChildByTag("fs").getAttributeValue("value")) / 100.0f;
                                }

                                String fp = dataNode.getNodeChildByTag("fp").getAttributeValue("value");
                                int tv_gravity;
                                if (fp.equals("ll")) {
                                    tv_gravity = Gravity.LEFT;
                                } else if (fp.equals("rr")) {
                                    tv_gravity = Gravity.RIGHT;
                                } else {
                                    tv_gravity = Gravity.CENTER;
                                }

                                TextView label = ui.createTextView(flNode, 0, (dataNode.haveNodeChildNamed("c") && dataNode.getNodeChildByTag("c").haveAttributeNamed("value") ? dataNode.getNodeChildByTag("c").getAttributeValue("value") : ""),
                                        (int) (parentH * h * scale), (int) (parentW * w), (int) (parentH * h),

                                        Color.parseColor(dataNode.getNodeChildByTag("fc").getAttributeValue("value")),
                                        tv_gravity, tv_gravity, 0, 0, 0, 0);

                                String fw_value = dataNode.getNodeChildByTag("fw").getAttributeValue("value");
                                if (!fw_value.equals("none")) {

                                    if (fw_value.contains("bold")) {
                                        label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                                    }
                                    if (fw_value.contains("italic")) {
                                        label.getPaint().setTextSkewX(-0.25f);
                                    }
                                    if (fw_value.contains("underline")) {
                                        label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    }
                                }

                                ui.correctWidth(label, label.getText().toString(), (int) (parentW * w * ui.scaleW), (int) (parentH * h * ui.scaleH * scale));
                            }

                            // For image buttons the pressed state is handled here; the idle
                            // background is set when the "bt" entry itself is processed below.
                            if (dataNode.haveNodeChildNamed("bt")
                                    && dataNode.getNodeChildByTag("bt")
                                    .haveAttributeNamed("value")
                                    && dataNode.getNodeChildByTag("bt")
                                    .getAttributeValue("value").equals("Image")) {

                                if (dataNode.haveNodeChildNamed("bi")
                                        && dataNode.haveNodeChildNamed("df")
                                        && dataNode.getNodeChildByTag("bi")
                                        .haveAttributeNamed("value")
                                        && dataNode.getNodeChildByTag("df")
                                        .haveAttributeNamed("value")) {
                                    // When bi and df match, the image is a packaged drawable, and
                                    // its name is the df path between the last '/' and the last
                                    // '.', so "/img/ok1.png" gives "ok1".
                                    if (dataNode.getNodeChildByTag("bi")
                                            .getAttributeValue("value")
                                            .equals(dataNode.getNodeChildByTag("df")
                                                    .getAttributeValue("value"))) {
                                        String res_name = dataNode
                                                .getNodeChildByTag("df")
                                                .getAttributeValue("value")
                                                .substring(
                                                        dataNode.getNodeChildByTag("df")
                                                                .getAttributeValue("value")
                                                                .lastIndexOf('/') + 1,
                                                        dataNode.getNodeChildByTag("df")
                                                                .getAttributeValue("value")
                                                                .lastIndexOf('.'));

                                        // A name ending in "1" gets a pressed look only if a twin
                                        // drawable ending in "2" exists, for example ok1 and ok2.
                                        if (res_name.endsWith("1")
                                                && MyGetRes.GetResIdBy(context,
                                                "drawable", res_name
                                                        .replaceAll("1$",
                                                                "2")) > 0) {
                                            final int resId = MyGetRes
                                                    .GetResIdBy(context,
                                                            "drawable", res_name);
                                            final int resId2 = MyGetRes
                                                    .GetResIdBy(
                                                            context,
                                                            "drawable",
                                                            res_name.replaceAll(
                                                                    "1$", "2"));

                                            // Shows the "2" drawable while a finger is down and
                                            // restores the "1" drawable on release or cancel.
                                            flNode.setOnTouchListener(new OnTouchListener() {

                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {
                                                    switch (event.getAction()) {
                                                        case MotionEvent.ACTION_DOWN:
                                                            ui.setViewBackground(v, ui.readBitmapDrawableForWR(resId2));
                                                            break;

                                                        case MotionEvent.ACTION_UP:
                                                        case MotionEvent.ACTION_CANCEL:
                                                            ui.setViewBackground(v, ui.readBitmapDrawableForWR(resId));
                                                            break;
                                                    }

                                                    // Returning false lets the view handle the touch as
                                                    // well, so a click listener on the same frame still
                                                    // fires.
                                                    return false;
                                                }
                                            });
                                        }
                                    } else {

                                        String path = dataNode
                                                .getNodeChildByTag("bi")
                                                .getAttributeValue("value");

                                        // Only absolute paths not starting with "url" are used,
                                        // read from under the app's external directory; anything
                                        // else, or a missing file, leaves the background
                                        // unchanged.
                                        if (!path.startsWith("url")
                                                && path.startsWith("/")) {
                                            String filePath = my.getAppExternalDir() + path;
                                            if (new File(filePath).exists()) {
                                                ui.setViewBackground(flNode, ui.readBitmapDrawableForWR(new File(filePath)));
                                            }
                                        }
                                    }
                                } else {

                                    String path = dataNode.getNodeChildByTag("bi")
                                            .getAttributeValue("value");

                                    if (!path.startsWith("url") && path.startsWith("/")) {
                                        String filePath = my.getAppExternalDir()
                                                + path;
                                        if (new File(filePath).exists()) {
                                            ui.setViewBackground(
                                                    flNode,
                                                    ui.readBitmapDrawableForWR(new File(filePath)));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (dataAttr.tag.equals("chd")) {
                        fchd = true;
                    }

                    if (isDebug) MyLogger.log(Log.INFO, dataAttr.tag + ", framNode: " + (flNode != null));

                    // Sets the frame's idle background: "Image" uses a packaged drawable or an
                    // external file, "Color" uses the bc color, and "None" or a missing value
                    // leaves the background empty. Like "ro", it needs the frame to exist first.
                    if (flNode != null && dataAttr.tag.equals("bt")) {

                        if (isDebug) MyLogger.log(Log.INFO, dataAttr.tag + ", framNode: " + (flNode != null));

                        if (dataAttr.haveAttributeNamed("value")
                                && !dataAttr.getAttributeValue("value").equals(
                                "None")) {

                            if (dataAttr.getAttributeValue("value").equals("Image")) {

                                if (dataNode.haveNodeChildNamed("bi")
                                        && dataNode.haveNodeChildNamed("df")) {
                                    if (dataNode.getNodeChildByTag("bi")
                                            .haveAttributeNamed("value")
                                            && dataNode.getNodeChildByTag("df")
                                            .haveAttributeNamed("value")) {
                                        if (dataNode.getNodeChildByTag("bi")
                                                .getAttributeValue("value")
                                                .equals(dataNode.getNodeChildByTag("df")
                                                        .getAttributeValue("value"))) {
                                            String res_name = dataNode
                                                    .getNodeChildByTag("df")
                                                    .getAttributeValue("value").substring(dataNode.getNodeChildByTag("df")
                                                            .getAttributeValue("value").lastIndexOf('/') + 1,
                                                            dataNode
                                                                    .getNodeChildByTag("df")
                                                                    .getAttributeValue("value").lastIndexOf('.'));

                                            // GetResIdBy returns a positive id only when the
                                            // drawable exists; otherwise the background is left
                                            // unset.
                                            if (MyGetRes.GetResIdBy(context, "drawable", res_name) > 0) {

                                                ui.setViewBackground(flNode, ui
                                                        .readBitmapDrawableForWR(MyGetRes.GetResIdBy(context, "drawable", res_name)));
                                            }
                                        } else {

                                            String path = dataNode.getNodeChildByTag("bi")
                                                    .getAttributeValue("value");

                                            if (!path.startsWith("url") && path.startsWith("/")) {
                                                String filePath = my.getAppExternalDir() + path;
                                                if (new File(filePath).exists()) {
                                                    ui.setViewBackground(flNode, ui.readBitmapDrawableForWR(new File(filePath)));
                                                }
                                            }
                                        }
                                    }
                                } else if (dataNode.haveNodeChildNamed("bi")
                                        && dataNode.getNodeChildByTag("bi").haveAttributeNamed(
                                        "value")) {
                                    String path = dataNode.getNodeChildByTag("bi")
                                            .getAttributeValue("value");

                                    if (!path.startsWith("url") && path.startsWith("/")) {
                                        String filePath = my.getAppExternalDir()
                                                + path;
                                        if (new File(filePath).exists()) {
                                            ui.setViewBackground(
                                                    flNode,
                                                    ui.readBitmapDrawableForWR(new File(filePath)));
                                        }
                                    }
                                }
                            } else if (dataAttr.getAttributeValue("value").equals("Color")) {

                                if (dataNode.haveNodeChildNamed("bc")
                                        && dataNode.getNodeChildByTag("bc")
                                        .haveAttributeNamed("value")) {

                                    // bc must be a color that Color.parseColor accepts, or it
                                    // throws IllegalArgumentException.
                                    flNode.setBackgroundColor(Color.parseColor(dataNode
                                            .getNodeChildByTag("bc").getAttributeValue(
                                                    "value")));
                                }
                            }
                        }
                    }

                    // Draws the "chd" child just reached into this frame, using this frame's pixel
                    // size as the parent size. fw and fh must already be set, so children listed
                    // before any geometry entry are skipped.
                    if (fw && fh && fchd && flNode != null) {

                        drawNode(flNode, dataAttr, (int) (parentW * w), (int) (parentH * h));
                        fchd = false;
                    }
                }
            }
        }

        // Callers get null when the node was skipped or its geometry was incomplete; the root
        // call's result is not kept.
        return flNode;
    }

    /**
     * LoadingCheck version of the wait amount request: callLoading runs the parse and returns its
     * HTTP result, and callStatus moves to the command screen.
     */
    public class load_get_wait_amount extends LoadingCheck {

        public load_get_wait_amount(Context context, String cmd,
                                    boolean checkNetwork_f) {

            // The two true flags and checkNetwork_f are passed to LoadingCheck as given; their
            // meaning is set there.
            super(context, cmd, checkNetwork_f, true, true);
        }

        @Override
        public int callLoading() {
            my.proceedWaitAmountParse();

            return my.xmlWaitAmount.getHttpResult();
        }

        @Override
        public void callBack() {
        }

        /**
         * LoadingCheck reports progress through the status codes passed in here.
         */
        @Override
        public void callStatus(int st) {

            // Only LOAD_FINISH leaves this screen. Other statuses do nothing here.
            if (st == LOAD_FINISH) {

                ui.changeUi(activity, context,
                        GetNumberCmdUILayoutActivity.class,
                        EFFECTS.ACTIVITY_EFFECTS_BACK);
            }
        }
    }

    /**
     * Wait amount request used by the back button: it shows the spinner, parses in the background,
     * then dismisses the spinner and opens the command screen.
     */
    private class loadGetWaitAmount extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Shows the dialog only if it is not already up, so a second start does not show it
            // twice.
            if (popupDialog != null && !popupDialog.isShowing()) {
                if (isDebug)
                    MyLogger.log(Log.WARN, "show dialog");
                popupDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            if (isDebug) {
                MyLogger.log(Log.WARN, "load parsing");
            }

            // Runs off the UI thread; the parse fills my.xmlWaitAmount, whose HTTP result is
            // returned, though onPostExecute does not use it.
            my.proceedWaitAmountParse();

            return my.xmlWaitAmount.getHttpResult();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismisses only a showing dialog, which avoids calling dismiss on one that is already
            // closed.
            if (popupDialog != null && popupDialog.isShowing()) {
                if (isDebug)
                    MyLogger.log(Log.WARN, "dismss dialog");
                popupDialog.dismiss();
            }

            if (isDebug) {
                MyLogger.log(Log.WARN, "change ui");
            }
            // Leaves with the back transition whatever the HTTP result, so a failed request still
            // returns to the command screen.
            ui.changeUi(activity, context, GetNumberCmdUILayoutActivity.class, EFFECTS.ACTIVITY_EFFECTS_BACK);
        }
    }
}
