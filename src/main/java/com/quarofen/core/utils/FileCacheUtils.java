/*
 * Keeps named files in the application's cache directory, each name resolved by getCacheFile
 * against that directory. Creation, writes, whole-file reads and getRandomAccessCacheFile open the
 * file with RandomAccessFile in "rw" mode, which creates it when missing, so reading an absent
 * name leaves an empty file behind. cacheFileExists, getCacheFileLength, isCacheTimeToLiveValid
 * and the delete methods only inspect or remove files and create nothing. The two matching methods
 * scan the whole directory by substring of the file name.
 */
package com.quarofen.core.utils;

import com.quarofen.core.touch.utils.ContextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.HashMap;

public class FileCacheUtils {	

	public static void createCacheFile(String fileName) throws IOException {
		// One byte is used, so the file is one byte long rather than empty, and an existing file
		// is cut or extended to that length.
		FileCacheUtils.createCacheFileWithLength(fileName, 1);		
	}
	
	public static void createCacheFileWithLength(String fileName, long length) throws IOException {
		File cacheFile = FileCacheUtils.getCacheFile(fileName);
        RandomAccessFile randomAccessCacheFile = new RandomAccessFile(cacheFile, "rw");
        randomAccessCacheFile.setLength(length);
        randomAccessCacheFile.close();
	}

	public static void writeToCacheFile(String fileName, String contents) throws IOException {
		File cacheFile = FileCacheUtils.getCacheFile(fileName);
        RandomAccessFile randomAccessCacheFile = new RandomAccessFile(cacheFile, "rw");
        // "rw" does not truncate, so the old contents are cut first.
        randomAccessCacheFile.setLength(0);
        // getBytes encodes with the platform default charset, the same one getCache decodes with.
        randomAccessCacheFile.write(contents.getBytes());
        randomAccessCacheFile.close();
	}
	
	public static void writeToCacheFile(String fileName, byte[] bytes) throws IOException {
		File cacheFile = FileCacheUtils.getCacheFile(fileName);
        RandomAccessFile randomAccessCacheFile = new RandomAccessFile(cacheFile, "rw");
        randomAccessCacheFile.setLength(0);
        randomAccessCacheFile.write(bytes);
        randomAccessCacheFile.close();
	}
	
	public static String getCache(String name) throws IOException {
        // Decoded with the charset writeToCacheFile encodes with, line breaks kept. getCacheBytes
        // creates the file if it is missing, so reading an absent name returns "" and leaves an
        // empty file behind.
        return new String(FileCacheUtils.getCacheBytes(name));
	}
	
	public static HashMap<String, String> getCacheFilesMatching(String namePattern) throws IOException {
		HashMap<String, String> fileHashMap = new HashMap<String, String>();
		File[] listFiles = ContextUtils.getInstance().getApplicationContext().getCacheDir().listFiles();
		for (File file : listFiles) {
			// contains matches the text anywhere in the name, not as a pattern: "user" matches
			// both "user_1" and "old_user".
			if (file.getName().contains(namePattern)) {
				String fileName = file.getName();
				String contents = "";
		        RandomAccessFile randomAccessCacheFile = new RandomAccessFile(file, "rw");
		        String readingLine;
		        // readLine drops line terminators and turns each byte into one char without
		        // charset decoding, so unlike getCache the joined text has no line breaks and
		        // multi-byte characters are not decoded.
		        while ((readingLine = randomAccessCacheFile.readLine()) != null) 
			          contents += readingLine;
		        randomAccessCacheFile.close();
				fileHashMap.put(fileName, contents);
			}
		}
		
		return fileHashMap;
	}
	
	public static byte[] getCacheBytes(String name) throws IOException {
		File cacheFile = FileCacheUtils.getCacheFile(name);
        RandomAccessFile randomAccessCacheFile = new RandomAccessFile(cacheFile, "rw");
        // The array is sized to the file's current length and readFully fills it completely, so
        // the whole file comes back in one read.
        byte[] contents = new byte[(int) randomAccessCacheFile.length()];
        randomAccessCacheFile.readFully(contents);
        randomAccessCacheFile.close();
        
        return contents;
	}
	
	public static void deleteCacheFile(String fileName) throws IOException {
		File cacheFile = FileCacheUtils.getCacheFile(fileName);
        // The boolean from delete is not checked, so a missing file or a failed delete passes
        // without an error.
        cacheFile.delete();
	}
	
	public static void deleteCacheFilesMatching(String namePattern) throws IOException {		
		File[] listFiles = ContextUtils.getInstance().getApplicationContext().getCacheDir().listFiles();
		for (File file : listFiles) {
			if (file.getName().contains(namePattern)) {
		        file.delete();
			}
		}
	}
	
	public static boolean isCacheTimeToLiveValid(String cacheFileName, long maxTimeToLive) {
		File cacheFile = FileCacheUtils.getCacheFile(cacheFileName);
		// Age is in whole minutes, truncated: a file written 90 seconds ago has age 1, valid when
		// maxTimeToLive is 2 but not when it is 1. A missing file has lastModified 0, so its age
		// is huge and the check fails.
		long cacheFileAge = (Calendar.getInstance().getTimeInMillis() - cacheFile.lastModified()) / (1000 * 60);
        return cacheFileAge < maxTimeToLive;		
	}
	
	public static long getCacheFileLength(String fileName) {
		// Reports 0 for a missing file without creating it, unlike getCacheBytes.
		return FileCacheUtils.cacheFileExists(fileName) ? FileCacheUtils.getCacheFile(fileName).length() : 0;         		
	}
	
	public static boolean cacheFileExists(String cacheName) {
        return FileCacheUtils.getCacheFile(cacheName).exists(); 
	}
	
	public static File getCacheFile(String cacheName) {		
		return new File(ContextUtils.getInstance().getApplicationContext().getCacheDir(), cacheName);
	}
	
	public static RandomAccessFile getRandomAccessCacheFile(String cacheName) throws IOException {
		File cacheFile = FileCacheUtils.getCacheFile(cacheName);
        // The handle starts at offset 0 and stays open; the caller must close it.
        return new RandomAccessFile(cacheFile, "rw");
	}
}
