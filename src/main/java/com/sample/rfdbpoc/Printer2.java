/*
 * Keeps one lazily opened CSV writer per slot and picks the slot from the calling thread's id;
 * close flushes and closes every writer opened so far.
 */
package com.sample.rfdbpoc;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Printer2 {
	
	static PrintWriter [] runArr = new PrintWriter[20];
	private static Logger logger = LoggerFactory.getLogger(
			MethodHandles.lookup().lookupClass());
	static {
		logger.info("Completed initializing logger");
	}
	public static synchronized void print (String t) throws IOException {
		// Thread id 23 gives slot 3 and file outputusingPureJava2.3.csv; threads sharing a
		// remainder share one file.
		int z = (int) Thread.currentThread().getId() % 10;
		if (runArr[z] == null)
			runArr[z] = new PrintWriter(Files.newBufferedWriter(Paths.get("outputusingPureJava2."
					+ String.valueOf(z)+".csv")));
		runArr[z].println(t);
	}
	public static void close() {
		for (int i = 0; i < runArr.length; i++) {
			if (runArr[i] != null)
				runArr[i].close();
		}
	}
}
