/*
 * Holds one directory entry for a list row: its name, whether it is a directory, its change time
 * in epoch milliseconds, its permission text and its size.
 */
package org.nortavik.filebrowser;

import java.text.DateFormat;
import java.util.Date;

public class FileData {

    public String name;

    public boolean directory = false;
    public Long changeDate;
    public String permissions;
    public Long size;

    public FileData(String name, boolean directory, long changeDate, String permissions, Long size) {
        this.name = name;
        this.directory = directory;
        this.changeDate = changeDate;
        this.permissions = permissions;
        this.size = size;
    }

    @Override
    public String toString() {
        return "FileData [name=" + name + ", directory=" + directory + "]";
    }

    /**
     * Formats changeDate using the default locale's short date and short time style.
     */
    public String getLastModDate() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(changeDate));
    }

}
