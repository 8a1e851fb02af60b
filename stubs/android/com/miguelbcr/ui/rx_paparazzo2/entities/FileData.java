// Stand-in for the RxPaparazzo library (com.miguelbcr.ui.rx_paparazzo2), which no registry serves:
// the picked or taken image, already copied into a file of the app's cache directory.
package com.miguelbcr.ui.rx_paparazzo2.entities;

import java.io.File;

public class FileData {
  private final File file;
  private final String filename;
  private final String mimeType;
  private final String title;

  public FileData(File file, String filename, String mimeType, String title) {
    this.file = file;
    this.filename = filename;
    this.mimeType = mimeType;
    this.title = title;
  }

  /** The image file, in the app's cache directory (cacheDir/rx_paparazzo). */
  public File getFile() {
    return file;
  }

  /** The name of the file, as the source gave it when it did, else the cache file's name. */
  public String getFilename() {
    return filename;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public String toString() {
    return "FileData{file=" + file + ", filename=" + filename + ", mimeType=" + mimeType + ", title=" + title + "}";
  }
}
