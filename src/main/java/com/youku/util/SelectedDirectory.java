/*
 * Pairs an array of files with a list of checked flags. It keeps the references it is given rather
 * than copies, so changes made through either the caller or this object are shared.
 */
package com.youku.util;

import java.io.File;
import java.util.ArrayList;

public class SelectedDirectory {
	private File[] mFiles;
	private ArrayList<Boolean> mChecked;
	
	public SelectedDirectory(File[] mFiles,ArrayList<Boolean> mChecked)
	{
		this.mFiles = mFiles;
		this.mChecked = mChecked;
	}

	public File[] getmFiles() {
		return mFiles;
	}

	public void setmFiles(File[] mFiles) {
		this.mFiles = mFiles;
	}

	public ArrayList<Boolean> getmChecked() {
		return mChecked;
	}

	public void setmChecked(ArrayList<Boolean> mChecked) {
		this.mChecked = mChecked;
	}
}
