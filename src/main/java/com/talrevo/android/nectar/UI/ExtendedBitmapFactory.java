package com.talrevo.android.nectar.UI;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Extends BitmapFactory only to call its static decoders unqualified; both helpers return a new
 * mutable ARGB_8888 bitmap.
 */
public class ExtendedBitmapFactory extends BitmapFactory {
	/**
	 * Restituisce il bitmap derivato dalla sovrapposizione dell'immagine id con
	 * quella passata come parametro
	 * 
	 * @param id
	 *            (immagine di base)
	 * @param bitmap_overlay
	 *            (immagine di overlay, disegnata nell'angolo in alto a sinistra)
	 */
	static Bitmap decodeResourceOverlaying(Resources resources, int id,
			Bitmap bitmap_overlay) {
		Bitmap bg = decodeResource(resources, id);
		// The decoded resource may be immutable, so it is copied onto a fresh mutable bitmap of
		// the same size before drawing on it.
		Bitmap copyBg = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas cBg = new Canvas(copyBg);
		Paint p = new Paint();
		cBg.drawBitmap(bg, 0, 0, p);
		Canvas c = new Canvas(copyBg);
		// The overlay keeps its own size at the top-left corner; an overlay larger than the base
		// is clipped to the base size.
		Rect r = new Rect(0, 0, bitmap_overlay.getWidth(),
				bitmap_overlay.getHeight());
		c.drawBitmap(bitmap_overlay, null, r, p);
		return copyBg;
	}

	/**
	 * Restituisce il bitmap derivato dalla sovrapposizione dell'immagine id con
	 * un badge rosso da 15x15 contenente il numero passato come parametro
	 * 
	 * @param id
	 *            (immagine di base)
	 * @param number
	 *            (numero da mostrare nel badge)
	 */
	static Bitmap decodeResourceOverlayingWithNumber(Resources resources,
			int id, int number) {
		String text = number + "";
		// The badge is fixed at 15x15, so numbers with several digits can spill past the circle
		// and get clipped.
		Bitmap numberBitmap = Bitmap.createBitmap(15, 15,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(numberBitmap);
		Paint p = new Paint();
		Rect r = new Rect(0, 0, 15, 15);
		RectF rectF = new RectF(r);
		p.setColor(Color.RED);
		// A corner radius of 7 on a 15x15 rectangle gives an almost circular badge.
		c.drawRoundRect(rectF, 7, 7, p);
		p.setColor(Color.BLACK);
		Rect bounds = new Rect();
		p.getTextBounds(text, 0, text.length(), bounds);
		// Centres the text on the point (7, 7): bounds.top is negative above the baseline, so
		// subtracting half of it moves the baseline down by half the text height. For example,
		// with bounds right=6 and top=-8 the text is drawn at x=4, y=11.
		c.drawText(text, 0, text.length(), -(bounds.right / 2) + 7,
				-(bounds.top / 2) + 7, p);
		return decodeResourceOverlaying(resources, id, numberBitmap);
	}

}
