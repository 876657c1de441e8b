package com.melvira.hdcardvr.domain.device.command;

import java.util.List;

/**
 * One setting of an LY camera's menu list (cmd 3031): its command, its name and its options.
 */
public class LYItem {
    private String cmd;
    private String name;
    private List<option> menuList;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<option> getMenuList() {
        return menuList;
    }

    public void setMenuList(List<option> menuList) {
        this.menuList = menuList;
    }

    /** One choice of a setting: the value to send ({@code index}) and its label id. */
    public static class option {
        private String index;
        private String id;

        public String getIndex() {
            return index;
        }

        public void setIndex(String index) {
            this.index = index;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
