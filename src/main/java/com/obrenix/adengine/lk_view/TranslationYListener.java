/*
 * Applies each pushed value as the view's vertical translation and, for named views, records it
 * under the name plus ".actual_y" using the command set's ratio.
 */
package com.obrenix.adengine.lk_view;

import app.text.TextHelper;
import com.obrenix.adengine.lk_sdk.interfaces.ValueCallback;

public class TranslationYListener implements ValueCallback {
    public final BaseView view;

    public TranslationYListener(BaseView view) { this.view = view; }

    @Override
    public Object apply(Object t) {
        view.setTranslationY((float) t);
        // The logged value is read back from the view, not taken from t.
        if (view.name != null) {
            TextHelper.logRatio(view.getTranslationY(), view.commandSet.ratio, TextHelper.newBuilder( "" ), view.commandSet, TextHelper.appendTwoStrings( new StringBuilder(), view.name, ".actual_y"));
        }
        return null;
    }
}
