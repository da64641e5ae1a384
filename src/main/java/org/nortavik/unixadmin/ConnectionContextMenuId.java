/*
 * Integer ids for the connection context menu's edit, delete, rename, copy and disconnect items.
 */
package org.nortavik.unixadmin;

public class ConnectionContextMenuId {
    public static final int EDIT = 1;
    public static final int DELETE = 2;
    public static final int RENAME = 3;
    public static final int COPY = 4;
    public static final int DISCONNECT = 5;
}
