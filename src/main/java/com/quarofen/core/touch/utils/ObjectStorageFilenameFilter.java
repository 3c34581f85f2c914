package com.quarofen.core.touch.utils;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * A FilenameFilter for files written by {@link ObjectStorage}.
 * <br><br>
 * This passes in a filter class string that is checked if the file contains it (file name filter) for a given class type.
 */
public class ObjectStorageFilenameFilter implements FilenameFilter {
    
    private String _classFilter;
    
    /**
     * @param classFilter An optional String that enables us to filter by object type if the file contains this String.
     */
    public ObjectStorageFilenameFilter(String classFilter) {
        _classFilter = classFilter;
    }

	@Override
	public boolean accept(File dir, String filename) {
	    // A null or empty filter accepts every file. Otherwise any name containing the filter
	    // passes, so "User" also accepts "com.x.UserProfile-12".
	    if (StringUtils.isEmpty(_classFilter) || StringUtils.contains(filename, _classFilter)) {
	        return true;
	    }
	    return false;
	}
}
