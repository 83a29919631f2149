/*
 * Holds one popup menu entry with a normal and a selected text and icon, a selection flag and a
 * type, all read and written through plain getters and setters.
 */
package com.pelnemex.toprightmenu;

/**
 * 功能：弹窗 菜单项
 * 描述：自定义数据模型
 */
public class MenuItem {
    private String text;//名字
    private String textselected;
    /**
     * Icon values are ints and stay zero until a constructor or setter sets them.
     */
    private int icon;//图片
    private int iconselected;
    /**
     * The first two constructors leave this false.
     */
    private boolean isselected;//是否选中
    private int type;

    public MenuItem() {
    }

    public MenuItem(String text) {
        this.text = text;
    }

    /**
     * Arguments come in the order icon, text, selected text, type, selected icon, flag, which
     * differs from the field order, so the two icon ints are easy to swap.
     */
    public MenuItem(int icon, String text, String textselected, int type, int iconselected, boolean isselected) {
        this.icon = icon;
        this.iconselected = iconselected;
        this.type = type;
        this.text = text;
        this.textselected = textselected;
        this.isselected = isselected;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getSelectedIcon() {
        return iconselected;
    }

    public void setSelectedIcon(int iconselected) {
        this.iconselected = iconselected;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSelectedText() {
        return textselected;
    }

    public void setSelectedText(String textselected) {
        this.textselected= textselected;
    }

    public boolean isSelected() {
        return isselected;
    }

    public void setIsSelected(boolean isselected) {
        this.isselected = isselected;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


}
