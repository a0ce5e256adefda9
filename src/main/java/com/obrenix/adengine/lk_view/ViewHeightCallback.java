/*
 * Applies a new height to a view. It sets the vertical alignment offset, publishes the height into
 * the command set's variables under the view's name, and, when both size expressions exist, resets
 * bounds and redraws.
 */
package com.obrenix.adengine.lk_view;

import app.text.TextHelper;
import com.obrenix.adengine.lk_sdk.interfaces.ValueCallback;

public class ViewHeightCallback implements ValueCallback {
	public final BaseView	target;

	@Override
	public Object apply(Object value) {
		float v = (Float) value;
		if (target.verticalAlign != null) {
			// "center" gives half the height, "top" gives zero, and any other value gives the full
			// height, e.g. 80 gives 40 when centered.
			if (target.verticalAlign.equals("center"))
				target.alignOffsetY = v / (float) 2.0;
			else if (target.verticalAlign.equals("top"))
				target.alignOffsetY = 0f;
			else
				target.alignOffsetY = v;
			target.setTranslationY(target.yExpression.value);
			if (target.offsetYExpression != null) {
				// The offset expression takes the alignment offset only when it has no reference.
				if (target.offsetYExpression.reference == null)
					target.offsetYExpression.setValue(target.alignOffsetY);
			}
		}

		if (target.name!=null) {
			// Image views also publish name.bmp_height; every named view publishes name.actual_h.
			if(target instanceof ImageElement||target instanceof  NumberImageView){
				String key = TextHelper.appendTwoStrings(new StringBuilder(), target.name, ".bmp_height");
				TextHelper.appendFloatAndSet(v, target.commandSet.variables, TextHelper.newBuilder(""), target.commandSet, key);
			}
			String key = TextHelper.appendTwoStrings(new StringBuilder(), target.name, ".actual_h");
			TextHelper.appendFloatAndSet(v, target.commandSet.variables, TextHelper.newBuilder(""), target.commandSet, key);
		}

		if (target.widthExpression != null && target.heightExpression != null) {
			target.bounds.set(0, 0, (int) target.widthExpression.value, (int) target.heightExpression.value);
			target.onBoundsChanged();
			target.invalidate();
		}
		return null;
	}

	public ViewHeightCallback( BaseView target ) {
		this.target = target;
	}
}
