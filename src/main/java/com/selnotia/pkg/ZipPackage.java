package com.selnotia.pkg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * An OPC package in a zip archive. Opened on a file or a stream, its parts are read into memory
 * and handed out by path; opened on an output stream, the parts created are kept in memory and
 * written, with [Content_Types].xml first, by finish(). Part paths may be given with or without
 * the leading '/'.
 */
public class ZipPackage implements com.selnotia.storage.EntrySource {

    private final LinkedHashMap entries = new LinkedHashMap();
    private final LinkedHashMap parts = new LinkedHashMap();
    private final LinkedHashMap defaults = new LinkedHashMap();
    private final LinkedHashMap overrides = new LinkedHashMap();
    private final OutputStream output;
    private final String basePath;

    public ZipPackage(String fileName) throws IOException {
        File file = new File(fileName);
        this.output = null;
        this.basePath = file.getAbsoluteFile().getParent();
        InputStream in = new FileInputStream(file);
        try {
            load(in);
        } finally {
            in.close();
        }
    }

    public ZipPackage(InputStream in) throws IOException {
        this.output = null;
        this.basePath = null;
        load(in);
    }

    public ZipPackage(OutputStream out) {
        this.output = out;
        this.basePath = null;
        defaults.put("rels", "application/vnd.openxmlformats-package.relationships+xml");
        defaults.put("xml", "application/xml");
    }

    private void load(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        byte[] buffer = new byte[8192];
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int n;
            while ((n = zip.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            entries.put(entry.getName(), new Object[] {entry, data.toByteArray()});
        }
        if (entries.isEmpty()) {
            throw new IOException("not a zip package");
        }
    }

    private static String name(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * @return the part's content, or null when the package has no such part
     */
    public InputStream open(String path) {
        if (path == null) {
            return null;
        }
        Object[] entry = (Object[]) entries.get(name(path));
        return entry == null ? null : new ByteArrayInputStream((byte[]) entry[1]);
    }

    /**
     * @return the zip entry of the part, or null
     */
    public ZipEntry getEntry(String path) {
        Object[] entry = path == null ? null : (Object[]) entries.get(name(path));
        return entry == null ? null : (ZipEntry) entry[0];
    }

    public boolean hasPart(String path) {
        return getEntry(path) != null;
    }

    /**
     * @return the folder of the file the package was read from, or null for a stream
     */
    public String getBasePath() {
        return basePath;
    }

    /**
     * Starts a part with its own content type; what is written to the stream becomes the part.
     */
    public OutputStream createPart(String path, String contentType) {
        overrides.put("/" + name(path), contentType);
        return openPart(path);
    }

    /**
     * Starts a part whose content type comes from the default of its extension.
     */
    public OutputStream openPart(String path) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        parts.put(name(path), data);
        return data;
    }

    /**
     * Sets the content type of the parts with that extension that have none of their own.
     */
    public void addDefault(String extension, String contentType) {
        defaults.put(extension.toLowerCase(), contentType);
    }

    /**
     * Writes [Content_Types].xml and every part created, and finishes the zip archive. The output
     * stream stays open.
     */
    public void finish() throws IOException {
        ZipOutputStream zip = new ZipOutputStream(output);
        StringBuilder types = new StringBuilder();
        types.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        types.append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
        for (Iterator it = defaults.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            types.append("<Default Extension=\"").append(e.getKey()).append("\" ContentType=\"").append(e.getValue()).append("\"/>");
        }
        for (Iterator it = overrides.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            types.append("<Override PartName=\"").append(e.getKey()).append("\" ContentType=\"").append(e.getValue()).append("\"/>");
        }
        types.append("</Types>");
        zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
        zip.write(types.toString().getBytes("UTF-8"));
        zip.closeEntry();
        for (Iterator it = parts.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            zip.putNextEntry(new ZipEntry((String) e.getKey()));
            ((ByteArrayOutputStream) e.getValue()).writeTo(zip);
            zip.closeEntry();
        }
        zip.finish();
        zip.flush();
    }

    /**
     * Drops the parts read; a package being written is not finished by this.
     */
    public void close() {
        entries.clear();
    }

    public ZipEntry entry(String path) { return getEntry(path); }

    public String basePath() { return getBasePath(); }

    public InputStream getStream(String path) { return open(path); }

    public InputStream getInputStream(String path) { return open(path); }

    public InputStream openStream(String path) { return open(path); }

    public InputStream openEntry(String path) { return open(path); }

    public InputStream getPart(String path) { return open(path); }
}
