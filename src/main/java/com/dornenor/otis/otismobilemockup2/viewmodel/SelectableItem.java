/*
 * Plain holder for a list item's integer id, title text and selected flag, each read and written
 * through its own getter and setter, with no checks on the values.
 */
package com.dornenor.otis.otismobilemockup2.viewmodel;

public class SelectableItem {
    private int id;
    private boolean selected;
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
