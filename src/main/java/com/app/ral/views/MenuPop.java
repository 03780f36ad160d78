/*
 * A focusable pop-up menu built in code: a white vertical list with one padded TextView for each
 * entry of the menu_items string array. Clicking entry i reports i to the registered listener and
 * then closes the pop-up.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.ral.R;

public class MenuPop extends PopupWindow {

    public interface MenuSelectListener {
        void onMenuSelect(int index);
    }

    private MenuSelectListener menuSelectListener;

    public MenuPop(Context context) {
        // The last argument makes the window focusable, so it takes key input such as back.
        super(new LinearLayout(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout menu = (LinearLayout) getContentView();
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundColor(Color.WHITE);
        String[] items = context.getResources().getStringArray(R.array.menu_items);
        for (int i = 0; i < items.length; i++) {
            TextView item = new TextView(context);
            item.setText(items[i]);
            item.setPadding(48, 24, 48, 24);
            // Copied because the click lambda needs an effectively final index.
            int index = i;
            item.setOnClickListener(v -> {
                // setMenuSelectListener must be called before any item is clicked. The listener
                // runs first and the menu closes after it.
                menuSelectListener.onMenuSelect(index);
                dismiss();
            });
            menu.addView(item);
        }
    }

    public void setMenuSelectListener(MenuSelectListener menuSelectListener) {
        this.menuSelectListener = menuSelectListener;
    }
}
