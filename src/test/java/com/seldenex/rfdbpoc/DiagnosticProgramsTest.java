/*
 * Runs diagnostic programs through their main methods or constructors and checks the messages they
 * log, the files they write or the lines they return. Folders a program writes are deleted before
 * the checks, and in some tests afterwards as well, so old output cannot make a test pass.
 */
package com.seldenex.rfdbpoc;

import static com.aa.rpt.faresAndRulesUtils.TestSupport.delete;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.logged;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.outputLines;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class DiagnosticProgramsTest {

	@Test
	void createFareRddSavesTheFaresAsObjectsAndReadsThemBack() throws Exception {
		// The object folder is deleted before and after the run, so the logged count of 9 comes
		// only from this run's save and reload.
		delete(Paths.get("fareRddObjects"));
		try {
			assertTrue(logged(() -> CreateFareRdd.main(new String[0])).contains("count after load:9"));
		} finally {
			delete(Paths.get("fareRddObjects"));
		}
	}

	@Test
	void discoverWhatEffectsPerformanceJoinsTheBzip2FaresWithTheirRecord1s() throws Exception {
		List<String> joinedStrings = logged(() -> DiscoverWhatEffectsPerformance2.main(new String[0]));
		// containsAll lets the program log anything else, as long as these three counts appear
		// among its messages.
		assertTrue(joinedStrings.containsAll(List.of("number of AA fares loaded:8", "number of AA record1 loaded:4", "number of joined records:4")));

		List<String> joinedPojos = logged(() -> {
			Thread sleeper = new Thread(() -> {
				try {
					new DiscoverWhatEffectsPerformance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			sleeper.start();
			// as written it sleeps for hours after logging its counts: wake it once they are logged
			while (sleeper.isAlive() && !sleeper.getState().equals(Thread.State.TIMED_WAITING)) {
				Thread.sleep(100);
			}
			// The loop above polls every 100 ms until the thread sleeps with a timeout or ends;
			// interrupting and joining it inside the logged block ends the thread before the
			// appender is removed, so its counts are captured.
			sleeper.interrupt();
			sleeper.join();
		});
		assertTrue(joinedPojos.containsAll(List.of("number of AA fares loaded:8", "number of record1s grouped by record1 key:4", "number of joined records:6")));
	}

	@Test
	void faresAreSplitOnTheSecondCharacterOfTheCarrier() throws Exception {
		List<String> lines = logged(() -> PerformanceQuestionsTryingToDevideUpInputFiles.main(new String[0]));
		assertTrue(lines.containsAll(List.of("count of rdd1:8", "count of rdd2:1")));
	}

	@Test
	void headersAreLoggedWithTheirDatesAndTimes() throws Exception {
		List<String> lines = logged(() -> TestHeadersDriver.main(new String[0]));
		assertTrue(lines.containsAll(List.of("fare header date:261201", "fare header time:120000", "rule header date:261201", "rule header time:120000")));
		// The filter counts the logged header lines together with every logged line that begins
		// with a digit.
		assertEquals(10 + 12, lines.stream().filter(l -> l.startsWith("PIT") || l.startsWith("PARIR") || l.matches("^[0-9].*")).count());
	}

	@Test
	void faresAreCopiedToTheThirdOutputFolder() throws Exception {
		delete(Paths.get("target/test-out/filtered3"));
		// Only outputDir is replaced in the program's settings, and the lines are then read from
		// that folder name with 3 appended.
		settings(RunDriverFilterByAirlineCode.class, Map.of("outputDir", "target/test-out/filtered"));
		RunDriverFilterByAirlineCode.main(new String[0]);
		assertEquals(10, outputLines("target/test-out/filtered3").size());
	}

	@Test
	void zipFileProgramStartsSparkAndLogsItsRuntime() throws Exception {
		assertTrue(logged(() -> RunDriverWorkWithZipFiles.main(new String[0])).stream().anyMatch(l -> l.startsWith("runtime: PT")));
	}

	@Test
	void linesOfTheMatchingZipFilesAreReturned() throws Exception {
		// The path is a regular expression on file names: the unescaped dot in S00.REA matches any
		// one character, so a name with S00CREA fits as well.
		List<String> lines = new ListHelper().getListOfStringsFromMultipleZipFiles("src/test/resources/QAA\\.PROD\\.S00.REA\\.D.*\\.T.*\\.zip");
		assertEquals(5, lines.size());
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("PARIR")));
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("22005AA 1000005")));
		// a folder of its own
		Files.createDirectories(Paths.get("target/test-out/zips"));
		// This folder holds only the one zip written here, so the result is its single line
		// without the trailing newline.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get("target/test-out/zips/QAA.PROD.S00CREA.D180220.T013000.zip")))) {
			zip.putNextEntry(new ZipEntry("QAA.PROD.S00CREA.D180220.T013000"));
			zip.write("PARIR            180220013000\n".getBytes());
		}
		assertEquals(List.of("PARIR            180220013000"), new ListHelper().getListOfStringsFromMultipleZipFiles("target/test-out/zips/QAA\\.PROD\\.S00.REA\\.D.*\\.T.*\\.zip"));
	}
}
