package com.selnotia.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Where a workbook comes from: a file, a path or a stream, with what its reader is given besides
 * the bytes (the password that opens it, the properties of the place it came from) and the error a
 * read of it ended with.
 */
public class FileSource {
	private final File file;
	private final String path;
	private final InputStream stream;
	private final InputSource input;
	private String password;
	private Properties properties;
	private Throwable error;

	private FileSource(File file, String path, InputStream stream, InputSource input) {
		this.file = file;
		this.path = path;
		this.stream = stream;
		this.input = input;
	}

	public static FileSource of(File file) {
		return new FileSource(file, file.getPath(), null, null);
	}

	public static FileSource of(String path) {
		return new FileSource(new File(path), path, null, null);
	}

	public static FileSource of(InputStream stream) {
		return new FileSource(null, null, stream, null);
	}

	public static FileSource of(InputSource input) {
		return new FileSource(null, null, null, input);
	}

	/** The stream the source was made from, or the file opened for reading. */
	public InputStream getInputStream() throws IOException {
		if (stream != null)
			return stream;
		if (input != null)
			return input.getInput();
		return new java.io.FileInputStream(file);
	}

	/** What the source stands for: its file, or the stream it was made from. */
	public Object getValue() {
		return file != null ? file : stream != null ? stream : input;
	}

	/** The file of the source, or null for a stream. */
	public File toFile() {
		return file;
	}

	/** The folder the given source lies in, or null when it has none. */
	public FileSource getParent(FileSource source) {
		File f = source != null ? source.file : null;
		File parent = f != null ? f.getAbsoluteFile().getParentFile() : null;
		return parent != null ? of(parent) : null;
	}

	/** The name of the file or folder without its extension. */
	public String getBaseName() {
		if (file == null)
			return "";
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The child taken as a name in the folder of this source. */
	public FileSource resolve(FileSource child) {
		if (child.file == null || child.file.isAbsolute() || file == null)
			return child;
		File parent = file.getAbsoluteFile().getParentFile();
		return of(new File(parent, child.file.getPath()));
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The properties given with the source, or null. */
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/** The error the last read of the source ended with, or null. */
	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return path != null ? path : String.valueOf(stream != null ? stream : input);
	}
}
