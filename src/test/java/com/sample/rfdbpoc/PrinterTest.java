/*
 * Checks that Printer and Printer2 write each thread's lines to a CSV file chosen by the thread's
 * id, and removes those files after every test.
 */
package com.sample.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PrinterTest {

	private static Path file(int instances) {
		// The cast binds to the id before the remainder is taken: with ten instances, thread id 23
		// gives outputusingPureJava2.3.csv.
		return Paths.get("outputusingPureJava2." + (int) Thread.currentThread().getId() % instances + ".csv");
	}

	@AfterEach
	void deleteFiles() {
		File[] files = new File(".").listFiles((dir, name) -> name.startsWith("outputusingPureJava2."));
		for (File f : files) {
			f.delete();
		}
	}

	@Test
	void printersWriteTheLinesOfEachThreadToItsFile() throws Exception {
		Printer printer = new Printer();
		printer.print("fare 1");
		printer.print("fare 2");
		Printer.stop();
		assertEquals(List.of("fare 1", "fare 2"), Files.readAllLines(file(10)));

		Printer2.print("rule 1");
		Printer2.close();
		assertEquals(List.of("rule 1"), Files.readAllLines(file(10)));
	}
}
