/*
 * Four-line text entry dialog built in code, with an EditText above OK and Cancel buttons. OK
 * passes the text to App.OnInput and dismisses the dialog; Cancel only dismisses. The views are
 * built in onCreate, so editText stays null until that runs.
 */
package com.obrovel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TextDlg extends Dialog implements View.OnClickListener, View.OnFocusChangeListener {
    public Context context;
    public String title, content;
    public EditText editText;
    /**
     * Screen density, read once in the constructor and used by toPx.
     */
    public float density;

    public TextDlg(Context context, String title, String content, String icon, int style) {
        super(context, android.R.style.Theme_Dialog);
        this.context = context;
        this.title = title;
        this.content = content;
        density = context.getResources().getDisplayMetrics().density;
    }

    public int toPx(int dp) {
        // Rounds to the nearest pixel for non-negative input: at density 1.5, 10 dp gives 15 + 0.5
        // = 15.5, cast to 15.
        return (int)(dp * density + 0.5f);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // No break here: OK falls through so it also dismisses. Ids 1 and 2 match the buttons
            // created in onCreate.
            case 1:
                App.OnInput(editText.getText().toString());
            case 2:
                dismiss();
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        editText = new EditText(context);
        // Top gravity keeps the text at the top of the four-line box instead of centred
        // vertically.
        editText.setGravity(Gravity.TOP);
        editText.setLines(4);
        editText.setText(content);
        // Puts the cursor after the preset text; content must be non-null here.
        editText.setSelection(content.length());
        editText.setOnFocusChangeListener(this);
        layout.addView(editText);
        // The cast relies on addView having given the field LinearLayout params, so this must
        // follow addView.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editText.getLayoutParams();
        layoutParams.setMargins(toPx(10), 0, toPx(10), 0);
        layoutParams.width = toPx(260);

        // Default horizontal orientation puts the two buttons side by side.
        LinearLayout buttonRow = new LinearLayout(context);
        Button button = new Button(context);
        button.setText("确定");
        button.setId(1);
        button.setOnClickListener(this);
        buttonRow.addView(button);
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) button.getLayoutParams();
        layoutParams2.setMargins(toPx(16), toPx(10), 0, toPx(10));
        layoutParams2.width = toPx(116);

        button = new Button(context);
        button.setText("取消");
        button.setId(2);
        button.setOnClickListener(this);
        buttonRow.addView(button);
        layoutParams2 = (LinearLayout.LayoutParams) button.getLayoutParams();
        layoutParams2.setMargins(toPx(16), toPx(10), 0, toPx(10));
        layoutParams2.width = toPx(116);
        layout.addView(buttonRow);

        setContentView(layout);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Asks for the soft keyboard to stay visible once the text field gains focus.
        if (hasFocus)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
