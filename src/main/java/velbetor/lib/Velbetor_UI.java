package velbetor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import com.velbetor.getnumber.MyData;

/**
 * Builds the views of every screen. Sizes and margins given to the create methods are design
 * pixels of a SOURCE_IMAGE_WIDTH x SOURCE_IMAGE_HEIGHT screen, scaled by scaleW and scaleH to real
 * pixels; MATCH_PARENT, FILL_PARENT and WRAP_CONTENT pass through. Each create method adds the view
 * to the parent when there is one.
 */
public class Velbetor_UI {
	public enum EFFECTS { ACTIVITY_EFFECTS_NEXT, ACTIVITY_EFFECTS_BACK }

	public int SOURCE_IMAGE_WIDTH;
	public int SOURCE_IMAGE_HEIGHT;
	public float scaleW;
	public float scaleH;
	/** Turns a design pixel size into the value setTextSize takes. */
	public float scaleFont;
	public float density;
	public int screenWidth;
	public int screenHeight;
	private Activity activity;
	private Context context;
	/** Bitmaps read for this screen, freed by recycleBitmap. */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	/**
	 * Until param_app_need_when_calculate runs, the source screen is mapped onto the whole display.
	 */
	public Velbetor_UI(Activity activity, Context context, int srcW, int srcH) {
		this.activity = activity;
		this.context = context;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		setScale(srcW, srcH, screenWidth, screenHeight, dm.scaledDensity);
	}

	/**
	 * fontScale is the pixel size of one setTextSize unit.
	 */
	private void setScale(int srcW, int srcH, int realW, int realH, float fontScale) {
		SOURCE_IMAGE_WIDTH = srcW;
		SOURCE_IMAGE_HEIGHT = srcH;
		scaleW = (float) realW / srcW;
		scaleH = (float) realH / srcH;
		scaleFont = scaleH / fontScale;
	}

	/**
	 * Scales to the real size that KeyEventActivity measured into my for the orientation srcW and
	 * srcH describe: realWidth and realHeight in landscape, realWidth_v and realHeight_v in portrait.
	 */
	public void param_app_need_when_calculate(MyData my, int srcW, int srcH) {
		if (srcW > srcH) {
			setScale(srcW, srcH, my.realWidth, my.realHeight, my.font_scale);
		} else {
			setScale(srcW, srcH, my.realWidth_v, my.realHeight_v, my.font_scale);
		}
	}

	private int scaled(int size, float scale) {
		return size < 0 ? size : (int) (size * scale);
	}

