/*
 * Writes text lines to a numbered CSV file; run keeps the writer open until the static keepGoing
 * flag is cleared by stop, then closes it, so one stop call ends every instance's loop.
 */
package com.sample.rfdbpoc;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MyPrinter implements Runnable {
	/**
	 * Volatile so run loops on other threads see stop's write; nothing sets it back to true.
	 */
	static volatile boolean keepGoing = true;
	private static Logger logger = LoggerFactory.getLogger(
			MethodHandles.lookup().lookupClass());
	static {
		logger.info("Completed initializing logger");
	}
	PrintWriter pw;
	int fileNumber;
	int recordCounter = 0;
	MyPrinter (int fileNumber) {
		this.fileNumber = fileNumber;
		
		try {
			pw = new PrintWriter(Files.newBufferedWriter(Paths.get("outputusingPureJava2."
					+ String.valueOf(fileNumber)+".csv")));
		} catch (IOException e) {
			logger.info(e.toString());
		}
	}
	@Override
	public void run() {
		
		
		while (keepGoing) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				logger.info(e.toString());
			}
		}
		
		
		logger.info("closing pw");
		pw.close();
		logger.info("run method exiting");
		
	}
	public void doPrint (String t) {
		pw.println(t);
	}
	public void doHello(int msg) {
		System.out.println("hello"+msg);
	}
	public static void stop() {
		
		keepGoing = false;
		try {
			logger.info("shutting down, sleeping first");
			// Waits longer than one 5-second poll in run, giving each loop time to notice the flag
			// and close its writer.
			Thread.sleep(10000);
			logger.info("stop method exiting");
		} catch (InterruptedException e) {
			logger.info(e.toString());
		}
 	}
	
	@Override
	protected void finalize() throws Throwable {
		pw.close();
		super.finalize();
	}
}
