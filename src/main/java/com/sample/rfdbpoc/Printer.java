/*
 * Runs a pool of MyPrinter workers sized by the "printerInstances" entry in the faresAndRules
 * bundle; the constructor fills and starts the pool, and print routes each message to one worker
 * by the calling thread's id.
 */
package com.sample.rfdbpoc;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Printer{
	
	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
	/**
	 * Static and shared by every Printer, so each new Printer replaces all of its entries.
	 */
	static MyPrinter [] runArr = new MyPrinter
			[Integer.valueOf(faresAndRulesProperties.getString("printerInstances"))];
	private static Logger logger = LoggerFactory.getLogger(
			MethodHandles.lookup().lookupClass());
	static {
		logger.info("Completed initializing logger");
	}
	public Printer() throws IOException {
		
		for (int i = 0; i < runArr.length; i++) {
			runArr[i] = new MyPrinter(i);
		}
		logger.info("done init");
		for (int j = 0; j < runArr.length; j++) {
			runArr[j].doHello(j);
		}
		for (int j = 0; j < runArr.length; j++) {
			new Thread(runArr[j]).start();
		}
	}
	public void print (String t) {
		// With three workers, thread id 7 gives 7 % 3 = 1, so one thread always reaches the same
		// worker; a zero-size pool throws ArithmeticException.
		int z = (int) Thread.currentThread().getId() % runArr.length;
		runArr[z].doPrint(t);
	}
	public static void stop() {
		MyPrinter.stop();
	}
}
