/*
 * Reacts to a new width: a view with a gravity gets a new horizontal offset and its position
 * translation reapplied, named views record the width, and when both size expressions exist the
 * bounds are rebuilt from them and redrawn.
 */
package com.obrenix.adengine.lk_view;

import app.text.TextHelper;
import com.obrenix.adengine.lk_sdk.interfaces.ValueCallback;

public class WidthListener implements ValueCallback {
    public final BaseView view;

    public WidthListener(BaseView view) { this.view = view; }

    @Override
    public Object apply(Object t) {
        float parm = (float) t;
        if (view.gravity != null) {
            // "center" gives half the width, "left" gives 0, any other gravity the full width;
            // width 200 with "center" makes offsetX 100.
            view.offsetX = view.gravity.equals("center")
                    ? parm / 2.0f
                    : view.gravity.equals("left") ? 0f : parm;
            view.setTranslationX(view.position.value);
            // Only an offset expression with no dependency is overwritten with the new offset.
            if (view.offsetExpression != null && view.offsetExpression.dependency == null) {
                view.offsetExpression.setValue(view.offsetX);
            }
        }
        if (view.name != null) {
            // Image-based views also record the width as ".bmp_width", besides ".actual_w" below.
            if( view instanceof ImageElement || view instanceof NumberImageView )
            {
                TextHelper.logRatio(parm, view.commandSet.ratio, TextHelper.newBuilder( "" ), view.commandSet, TextHelper.appendTwoStrings( new StringBuilder(), view.name, ".bmp_width" ));
            }
            TextHelper.logRatio(parm, view.commandSet.ratio, TextHelper.newBuilder( "" ), view.commandSet, TextHelper.appendTwoStrings( new StringBuilder(), view.name, ".actual_w"));
        }
        if (view.widthExpression != null && view.heightExpression != null) {
            // Bounds use both expressions' current values truncated to int, not parm, so 120.7
            // becomes 120.
            view.bounds.set(0, 0, (int) view.widthExpression.value, (int) view.heightExpression.value);
            view.updateBounds();
            view.invalidate();
        }
        return null;
    }
}
