/*
 * Reads text lines out of zip archives whose wanted entry is named after the archive minus its
 * .zip suffix. One method handles a single archive path. The other lists a directory for names
 * matching a regex taken from the path's last segment, then concatenates the lines of every
 * matching archive. The lines are loaded into memory before each archive is closed.
 */
package com.seldenex.rfdbpoc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListHelper {
	
	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");;
	
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	static {
		logger.info("Completed initializing logger");
	}
	
	public List<String> getListOfStringsFromZipFile(String compressedZipFilename) throws IOException {

		File file = Paths.get(compressedZipFilename).toFile();
				
		// entry name is the file name without the ".zip" suffix
		String zipFileEntry = file.getName().substring(0,file.getName().length()-4);
		
	    ZipFile zipFile = new ZipFile(file);

	    ZipArchiveEntry entry = zipFile.getEntry(zipFileEntry);
	    InputStream stream = new BufferedInputStream(zipFile.getInputStream(entry));
	    BufferedReader br = new BufferedReader(new InputStreamReader(stream));
	    
	    // Lines are collected before close because the lazy lines stream reads from the open
	    // archive.
	    List<String> list = br.lines().collect(Collectors.toList());
	    zipFile.close();
	    
		return list;
	}
	
	public List<String> getListOfStringsFromMultipleZipFiles(String multipleZipFilenamesPattern) throws IOException {
		
		// Example: "src/test/resources/A.*\\.zip" gives patternPart "A.*\\.zip" and dirname
		// "src/test/resources". Segments equal to the pattern are dropped, and substring(1)
		// removes the leading slash added by joining.
		int len = multipleZipFilenamesPattern.split("/").length - 1;
		
		String patternPart = multipleZipFilenamesPattern.split("/")[len];
		String dirname = Arrays.stream(multipleZipFilenamesPattern.split("/")).filter(t->!t.equals(patternPart)).map(t->"/"+t).collect(Collectors.joining()).substring(1);
				
		logger.info(String.format("dirname=%s,patternPart=%s", dirname, patternPart));
		
		// String.matches requires the whole file name to match the regex; File.list gives no
		// guaranteed order of names.
		String files[] = Paths.get(dirname).toFile().list((dir, filename) -> {
			
			if(filename.matches(patternPart)) {
				return true;
			}
			return false;

		});
		
		Stream<String> strList1 = Arrays.stream(files);
		
		Stream<Stream<String>> strList2 = strList1.map(f -> {
			
			try {
				
				
				ZipFile zipFile = new ZipFile(Paths.get(dirname + "/" + f).toFile());
				String entryname = f.replaceFirst("\\.zip$", "");
				ZipArchiveEntry entry = zipFile.getEntry(entryname);
				
				BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(zipFile.getInputStream(entry))));
				
				logger.info("uncompressing:"+f);
				
				// Materialized into a list so the returned stream stays readable after
				// zipFile.close().
				Stream<String> stm = br.lines().collect(Collectors.toList()).stream();
				zipFile.close();
				
				return stm;
				
			}
			catch(IOException e) {
				logger.info(e.toString());
			}
			// An archive that fails maps to null, which flatMap treats as an empty stream, so its
			// lines are left out.
			return null;
		});
	
		List<String> strList = strList2.flatMap(t->t).collect(Collectors.toList());
	
		// Logs the first four lines as a sample.
		strList.stream().limit(4).forEach(t->logger.info(t));
		
		return strList;
	}

	public static void main(String argv[]) throws IOException {
		
		String zz = "src/test/resources/QAA\\.PROD\\.S00.REA\\.D.*\\.T.*\\.zip";
		new ListHelper().getListOfStringsFromMultipleZipFiles(zz);
	}


	public List<String> getListOfStrings(Stream<String> streamOfStrings) {
		return streamOfStrings.collect(Collectors.toList());
	}

}
