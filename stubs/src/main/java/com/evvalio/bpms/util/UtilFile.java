// Stand-in for the platform: a file with read/write helpers, and the file, folder and zip utilities.
package com.evvalio.bpms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class UtilFile extends File {

    public UtilFile(String pathname) {
        super(pathname);
    }

    public byte[] readBytes() {
        try {
            return Files.readAllBytes(toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public String readStrUTF8() {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    /** writes the bytes as the whole content, making the folder when missing */
    public boolean write(byte[] data) {
        try {
            if (getParentFile() != null) {
                getParentFile().mkdirs();
            }
            Files.write(toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void copyFile(File source, File target) {
        try {
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void copyDir(File source, File target) {
        target.mkdirs();
        File[] children = source.listFiles();
        if (children != null) {
            for (File c : children) {
                File t = new File(target, c.getName());
                if (c.isDirectory()) {
                    copyDir(c, t);
                } else {
                    copyFile(c, t);
                }
            }
        }
    }

    public static void moveFile(File source, File target) {
        try {
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** removes a file or a whole folder */
    public static boolean removeFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                removeFile(c);
            }
        }
        return file.delete() || !file.exists();
    }

    /** zips the folder's content into target */
    public static void zipCompress(String sourceDir, File target) {
        zip(new File(sourceDir), target, null, new ArrayList<>());
    }

    /** zips only the entry named only (a file or a folder) of the folder into target */
    public static void zipCompress(String sourceDir, File target, String only) {
        zip(new File(sourceDir), target, only, new ArrayList<>());
    }

    /** zips the folder's content into target, leaving out the comma separated names (a folder or file name, or "**" + "/name") */
    public static void zipCompressExcludeName(String sourceDir, File target, String excludes) {
        List<String> names = new ArrayList<>();
        for (String n : excludes.split(",")) {
            names.add(n.trim().replace("**/", ""));
        }
        zip(new File(sourceDir), target, null, names);
    }

    private static void zip(File dir, File target, String only, List<String> excludes) {
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target), StandardCharsets.UTF_8)) {
            File[] children = dir.isDirectory() ? dir.listFiles() : new File[] { dir };
            if (children != null) {
                for (File c : children) {
                    if (only == null || only.equals(c.getName())) {
                        addEntry(zos, c, c.getName(), excludes);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void addEntry(ZipOutputStream zos, File f, String name, List<String> excludes) throws IOException {
        if (excludes.contains(f.getName())) {
            return;
        }
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    addEntry(zos, c, name + "/" + c.getName(), excludes);
                }
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            in.transferTo(zos);
        }
        zos.closeEntry();
    }

    /** unzips the file into the folder */
    public static void zipExpand(File zipFile, String targetDir) {
        File root = new File(targetDir);
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile), StandardCharsets.UTF_8)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File out = new File(root, e.getName());
                if (!out.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    continue;
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    zis.transferTo(os);
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean writeUTF8(String text) {
        return write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String readStr(String charsetName) {
        return new String(readBytes(), java.nio.charset.Charset.forName(charsetName));
    }

    /** writes the bytes, appended or as the whole content */
    public boolean write(byte[] data, boolean append) {
        if (!append) {
            return write(data);
        }
        try {
            Files.write(toPath(), data, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
