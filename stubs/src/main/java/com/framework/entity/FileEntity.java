/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.entity;

/** A file uploaded with a multipart request. */
public class FileEntity {
  private final String fileName;
  private final byte[] contents;

  public FileEntity(String fileName, byte[] contents) {
    this.fileName = fileName;
    this.contents = contents;
  }

  public String getFileName() {
    return fileName;
  }

  public byte[] getContents() {
    return contents;
  }
}
