/*
 * Stand-in for jazzlib's net.sf.jazzlib.ZipEntry, which no registry serves here:
 * a thin subclass of java.util.zip.ZipEntry.
 */
package net.sf.jazzlib;

public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(String name) {
		super(name);
	}
}
