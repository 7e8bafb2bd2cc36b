/*
 * Writes text to files and maintains a file of colon-separated records keyed by their first field.
 * The write helpers overwrite, in UTF-8 or the platform default charset. The append helpers add to
 * an existing file or create it. The replace helpers copy every line except those for one key, add
 * the new record at the end and move the result into place. The append and replace helpers print
 * errors instead of throwing; the write helpers throw IOException to the caller.
 */
package com.normerel.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MyFile {
	
	public static void writeUtf8File(String filePathName, String strToBeWritten)
	throws IOException {
	FileOutputStream output = new FileOutputStream(filePathName);
	// Encodes as UTF-8 regardless of platform, unlike writeTxtFile, which uses the default
	// charset.
	output.write(strToBeWritten.getBytes("utf-8"));
	output.close();
	}
	
	public static void writeTxtFile(String filePathName, String strToBeWritten)
	throws IOException {
		//overwrites the file if it already exists
		FileOutputStream output = new FileOutputStream(filePathName);
		output.write(strToBeWritten.getBytes());
		output.close();
	}
	
	public static void append2File(String filePathName, String strToBeWritten)
	{
		File fp_txt = new File(filePathName);
		try {
			// An existing file is opened in append mode. Otherwise createNewFile makes the file
			// and writeUtf8File writes the content into it; if createNewFile returns false,
			// nothing is written.
			if (fp_txt.exists()) {
				FileOutputStream output = new FileOutputStream(fp_txt, true);
				output.write(strToBeWritten.getBytes("utf-8"));
				output.close();
			} else {
				if (fp_txt.createNewFile()) {
					writeUtf8File(filePathName, strToBeWritten);
				}
			}
		} catch (Exception e) {
			System.out.println("MyFile::write2File: error writing to "+filePathName);
			e.printStackTrace();
		}
	}
	
	public static void append2TxtFile(String filePathName, String strToBeWritten)
	{
		File fp_txt = new File(filePathName);
		try {
			// Same flow as append2File, but the bytes use the platform default charset.
			if (fp_txt.exists()) {
				FileOutputStream output = new FileOutputStream(fp_txt, true);
				output.write(strToBeWritten.getBytes());
				output.close();
			} else {
				if (fp_txt.createNewFile()) {
					writeTxtFile(filePathName, strToBeWritten);
				}
			}
		} catch (Exception e) {
			System.out.println("MyFile::write2File: error writing to "+filePathName);
			e.printStackTrace();
		}
	}
	
	public static void replaceInFile(String filePathName, String name,
			String strToBeWritten) {
		File file = new File(filePathName);
		try {
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
		 
				File tempFile = new File(filePathName + ".tmp");
				FileOutputStream output = new FileOutputStream(tempFile);
				
				String line = br.readLine();
				while (line != null) {
					// Drops every line whose key field equals name. For example, name alex_opening
					// removes alex_opening:1:80:100 but keeps alex_openingX:1, because the colon
					// is part of the match.
					if (!line.startsWith(name + ":")) {
						output.write((line+System.lineSeparator()).getBytes("utf-8"));
					}
					line = br.readLine();
				}
				br.close();
				// Whether renameTo succeeds over an existing target depends on the platform, so
				// the original is deleted before the temp file is moved over it. The new content
				// follows the kept lines with no line separator added.
				file.delete();
				output.write(strToBeWritten.getBytes("utf-8"));
				output.close();
				tempFile.renameTo(file);
			} else {
				if (file.createNewFile()) {
					writeUtf8File(filePathName, strToBeWritten);
				}
			}
		} catch (Exception e) {
			System.out.println("MyFile::replaceInFile: error writing to "+filePathName);
			e.printStackTrace();
		}
	}

	/**
	 * Records here have the form script:x:pts, with the points in the third field. The existing
	 * record is replaced only if its points are below targetPts: a stored 80 with target 99 is
	 * replaced, while a stored 99 or more leaves the file untouched.
	 */
	public static void replaceInFilePts(String filePathName, String script, String scriptLineWtPts, int targetPts) {
		File file = new File(filePathName);
		try {
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
				String buf = "";
				String line = br.readLine();
				String pts = "0";
				while (line != null) {
					if (!line.startsWith(script + ":")) {
						buf += line+System.lineSeparator();
					} else {
						String[] tokens = line.split(":");
						pts = tokens[2];
						// Returning here skips the rewrite, so a matching record with at least
						// targetPts keeps its value.
						if (Integer.parseInt(pts) >= targetPts) {
							br.close();
							return;
						}
					}
					line = br.readLine();
				}
				br.close();
				file.delete();
				// All kept lines are buffered in memory before the write, and the new record goes
				// last.
				buf += scriptLineWtPts;
				String tempFileName = filePathName + ".tmp";
				File tempFile = new File(tempFileName);
				writeUtf8File(tempFileName, buf);
				tempFile.renameTo(file);
			} else {
				if (file.createNewFile()) {
					writeUtf8File(filePathName, scriptLineWtPts);
				}
			}			
		} catch (Exception e) {
			System.out.println("MyFile::replaceInFile: error writing to "+filePathName);
			e.printStackTrace();
		}
	}
	

	public static void main(String[] args) {
		// Replaces the alex_opening record in the file named states with one whose third field is
		// 99.
		MyFile.replaceInFile("states", "alex_opening", "alex_opening:1:99:100");
	}
}
