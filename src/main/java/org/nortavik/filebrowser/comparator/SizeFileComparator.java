/*
 * Orders FileData entries by their size field, smallest first, through that field's own natural
 * compareTo ordering.
 */
package org.nortavik.filebrowser.comparator;

import java.util.Comparator;

import org.nortavik.filebrowser.FileData;

/**
 * Сравнивает fileData's по размеру файла
 */
public class SizeFileComparator implements Comparator<FileData> {

  @Override
  public int compare(FileData lhs, FileData rhs) {
    // A negative result puts lhs first; a null size on lhs throws NullPointerException.
    return lhs.size.compareTo(rhs.size);
  }
}
