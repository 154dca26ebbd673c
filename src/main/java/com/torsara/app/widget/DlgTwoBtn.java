/*
 * Two-button dialog footer that forwards text, text color and click listeners to a cancel TextView
 * and a confirm TextView found among its inflated children.
 */
package com.torsara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.splits.installer.R;

public class DlgTwoBtn extends LinearLayout {
    private TextView cancelButton;
    private TextView sureButton;

    /**
     * Two-argument constructor, the form the layout inflater calls when this view is declared in
     * XML.
     */
    public DlgTwoBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only once inflation finishes, so every setter below must be called
        // after this point or it dereferences a null field.
        cancelButton = findViewById(R.id.dlg_two_btn_cancel);
        sureButton = findViewById(R.id.dlg_two_btn_sure);
    }

    public void setCancelText(CharSequence text){
        cancelButton.setText(text);
    }

    public void setSureText(CharSequence text){
        sureButton.setText(text);
    }

    public void setCancelColor(int color){
        cancelButton.setTextColor(color);
    }

    public void setSureColor(int color){
        sureButton.setTextColor(color);
    }

    public void setCancelClick(View.OnClickListener listener){
        cancelButton.setOnClickListener(listener);
    }

    public void setSureClick(View.OnClickListener listener){
        sureButton.setOnClickListener(listener);
    }
}
