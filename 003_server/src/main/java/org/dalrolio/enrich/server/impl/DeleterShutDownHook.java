/*
 * Thread that, when run, deletes a file or directory tree if it exists. Children are removed
 * depth-first before their parent, because File.delete fails on a directory that still has
 * entries.
 */
package org.dalrolio.enrich.server.impl;

import java.io.File;

public class DeleterShutDownHook extends Thread {
	
	private File toDelete;
	
	public DeleterShutDownHook(File f) {
		this.toDelete = f;
	}

	@Override
	public void run() {
		if (!toDelete.exists())
			return;
		deleteRecurse(toDelete);
	}

	private void deleteRecurse(File place) {
		File[] children = place.listFiles();
		if (children != null) {
			for (File f : children) {
				if (f.isDirectory()) {
					deleteRecurse(f);
					f.delete();
				} else {
					f.delete();
				}
			}
		}
		place.delete();
	}

	
}
