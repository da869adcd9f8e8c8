/*
 * Bottom sheet dialog offering share targets, a copy action and a refresh action, each reported
 * through one listener and each dismissing the dialog when clicked. The share row is built from
 * ShareItem's map in its iteration order, and the menu row holds the fixed copy and refresh
 * entries.
 */
package com.zalrevio.libwebview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

class MenuDialog extends Dialog {

    private LinearLayout shareContainer;
    private LinearLayout menuContainer;
    private TextView btnClose;

    private OnItemClickListener onItemClickListener;

    public MenuDialog(Context context) {
        // The content view is set first because initView looks up views in it, and the listener
        // and data steps need those views; the window is anchored to the bottom at full width.
        super(context, R.style.web_menu_dialog_style);
        setContentView(R.layout.layout_web_menu_dialog);
        if (getWindow() != null) {
            final Window window = getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.web_menu_dialog_style_anim);
        }

        initView();
        initListener();
        setData();
    }

    private void initView() {
        shareContainer = findViewById(R.id.share_container);
        menuContainer = findViewById(R.id.menu_container);
        btnClose = findViewById(R.id.btn_close);
    }

    private void initListener() {
        btnClose.setOnClickListener(v -> dismiss());
    }

    private void setData() {
        for (Map.Entry<Integer, ShareItem> entry : ShareItem.getItems().entrySet()) {
            // The map key is the share type passed back on click, so callers compare it with
            // ShareItem's type constants.
            final int shareType = entry.getKey();
            ShareItem item = entry.getValue();
            View view = generateItem(getContext(), item.getResId(), getContext().getString(item.getTextStringId()));
            shareContainer.addView(view);
            view.setOnClickListener(v -> {
                // The listener is read at click time, so one set after construction still receives
                // clicks; with none set the dialog just closes.
                if (onItemClickListener != null) {
                    onItemClickListener.onShareItemClick(shareType);
                }
                dismiss();
            });
        }

        View copyView = generateItem(getContext(), R.drawable.icon_web_menu_copylink, getContext().getString(R.string.webviewplus_copy));
        menuContainer.addView(copyView);
        copyView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onCopyItemClick();
            }
            dismiss();
        });

        View refreshView = generateItem(getContext(), R.drawable.icon_web_menu_refresh, getContext().getString(R.string.webviewplus_refresh));
        menuContainer.addView(refreshView);
        refreshView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onRefreshItemClick();
            }
            dismiss();
        });
    }


    private View generateItem(Context context, int iconRes, CharSequence text) {
        // Inflated without a parent, so layout attributes on the item's root are dropped and the
        // container's defaults apply.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_web_menu_dialog_item, null);
        ImageView ivImage = view.findViewById(R.id.iv);
        TextView tvText = view.findViewById(R.id.tv);
        ivImage.setImageResource(iconRes);
        tvText.setText(text);
        return view;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        // Can be set any time before a click; null stops callbacks.
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Each callback runs before the dialog dismisses itself.
     */
    public interface OnItemClickListener {
        void onShareItemClick(int shareType);

        void onRefreshItemClick();

        void onCopyItemClick();
    }
}
