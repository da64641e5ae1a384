/*
 * Orders FileData entries by their changeDate values, in the natural ascending order of that
 * field's own compareTo.
 */
package org.nortavik.filebrowser.comparator;

import java.util.Comparator;

import org.nortavik.filebrowser.FileData;

/**
 * Сравнивает fileData's по дате изменения
 */
public class ModifDataComparator implements Comparator<FileData>  {
  @Override
  public int compare(FileData lhs, FileData rhs) {
    // Ascending order: a negative result puts lhs first. A null changeDate on lhs throws
    // NullPointerException.
    return lhs.changeDate.compareTo(rhs.changeDate);
  }
}
