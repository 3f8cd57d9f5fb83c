/*
 * Shows a note that can't be cancelled, with a title, body text and up to two buttons. The
 * chainable setters only store values. onCreate reads them once, when the dialog is first created,
 * so they must be called before the first show. Button clicks go through onClick to the listener
 * paired with each label, and nothing here dismisses the dialog.
 */
package com.quarevan.snowexpo.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarevan.snowexpo.R;

//自定义说明dialog
public class NoteDialog extends Dialog implements View.OnClickListener {
    private TextView txt_title, txt_note;
    private Button btn_cancel, btn_confirm;
    private String title;
    private String note;
    private String confirm;
    private String cancel;
    private View.OnClickListener confirmListener;

    public NoteDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public NoteDialog setNote(String note) {
        this.note = note;
        return this;
    }

    /**
     * The label and listener are stored together. A null or empty label leaves the confirm button
     * hidden, so its listener can never fire; setCancel works the same way for the other button.
     */
    public NoteDialog setConfirm(String confirm, View.OnClickListener confirmListener) {
        this.confirm = confirm;
        this.confirmListener = confirmListener;
        return this;
    }

    public NoteDialog setCancel(String cancel, View.OnClickListener cancelListener) {
        this.cancel = cancel;
        this.cancelListener = cancelListener;
        return this;
    }

    private View.OnClickListener cancelListener;

    public NoteDialog(@NonNull Context context) {
        super(context);
    }

    public NoteDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.isnote);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//去掉dialog默认的padding
        // Neither the back key nor a touch outside will close the dialog, so a button listener or
        // the caller has to dismiss it.
        setCancelable(false);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
        //获取全屏尺寸
        Point outSize = new Point();
        display.getSize(outSize);
        // The width is 85% of the display width, truncated: a display 1080 pixels wide gives 918.
        p.width = (int) (outSize.x * 0.85);
        getWindow().setAttributes(p);
        txt_title = (TextView) findViewById(R.id.txt_title);
        txt_note = (TextView) findViewById(R.id.txt_note);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        // Both buttons start hidden and are made visible below only when their label is non-empty.
        btn_cancel.setVisibility(View.GONE);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setVisibility(View.GONE);
        // When the title or note is null or empty, the text from the layout is kept.
        if (!TextUtils.isEmpty(title)) {
            txt_title.setText(title);
        }
        if (!TextUtils.isEmpty(note)) {
            txt_note.setText(note);
        }
        if (!TextUtils.isEmpty(cancel)) {
            btn_cancel.setText(cancel);
            btn_cancel.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(confirm)) {
            btn_confirm.setText(confirm);
            btn_confirm.setVisibility(View.VISIBLE);
        }
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }

    /**
     * Clicks are dispatched by view id; a button with no listener set does nothing when tapped.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                if (cancelListener != null) {
                    cancelListener.onClick(view);
                }
                break;
            case R.id.btn_confirm:
                if (confirmListener != null) {
                    confirmListener.onClick(view);
                }
                break;
        }
    }
}
