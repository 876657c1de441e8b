/*
 * Holds one parsed camera menu. The title and id are fixed at construction, and items are appended
 * one at a time through add, keeping the order they arrive in.
 */
package com.melvira.hdcardvr.domain.device.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * One menu of an MStar camera's {@code /cammenu.xml}: its title, its id and its items in order.
 */
public class DeviceMenu {
    private final String title;
    private final String id;
    /**
     * getItem returns this list itself, not a copy, so a caller that adds to it changes the menu.
     */
    private final List<MenuItem> item = new ArrayList<>();

    public DeviceMenu(String title, String id) {
        this.title = title;
        this.id = id;
    }

    public void add(MenuItem menuItem) {
        item.add(menuItem);
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public List<MenuItem> getItem() {
        return item;
    }

    /**
     * One id and value pair; neither can change once built.
     */
    public static class MenuItem {
        private final String id;
        private final String value;

        public MenuItem(String id, String value) {
            this.id = id;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        public String getValue() {
            return value;
        }
    }
}
