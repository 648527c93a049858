package com.calrefen.android.sdk;

import java.io.File;
import java.security.MessageDigest;

/**
 * The asset cache on internal storage: partial downloads in tmpDir, complete files in assetDir.
 */
final class DownloadCache {

  final File tmpDir;
  final File assetDir;
  private final long maxBytes;

  DownloadCache(File root, float storageSizeMb) {
    tmpDir = new File(root, "tmp");
    assetDir = new File(root, "assets");
    tmpDir.mkdirs();
    assetDir.mkdirs();
    maxBytes = (long)(storageSizeMb * 1024 * 1024);
  }

  // A hex digest of the url, keeping its extension so the player sees the type.
  static String fileNameForUrl(String url) {
    String ext = "";
    String path = url.replaceFirst("[?#].*$", "");
    int dot = path.lastIndexOf('.');
    if (dot > path.lastIndexOf('/') && path.length() - dot <= 5)
      ext = path.substring(dot);
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))
        sb.append(String.format("%02x", b));
      return sb + ext;
    } catch (Exception e) {
      return Integer.toHexString(url.hashCode()) + ext;
    }
  }

  final boolean isCached(String url) {
    return fileFor(url).isFile();
  }

  final File fileFor(String url) {
    return new File(assetDir, fileNameForUrl(url));
  }

  // Whether an asset of this length fits beside the other cached files; the oldest make room.
  final boolean makeRoom(long length) {
    if (length > maxBytes)
      return false;
    File[] files = assetDir.listFiles();
    long used = 0;
    for (File f : files)
      used += f.length();
    java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
    for (int i = 0; used + length > maxBytes && i < files.length; i++) {
      used -= files[i].length();
      files[i].delete();
    }
    return true;
  }

}
