/*
 * Keeps the app's version number as decimal text in a file named "version" through
 * LocalDataProvider. Whether that file can be read is what decides if this is the first start.
 */
package de.evlalia.ostarena;

import java.io.IOException;

public class VersionManager {

	private LocalDataProvider mLocalDataProvider = null;

	public VersionManager(LocalDataProvider ldp){
		mLocalDataProvider = ldp;
	}
	
	public boolean isFirstStart(){
		boolean firstStart = true;
		try {
			// Any IOException here counts as a first start, whatever caused it.
			mLocalDataProvider.readFile("version");
			firstStart = false;
		} catch (IOException e) {
			//DO NOTHING
		}
		return firstStart;
	}
	
	public void setVersion(int version) throws IOException {
		mLocalDataProvider.saveFile("version", ""+version);
	}
	
	public int getVersion()throws Exception {
		String versionFile = "";
		try {
			versionFile = mLocalDataProvider.readFile("version");
			// A NumberFormatException from bad file contents passes through unwrapped. Only read
			// failures become the generic Exception.
			return Integer.parseInt(versionFile);
		} catch (IOException e) {
			throw new Exception("Unable to read Version-File. Is this the first Start?");
		}
	}
}
