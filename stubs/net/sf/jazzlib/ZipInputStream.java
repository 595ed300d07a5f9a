/*
 * Stand-in for jazzlib's net.sf.jazzlib.ZipInputStream, which no registry serves here:
 * a thin subclass of java.util.zip.ZipInputStream handing out net.sf.jazzlib.ZipEntry.
 */
package net.sf.jazzlib;

import java.io.IOException;
import java.io.InputStream;

public class ZipInputStream extends java.util.zip.ZipInputStream {

	public ZipInputStream(InputStream in) {
		super(in);
	}

	@Override
	protected ZipEntry createZipEntry(String name) {
		return new ZipEntry(name);
	}

	@Override
	public ZipEntry getNextEntry() throws IOException {
		return (ZipEntry) super.getNextEntry();
	}
}
