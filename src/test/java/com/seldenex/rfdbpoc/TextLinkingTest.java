/*
 * Checks the text-based linking path: merging previous and current fare and rule files, linking
 * fares to Record 1, 2 and 3 as of a fixed date, and writing linked and advance-purchase output.
 * Results are reduced to short sorted strings so Spark's partition order does not matter.
 */
package com.seldenex.rfdbpoc;

import static com.aa.rpt.faresAndRulesUtils.TestSupport.delete;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.outputLines;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Test;

class TextLinkingTest {

	private static final String OUT = "target/test-out/";
	/**
	 * All linker calls in these tests use 15 December 2026 as the link date.
	 */
	private static final LocalDate LINK_DATE = LocalDate.of(2026, 12, 15);

	private static JavaRDD<String> text(String file) {
		return new SparkHelper().getRddOfStrings(file);
	}

	private static List<String> linked(JavaRDD<PublishedFareAndRules> rdd) {
		// Each linked fare becomes its origin city and fare class, the Record 1 sequence, and the
		// table number of the first Record 3 of its Record 2, or nothing when there is no Record
		// 2; LON YFLEX gives LONYFLEX:0000100:00000102.
		return rdd.map(fr -> fr.getFare().getOriginCity() + fr.getFare().getFareClassCode() + ":" + fr.getRecord1().getSequenceNumber()
				+ ":" + (fr.getRecord2() == null ? "" : fr.getRecord2().getRecord3List().get(0).getTableNumber())).collect()
				.stream().sorted().collect(Collectors.toList());
	}

	@Test
	void runDriverMergesPreviousTextThenLinksAndWritesTestFormat() throws Exception {
		delete(Paths.get(OUT + "runDriver"));
		delete(Paths.get(OUT + "runDriverMFD"));
		// Only outputDir and doAPMFD change in the shipped settings; with doAPMFD true the
		// advance-purchase lines go to the folder name with MFD appended.
		settings(RunDriver.class, Map.of("outputDir", OUT + "runDriver", "doAPMFD", "true"));
		RunDriver.main(new String[0]);
		assertTrue(outputLines(OUT + "runDriverMFD").stream().anyMatch(l -> l.startsWith("LONDFW,Y,")));
		// previous files: LON YEX1 at a higher sequence replaces the current one, LHR YEX1 is cancelled by an X change tag,
		// PAR YEX1 is only there, the YFLEX Record 1 is cancelled, and an updated Record 2 points at Record 3 103
		List<String> lines = outputLines(OUT + "runDriver");
		// Three lines remain after the merge, and they are checked in sorted order.
		assertEquals(3, lines.size());
		assertEquals("21,AA,DFW,LON,YEX1,1000,,009,00001,52000,AAYEX1100050000100,AA100050000100,00500000103,,", lines.get(0));
		assertTrue(lines.get(1).startsWith("21,AA,LON,DFW,YEX1,1000,F,001,00002,48000,"));
		assertTrue(lines.get(2).startsWith("21,AA,PAR,DFW,YEX1,1000,,010,00001,47000,"));
	}

	@Test
	void runDriverWithEmptyPreviousFilesListsEachRuleOnce() throws Exception {
		delete(Paths.get(OUT + "firstRun"));
		// One empty file serves as both the previous fares and the previous rules, so the merge
		// keeps only the current files and each rule appears once.
		Files.createDirectories(Paths.get(OUT + "firstRun"));
		Files.write(Paths.get(OUT + "firstRun/empty.txt"), new byte[0]);
		settings(RunDriver.class, Map.of("outputDir", OUT + "firstRun/out", "previousFaresFilename", OUT + "firstRun/empty.txt",
				"previousRulesFilename", OUT + "firstRun/empty.txt"));
		RunDriver.main(new String[0]);
		assertEquals(List.of("21,AA,DFW,LON,YEX1,1000,,009,00001,52000,AAYEX1100050000100,AA100050000100,00500000101,,",
				"21,AA,LHR,DFW,YEX1,1000,,002,00001,45000,AAYEX1100050000100,AA100050000100,00500000101,,",
				"21,AA,LON,DFW,YEX1,1000,F,001,00001,50000,AAYEX1100050000100,AA100050000100,00500000101,,",
				"21,AA,LON,DFW,YFLEX,1000,,005,00001,90000,AAYFLEX100050000100,AA100050000200,00500000102,,"), outputLines(OUT + "firstRun/out"));
		// With nulls for both fare inputs, only the current rules feed createRecord3Cat14Input,
		// and only the first 13 characters of each result are compared.
		assertEquals(List.of("3201400000201"), new FaresAndRulesLinkingInputCreator(null, text(OUT + "firstRun/empty.txt"), null, text("data/in/rules.txt"))
				.createRecord3Cat14Input().map(line -> line.substring(0, 13)).collect());
	}

