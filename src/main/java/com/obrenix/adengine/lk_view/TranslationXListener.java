/*
 * Applies each pushed value as the view's horizontal translation and, for named views, records the
 * resulting translation under the name plus ".actual_x" using the command set's ratio.
 */
package com.obrenix.adengine.lk_view;

import app.text.TextHelper;
import com.obrenix.adengine.lk_sdk.interfaces.ValueCallback;

public class TranslationXListener implements ValueCallback {
    public final BaseView view;

    public TranslationXListener(BaseView view) { this.view = view; }

    @Override
    public Object apply(Object t) {
        // The value must be a Float; null or another type throws here.
        view.setTranslationX((float) t);
        if (view.name != null) {
            TextHelper.logRatio(view.getTranslationX(), view.commandSet.ratio, TextHelper.newBuilder( "" ), view.commandSet, TextHelper.appendTwoStrings( new StringBuilder(), view.name, ".actual_x" ));
        }
        return null;
    }
}
