/*
 * Drop-down menu anchored to a view: a list inflated once in the constructor shows menuItemList
 * through an inner adapter, and a PopupWindow wrapping it is built on the first showAsDropDown.
 * Chained setters record width, height, icon visibility, dimming and animation; a tap reports the
 * row position to the listener and dismisses the popup. The activity window is dimmed while the
 * menu shows and restored on dismiss, and MenuBtnClickSuccess flips an item's selected flag so
 * type-1 rows switch to their selected text and icon.
 */
package com.pelnemex.toprightmenu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnemex.guoqi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：右上角弹出菜单
 * 描述：PopupWindow + ListView，开关类菜单项(type 1)选中时显示选中文字和图标
 */
public class TopRightMenu {
    private Activity mContext;
    private PopupWindow mPopupWindow;
    private ListView mListView;
    private MenuAdapter mAdapter;
    private List<MenuItem> menuItemList = new ArrayList<MenuItem>();
    private OnMenuItemClickListener onMenuItemClickListener;
    private int popHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int popWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean showIcon = true;
    private boolean dimBackground = true;
    private boolean needAnimationStyle = true;
    private int animationStyle;

    public TopRightMenu(Activity context) {
        mContext = context;
        mAdapter = new MenuAdapter();
        mListView = (ListView) context.getLayoutInflater().inflate(R.layout.trm_popup_menu, null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs before dismiss; rows can only be tapped after a show, which
                // has already built mPopupWindow.
                if (onMenuItemClickListener != null) {
                    onMenuItemClickListener.onMenuItemClick(position);
                }
                mPopupWindow.dismiss();
            }
        });
    }

    public TopRightMenu setHeight(int height) {
        popHeight = height;
        return this;
    }

    public TopRightMenu setWidth(int width) {
        popWidth = width;
        return this;
    }

    public TopRightMenu showIcon(boolean show) {
        showIcon = show;
        return this;
    }

    public TopRightMenu dimBackground(boolean dim) {
        dimBackground = dim;
        return this;
    }

    public TopRightMenu needAnimationStyle(boolean need) {
        needAnimationStyle = need;
        return this;
    }

    public TopRightMenu setAnimationStyle(int style) {
        animationStyle = style;
        return this;
    }

    public TopRightMenu addMenuList(List<MenuItem> list) {
        // Items are appended, duplicates included, and the list is refreshed.
        menuItemList.addAll(list);
        mAdapter.notifyDataSetChanged();
        return this;
    }

    public TopRightMenu setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        onMenuItemClickListener = listener;
        return this;
    }

    public TopRightMenu showAsDropDown(View anchor, int xoff, int yoff) {
        if (mPopupWindow == null) {
            // Size is fixed here from popWidth and popHeight, so setWidth or setHeight after the
            // first show change nothing; focusable true lets it take key events and, with outside
            // touch, close when tapped outside.
            mPopupWindow = new PopupWindow(mListView, popWidth, popHeight, true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Restores full opacity on every dismiss, whether or not dimming was applied.
                    setBackgroundAlpha(1f);
                }
            });
        }
        if (needAnimationStyle) {
            // With the default style 0 the popup shows without animation; the style is applied
            // again on each show.
            mPopupWindow.setAnimationStyle(animationStyle);
        }
        // Skipping when already showing avoids a second show and a second dimming.
        if (!mPopupWindow.isShowing()) {
            mPopupWindow.showAsDropDown(anchor, xoff, yoff);
            if (dimBackground) {
                setBackgroundAlpha(0.75f);
            }
        }
        return this;
    }

    /**
     * 菜单操作成功后切换该项的选中状态
     */
    public void MenuBtnClickSuccess(int position) {
        MenuItem item = menuItemList.get(position);
        // Position must be a valid index. Flipping false to true changes the row only for type 1
        // items; other types keep their normal text and icon.
        item.setIsSelected(!item.isSelected());
        mAdapter.notifyDataSetChanged();
    }

    private void setBackgroundAlpha(float alpha) {
        // Changes the alpha of the whole activity window, not only the area behind the popup.
        WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
        lp.alpha = alpha;
        mContext.getWindow().setAttributes(lp);
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }

    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItemList.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return menuItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mContext.getLayoutInflater().inflate(R.layout.trm_item_popup_menu_list, parent, false);
            }
            MenuItem item = getItem(position);
            // Both icon and text are reset on every call, so a recycled row keeps no state from
            // its previous position.
            boolean selected = item.getType() == 1 && item.isSelected();
            ImageView icon = convertView.findViewById(R.id.trm_menu_item_icon);
            icon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
            icon.setImageResource(selected ? item.getSelectedIcon() : item.getIcon());
            ((TextView) convertView.findViewById(R.id.trm_menu_item_text))
                    .setText(selected ? item.getSelectedText() : item.getText());
            return convertView;
        }
    }
}
