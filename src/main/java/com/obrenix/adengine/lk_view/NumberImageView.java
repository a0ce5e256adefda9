/*
 * Shows an integer expression as a row of digit images. inflate splits the src path, loads one
 * image per digit from base_i plus the extension, and builds the number expression. setProperty
 * for "number" sizes the content from the digit frames, and draw paints the bitmaps left to right.
 * The paint stays null until onSetAlpha creates it.
 */
package com.obrenix.adengine.lk_view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obrenix.adengine.lk_expression.Expression;
import com.obrenix.adengine.lk_interfaces.FrameSource;
import com.obrenix.adengine.lk_sdk.CommandSet;

import org.xmlpull.v1.XmlPullParser;

public class NumberImageView extends BaseView {
	public Paint	paint = null;
	public String	srcBase;
	public String	srcExt;
	/**
	 * Indexed by digit value 0..9.
	 */
	public FrameSource[]	pairs;
	public Expression number;
	public NumberImageView(CommandSet ev) {
		super(ev);
		pairs = new FrameSource[10];
	}

	@Override
	public void setProperty(String name, float value) {
		if (name.equals("number")) {
			try {
				String digits = (int) number.value+"";
				int w = 0;
				int h = 0;
				for (int index = 0; index < digits.length(); index++) {
					// The character minus '0' gives the digit index, e.g. '7' selects pairs[7].
					FrameSource frame = pairs[digits.charAt(index) - '0'];
					if (h < frame.getHeight()) h = frame.getHeight();
					w += frame.getWidth();
				}
				// The digits stand in one row, as draw renders them: widths are summed and the
				// tallest digit gives the height.
				setContentSize(w,h);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			super.setProperty(name, value);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			String digits = (int) number.value+"";
			int offsetX = 0;
			for (int index = 0; index < digits.length(); index++) {
				Bitmap bitmap = pairs[digits.charAt(index) - '0'].getBitmap();
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, offsetX, 0, paint);
					// The offset advances only for bitmaps that exist, so a digit with no bitmap
					// takes no space.
					offsetX += bitmap.getWidth();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean inflate(XmlPullParser parser, String tag) {
		parseBaseAttributes(parser);
		String src = null;
		// src的定义
		try {
			src = parser.getAttributeValue(null, "src");
			// Splits at the last '.', e.g. "num.png" gives "num" and ".png", so digit 3 loads
			// "num_3.png".
			int last = src.lastIndexOf('.');
			srcBase = src.substring(0, last);
			srcExt = src.substring(last);
			number = new Expression(commandSet, "number", parser.getAttributeValue(null, "number"), 0, null,false);
			// 先建立图片容器
			for (int i = 0; i < 10; i++) {
				try {
					pairs[i] = commandSet.loadImage(srcBase + "_" + i + srcExt, this,3);
				} catch (Exception e) {
					// Loading stops at the first digit that fails, and later slots stay null.
					break;
				}
			}
			number.owner = this;
			setProperty(number.name, number.value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parseRemaining(parser,tag);
	}

	@Override
	public boolean onSetAlpha(int alpha) {
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
		}
		// Clamped to the 0..255 range Paint accepts.
		if (alpha < 0) alpha = 0;
		if (alpha > 0xFF) alpha = 0xFF;
		paint.setAlpha(alpha);
		return true;
	}
}