	@Test
	void textMergeKeepsTheNewestAndDropsCancels() {
		FaresAndRulesLinkingInputCreator merger = new FaresAndRulesLinkingInputCreator(text("data/in/previousFares.txt"),
				text("data/in/previousRules.txt"), text("data/in/fares.txt"), text("data/in/rules.txt"));
		// Each fare line is reduced to its fixed-width origin, fare class and the five characters
		// from 249 to 254, so LON YEX1 with 00002 gives LONYEX100002.
		List<String> fares = merger.createFaresInput().map(line -> line.substring(6, 11).trim() + line.substring(20, 28).trim() + line.substring(249, 254)).collect();
		assertTrue(fares.contains("LONYEX100002"));
		assertTrue(fares.contains("PARYEX100001"));
		assertEquals(9, fares.size());
		// The merged Record 1s keep MEX1, QEX2 and YEX1, with no YFLEX among them.
		List<String> record1s = merger.createRecord1Input().map(line -> line.substring(12, 20).trim()).collect();
		assertEquals(List.of("MEX1", "QEX2", "YEX1"), record1s.stream().sorted().collect(Collectors.toList()));
		// Only Record 2 lines with 005 in columns 12 to 15 are kept, and the merge leaves exactly
		// two of them.
		List<String> record2s = merger.createRecord2Input().filter(line -> line.substring(12, 15).equals("005")).map(line -> line.substring(1, 2) + line.substring(23, 30)).collect();
		assertEquals(List.of("20000200", "30000100"), record2s.stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void stringLinkerLinksAndProducesAdvancePurchaseResults() {
		RddOfStringsFareToRulesLinker linker = new RddOfStringsFareToRulesLinker(text("data/in/fares.txt"), text("data/in/rules.txt"), 'I',
				SparkObjects.sparkSession(), SparkObjects.sparkContext());
		JavaRDD<PublishedFareAndRules> linkedRdd = linker.link(LINK_DATE);
		assertEquals(List.of("DFWYEX1:0000100:00000101", "LHRYEX1:0000100:00000101", "LONYEX1:0000100:00000101", "LONYFLEX:0000100:00000102"), linked(linkedRdd));
		assertEquals(4, linker.getRecord1Rdd().count());
		// The MFD for days 13 and 14 pairs each day with a fare class and amount, as in
		// LONDFW,Y,13:YFLEX/90000,14:YEX1/50000.
		List<String> mfds = linker.produceAdvancedPurchaseMFD(linkedRdd, List.of(13, 14), text("data/in/fares.txt")).map(Object::toString).collect();
		assertTrue(mfds.contains("LONDFW,Y,13:YFLEX/90000,14:YEX1/50000"));
		// YEX1 asks 14 days' advance purchase: on day 13 only YFLEX (no advance purchase) passes
		assertEquals(List.of("13YFLEX", "14YEX1", "14YEX1", "14YEX1", "14YFLEX"), linker.doAPLocationAndPerTravelDateRange(linkedRdd, List.of(13, 14))
				.map(t -> t._1 + t._2.getFare().getFareClassCode()).collect().stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void refactoredRddDriversLinkTheSameFares() throws Exception {
		// the cross-reference file names a fare tariff twice
		List<String> xref = new ArrayList<>(Files.readAllLines(Paths.get("data/in/tariffXref.csv")));
		// Appending a copy of the first line makes one fare tariff appear twice; the file is
		// written under target so data/in stays unchanged.
		xref.add(xref.get(0));
		Files.createDirectories(Paths.get(OUT));
		Files.write(Paths.get(OUT + "tariffXref.csv"), xref);
		SparkSession session = SparkObjects.sparkSession();
		List<String> expected = List.of("DFWYEX1:0000100:00000101", "LHRYEX1:0000100:00000101", "LONYEX1:0000100:00000101", "LONYFLEX:0000100:00000102");
		assertEquals(expected, linked(new RddFareToRecord1Record2Record3DriverMoreRefactoring(text("data/in/fares.txt"), text("data/in/rules.txt"),
				OUT + "tariffXref.csv", 'I', session, SparkObjects.sparkContext()).link(LINK_DATE)));
		// Both drivers must give the same four links, reading the cross-reference with its
		// duplicated line.
		assertEquals(expected, linked(new RddFareToRecord1Record2Record3DriverRefactoredSaveBeforeMajorRefactor(text("data/in/fares.txt"), text("data/in/rules.txt"),
				OUT + "tariffXref.csv", 'I', session, SparkObjects.sparkContext()).link(LINK_DATE)));
		// the drivers were handed the session: collected, they leave it running
		for (int i = 0; i < 3; i++) {
			System.gc();
			System.runFinalization();
		}
		assertFalse(session.sparkContext().isStopped());
	}

	@Test
	void singleFileLinkerWritesTheLinkedFares() throws Exception {
		delete(Paths.get(OUT + "stringLinker"));
		// outputFilename is the only changed setting; the four linked fares are written there, and
		// the YFLEX line carries 0000200.
		settings(UseSparkButJustUseStringObjects3.class, Map.of("outputFilename", OUT + "stringLinker"));
		UseSparkButJustUseStringObjects3.main(new String[0]);
		List<String> lines = outputLines(OUT + "stringLinker");
		assertEquals(4, lines.size());
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("fare=[21,AA,LON,GB,DFW,US,YFLEX,") && l.contains("0000200")));
	}
}
