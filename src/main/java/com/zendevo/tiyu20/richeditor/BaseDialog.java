/*
 * Builder collects a layout id, gravity, width in dp and whether an outside touch cancels, and
 * builder() applies them to a new dialog with the CustomDialog style. getView then looks up
 * children of that layout so callers can bind them.
 */
package com.zendevo.tiyu20.richeditor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.zendevo.tiyu20.R;

/**
 * A dialog showing one layout, placed and sized by its Builder.
 */
public class BaseDialog extends Dialog {

    private BaseDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public View getView(int id) {
        return findViewById(id);
    }

    public static class Builder {
        private final Context context;
        /**
         * Unset fields keep Java's defaults, so gravity is 0 and width 0 dp unless the setters are
         * called.
         */
        private int viewId;
        private int gravity;
        private int widthdp;
        private boolean touchCanceled;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setViewId(int viewId) {
            this.viewId = viewId;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setWidthdp(int widthdp) {
            this.widthdp = widthdp;
            return this;
        }

        public Builder isOnTouchCanceled(boolean touchCanceled) {
            this.touchCanceled = touchCanceled;
            return this;
        }

        public BaseDialog builder() {
            BaseDialog dialog = new BaseDialog(context);
            dialog.setContentView(viewId);
            dialog.setCanceledOnTouchOutside(touchCanceled);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = gravity;
            // Converts dp to pixels with rounding: 300 dp at density 1.5 is 450 plus 0.5,
            // truncated to 450, and 281 dp gives 422.
            lp.width = (int) (widthdp * context.getResources().getDisplayMetrics().density + 0.5f);
            // Height follows the content; only the width comes from the builder.
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Written back so the window applies the new gravity and size.
            dialog.getWindow().setAttributes(lp);
            return dialog;
        }
    }
}