	private FrameLayout.LayoutParams layoutParams(int w, int h, int layoutGravity, int left, int top, int right, int bottom) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scaled(w, scaleW), scaled(h, scaleH), layoutGravity);
		lp.setMargins(scaled(left, scaleW), scaled(top, scaleH), scaled(right, scaleW), scaled(bottom, scaleH));
		return lp;
	}

	private <T extends View> T place(FrameLayout parent, T view, int bgRes, FrameLayout.LayoutParams lp) {
		if (bgRes > 0) setViewBackground(view, readBitmapDrawableForWR(bgRes));
		view.setLayoutParams(lp);
		if (parent != null) parent.addView(view);
		return view;
	}

	public FrameLayout getFrameLayoutFromID(int id, int bgRes) {
		FrameLayout frame = (FrameLayout) activity.findViewById(id);
		if (bgRes > 0) setViewBackground(frame, readBitmapDrawableForWR(bgRes));
		return frame;
	}

	public FrameLayout createFrameLayout(FrameLayout parent, int bgRes, int w, int h, int layoutGravity, int left, int top, int right, int bottom) {
		return place(parent, new FrameLayout(context), bgRes, layoutParams(w, h, layoutGravity, left, top, right, bottom));
	}

	public TextView createTextView(FrameLayout parent, int bgRes, String text, int fontSize, int w, int h, int textColor, int gravity, int layoutGravity, int left, int top, int right, int bottom) {
		return createTextView(parent, bgRes, text, fontSize, w, h, textColor, null, gravity, layoutGravity, left, top, right, bottom);
	}

	public TextView createTextView(FrameLayout parent, int bgRes, String text, int fontSize, int w, int h, int textColor, Typeface typeface, int gravity, int layoutGravity, int left, int top, int right, int bottom) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(fontSize * scaleFont);
		tv.setTextColor(textColor);
		if (typeface != null) tv.setTypeface(typeface);
		tv.setGravity(gravity);
		return place(parent, tv, bgRes, layoutParams(w, h, layoutGravity, left, top, right, bottom));
	}

	/**
	 * id 0 leaves the view without an id; padLeft and padRight are design pixels; password hides
	 * the typed text; imeOptions takes the EditorInfo actions (5 NEXT, 2 GO), reported to listener.
	 */
	public EditText createEditText(FrameLayout parent, int bgRes, String text, int id, String hint, int fontSize, int w, int h, int layoutGravity, int left, int top, int right, int bottom, int padLeft, int padRight, boolean password, int imeOptions, TextView.OnEditorActionListener listener) {
		EditText et = place(parent, new EditText(context), bgRes, layoutParams(w, h, layoutGravity, left, top, right, bottom));
		if (id > 0) et.setId(id);
		et.setSingleLine(true);
		if (password) et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et.setText(text);
		et.setHint(hint);
		et.setTextSize(fontSize * scaleFont);
		et.setPadding(scaled(padLeft, scaleW), 0, scaled(padRight, scaleW), 0);
		et.setImeOptions(imeOptions);
		et.setOnEditorActionListener(listener);
		return et;
	}

	/**
	 * id 0 leaves the view without an id; w or h 0 takes the image's own size; scaleType indexes
	 * ImageView.ScaleType.values() (1 is FIT_XY). While touched the view shows pressedImage.
	 */
	public ImageView createImageView(FrameLayout parent, int id, int image, int pressedImage, int w, int h, int scaleType, int layoutGravity, int left, int top, int right, int bottom, View.OnClickListener listener) {
		ImageView iv = new ImageView(context);
		if (id > 0) iv.setId(id);
		StateListDrawable states = new StateListDrawable();
		if (pressedImage > 0) states.addState(new int[] { android.R.attr.state_pressed }, readBitmapDrawableForWR(pressedImage));
		states.addState(new int[0], readBitmapDrawableForWR(image));
		iv.setImageDrawable(states);
		iv.setScaleType(ImageView.ScaleType.values()[scaleType]);
		iv.setOnClickListener(listener);
		BitmapFactory.Options opts = getImageWH(image, false);
		return place(parent, iv, 0, layoutParams(w > 0 ? w : opts.outWidth, h > 0 ? h : opts.outHeight, layoutGravity, left, top, right, bottom));
	}

	/**
	 * Reads only the bounds: outWidth and outHeight hold the image's pixel size, scaled for the
	 * display density only when scaled is true.
	 */
	public BitmapFactory.Options getImageWH(int res, boolean scaled) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inScaled = scaled;
		BitmapFactory.decodeResource(context.getResources(), res, opts);
		return opts;
	}

	/**
	 * Sets the text size so that a line of text, from the font's top to its bottom, is maxHeightPx
	 * tall, shrunk until the text fits in maxWidthPx. A frame not yet measured (a size of 0) leaves
	 * the size as it is.
	 */
	public void correctWidth(TextView tv, String text, int maxWidthPx, int maxHeightPx) {
		if (maxWidthPx <= 0 || maxHeightPx <= 0) return;
		Paint paint = new Paint(tv.getPaint());
		paint.setTextSize(maxHeightPx);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float size = maxHeightPx * maxHeightPx / (fm.bottom - fm.top);
		paint.setTextSize(size);
		float textWidth = paint.measureText(text);
		if (textWidth > maxWidthPx) size = size * maxWidthPx / textWidth;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public BitmapDrawable readBitmapDrawableForWR(int res) {
		return keep(BitmapFactory.decodeResource(context.getResources(), res), true);
	}

	public BitmapDrawable readBitmapDrawableForWR(File file) {
		return readBitmapDrawableForWR(file, true);
	}

	/**
	 * filter false draws the bitmap unfiltered, so that sharp edges such as a QR code's modules stay
	 * sharp when scaled.
	 */
	public BitmapDrawable readBitmapDrawableForWR(File file, boolean filter) {
		return keep(BitmapFactory.decodeFile(file.getAbsolutePath()), filter);
	}

	private BitmapDrawable keep(Bitmap bitmap, boolean filter) {
		bitmaps.add(bitmap);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setFilterBitmap(filter);
		return drawable;
	}

	/**
	 * Frees the bitmaps read from the from-th on.
	 */
	public void recycleBitmap(int from) {
		while (bitmaps.size() > from) {
			Bitmap bitmap = bitmaps.remove(bitmaps.size() - 1);
			if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		}
	}

	public static void setViewBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Starts activityClass and finishes the current screen: the next screen slides in from the
	 * right, going back slides in from the left.
	 */
	public void changeUi(Activity activity, Context context, Class<?> activityClass, EFFECTS effect) {
		activity.startActivity(new Intent(context, activityClass));
		activity.finish();
		if (effect == EFFECTS.ACTIVITY_EFFECTS_NEXT) {
			activity.overridePendingTransition(frameworkAnim("slide_in_right"), frameworkAnim("slide_out_left"));
		} else {
			activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	private int frameworkAnim(String name) {
		return context.getResources().getIdentifier(name, "anim", "android");
	}
}
