/*
 * Orders FileData entries by name, alphabetically and ignoring letter case.
 */
package org.nortavik.filebrowser.comparator;

import java.util.Comparator;

import org.nortavik.filebrowser.FileData;

public class NameComparator implements Comparator<FileData> {

  @Override
  public int compare(FileData lhs, FileData rhs) {
    return lhs.name.compareToIgnoreCase(rhs.name);
  }
}
