// Stand-in for snappydb's DBFactory (a native store): opens a DB kept as files in a folder.
package com.snappydb;

import java.io.File;

public class DBFactory {
	public static DB open(String folder) throws SnappydbException {
		new File(folder).mkdirs();
		return new DB(new File(folder));
	}
}
