/*
 * Orders FileData entries by the extension that FileSystemAdapter.getFileExtension returns for
 * each name, compared alphabetically and ignoring letter case.
 */
package org.nortavik.filebrowser.comparator;

import java.util.Comparator;

import org.nortavik.filebrowser.FileData;
import org.nortavik.filebrowser.FileSystemAdapter;

/**
 * Сравнивает fileData's по расширению файла
 */
public class TypeFileComparator implements Comparator<FileData> {

  @Override
  public int compare(FileData lhs, FileData rhs) {
    // Because case is ignored, two names whose extensions differ only in case, such as "TXT" and
    // "txt", compare as 0.
    return FileSystemAdapter.getFileExtension(lhs.name)
        .compareToIgnoreCase(FileSystemAdapter.getFileExtension(rhs.name));
  }
}
