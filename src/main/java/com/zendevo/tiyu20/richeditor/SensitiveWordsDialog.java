/*
 * Shows a modal dialog that lists flagged words and their suggested replacements as a two-column
 * table built in code. The constructor inflates the layout and fills it from a JSONArray of
 * objects with "word" and "reWord" string keys. A header row comes first, then one row per element
 * in array order. Touching outside doesn't cancel the dialog, so the close icon calls close, which
 * dismisses it on the UI thread. The context must be an Activity, because close casts it to one.
 */
package com.zendevo.tiyu20.richeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zendevo.tiyu20.R;

import org.json.JSONArray;
import org.json.JSONException;

public class SensitiveWordsDialog extends Dialog {

    private Context mContext;

    private ImageView dialogCloseView;

    private TextView titleView;

    private LinearLayout table;

    public SensitiveWordsDialog(Context context, JSONArray recommends) {
        super(context, R.style.CustomDialog);
        mContext = context;

        this.mContext = context;
        initLayout(recommends);
    }

    private void initLayout(JSONArray recommends) {
        try {
            setContentView(R.layout.sensitive_word_table_layout);
            // Clears the default window background so that only the inflated layout's own
            // backgrounds show.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            dialogCloseView = (ImageView) findViewById(R.id.dialog_close);
            dialogCloseView.setOnClickListener(dialogCloseViewClickListener);

            setCanceledOnTouchOutside(false);

            titleView = (TextView) findViewById(R.id.title);
            // Title text means "sensitive word revision suggestions".
            titleView.setText("敏感词修改建议");
            titleView.setTextColor(Color.DKGRAY);

            table = (LinearLayout) findViewById(R.id.table);

            int count = recommends.length();

            // Index -1 makes initTable write the header labels ("sensitive word", "suggestion")
            // instead of reading the array. An empty array therefore yields a table with only the
            // header row.
            initTable(recommends, -1);

            for (int i = 0; i < count; i++) {
                initTable(recommends, i);
            }

        } catch (JSONException e) {
            // A missing key or a non-object element stops the loop at that index. The header and
            // any earlier rows stay, and the dialog is still constructed.
            e.printStackTrace();
        }
    }

    /**
     * Builds one row: a text cell, a 2px vertical divider, a second text cell and another divider.
     * It then appends the row to the table, followed by a 2px horizontal divider. When i is -1,
     * both cells hold bold header text.
     */
    private void initTable(JSONArray recommends, int i) throws JSONException {
        // *******最外部的线性布局，用于横排显示************
        LinearLayout ll_h = new LinearLayout(mContext);
        ll_h.setOrientation(LinearLayout.HORIZONTAL);


        // ******第一列********
        TextView textView_col1 = new TextView(mContext);

        // Width 0 with weight 1 on both text columns splits the width left after the dividers
        // equally between them.
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textView_col1.setLayoutParams(layoutParams);
        textView_col1.setTextColor(Color.DKGRAY);
        textView_col1.setTextSize(12f);
        textView_col1.setHeight(80);
        String s = i == -1?"敏感词":recommends.getJSONObject(i).getString("word");
        textView_col1.setText(s);
        textView_col1.setGravity(Gravity.CENTER);// 设置文字对齐方式居中
        if(i == -1) textView_col1.getPaint().setFakeBoldText(true);
        ll_h.addView(textView_col1);

        // *********竖向分割线********
        TextView tv_1 = new TextView(mContext);
        tv_1.setLayoutParams(new LayoutParams(2, LayoutParams.MATCH_PARENT));
        tv_1.setBackgroundColor(0xffe8e8e8);
        ll_h.addView(tv_1);

        // ******第2列********
        TextView textView_col2 = new TextView(mContext);
        LayoutParams layoutParams2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textView_col2.setLayoutParams(layoutParams2);
        textView_col2.setTextSize(12f);
        textView_col2.setHeight(80);
        s = i == -1?"修改建议":recommends.getJSONObject(i).getString("reWord");
        // An empty reWord means there is no replacement, so the cell shows "建议删除" (suggest
        // deleting) in light grey instead of staying blank. The header label is never empty, so it
        // always takes the dark branch.
        if("".equals(s)) {
            textView_col2.setTextColor(0xffc1c1c1);
            s = "建议删除";
        }else {
            textView_col2.setTextColor(Color.DKGRAY);
        }
        textView_col2.setText(s);
        textView_col2.setGravity(Gravity.CENTER);// 设置文字对齐方式居中
        if(i == -1) textView_col2.getPaint().setFakeBoldText(true);
        ll_h.addView(textView_col2);

        // 竖向分割线
        TextView tv_2 = new TextView(mContext);
        tv_2.setLayoutParams(new LayoutParams(2, LayoutParams.MATCH_PARENT));
        tv_2.setBackgroundColor(0xffe8e8e8);
        ll_h.addView(tv_2);

        // 横向分割线
        TextView tv_h1 = new TextView(mContext);
        tv_h1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
        tv_h1.setBackgroundColor(0xffe8e8e8);

        // The row is added at match-parent width so the weighted columns span the table. The
        // divider is added right after it, which underlines every row, including the header.
        table.addView(ll_h, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);// 将整行内容作为一条横向记录添加进表格中
        table.addView(tv_h1);

    }

    private final View.OnClickListener dialogCloseViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            close();
        }
    };

    public void close() {
        // Nothing happens once the activity is finishing. Posting to the UI thread lets close be
        // called from any thread, and the isShowing check inside the runnable skips dismissing a
        // dialog that is already gone by the time the runnable runs.
        if (!((Activity) mContext).isFinishing()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            });
        }
    }
}
