/*
 * Tests that fares and rule records read from text files are merged with earlier records and
 * linked into fare-with-rules objects in Spark Datasets, both through RunDriverDataset and by
 * calling the input creator and linker directly. Helpers turn files or in-memory lines into
 * Datasets and index linked results by origin city plus fare class. Tests that call the driver's
 * main first write settings and clear the output folder or grid they check. The grid test runs
 * main twice, so the second run reads what the first saved.
 */
package com.seldenex.rfdbpoc.datasetlinking;

import static com.aa.rpt.faresAndRulesUtils.TestSupport.delete;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.emptyGrid;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.grid;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.outputLines;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3Cat14;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;
import com.j_spaces.core.client.SQLQuery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.junit.jupiter.api.Test;

class DatasetLinkingTest {

	/**
	 * One parser shared by every test; its map methods turn a single text line into a record bean.
	 */
	private static final LineMapper LM = new LineMapper();

	/**
	 * Spark reads the file as a Dataset with one row per line.
	 */
	private static Dataset<String> text(String file) {
		return SparkObjects.sparkSession().read().textFile(file);
	}

	/**
	 * Lets a test edit lines in memory and feed them in where a file Dataset would go.
	 */
	private static Dataset<String> lines(List<String> lines) {
		return SparkObjects.sparkSession().createDataset(lines, Encoders.STRING());
	}

	/**
	 * Reads the whole file on the driver and keeps only lines starting with the given record code,
	 * such as "1" for Record 1. The bean encoder then builds the Dataset. A missing file throws
	 * IOException, and no matching line gives an empty Dataset.
	 */
	private static <T> Dataset<T> records(String file, String start, Function<String, T> mapper, Class<T> type) throws IOException {
		List<T> records = Files.readAllLines(Paths.get(file)).stream().filter(l -> l.startsWith(start)).map(mapper).collect(Collectors.toList());
		return SparkObjects.sparkSession().createDataset(records, Encoders.bean(type));
	}

	private static Map<String, PublishedFareAndRules> byFare(List<PublishedFareAndRules> linked) {
		// The key is origin city plus fare class, so LON and YEX1 give "LONYEX1". toMap throws on
		// a duplicate key, so each test also fails if a fare is linked twice.
		return linked.stream().collect(Collectors.toMap(fr -> fr.getFare().getOriginCity() + fr.getFare().getFareClassCode(), fr -> fr));
	}

	@Test
	void datasetLinkingLinksFaresToRecord1Record2AndRecord3s() {
		// Runs the whole driver pipeline on the current fares and rules files only.
		Map<String, PublishedFareAndRules> linked = byFare(RunDriverDataset.run(SparkObjects.sparkSession(), SparkObjects.sparkContext(),
				text("data/in/fares.txt"), text("data/in/rules.txt")).collectAsList());
		// MEX1's Record 1 has expired, BFN, BGX and YLOW have none
		assertEquals(List.of("DFWYEX1", "LHRYEX1", "LONQEX2", "LONYEX1", "LONYFLEX"), linked.keySet().stream().sorted().collect(Collectors.toList()));
		PublishedFareAndRules yex1 = linked.get("LONYEX1");
		assertEquals("AAYEX110005", yex1.getRecord1().getFareLookupString());
		assertEquals("0000100", yex1.getRecord2().getSequenceNumber());
		assertEquals("00000101", yex1.getRecord2().getRecord3List().get(0).getTableNumber());
		assertEquals("0000200", linked.get("LONYFLEX").getRecord2().getSequenceNumber());
		assertEquals("00000102", linked.get("LONYFLEX").getRecord2().getRecord3List().get(0).getTableNumber());
		// A fare stays linked even without a Record 1.
		assertNull(linked.get("LONQEX2").getRecord1());
	}

	@Test
	void datasetMergeKeepsTheNewestAndDropsCancelsAndRecordsOutOfDate() throws IOException {
		// Previous fares and Record 1, 2 and 3 Datasets, then current fares, current rules and the
		// date used to judge which records are out of date.
		DatasetFaresAndRulesLinkingInputCreatorUsingPojo inputCreator = new DatasetFaresAndRulesLinkingInputCreatorUsingPojo(
				records("data/in/previousFares.txt", "0", LM::mapInternationalFare, PublishedFare.class),
				records("data/in/previousRules.txt", "1", LM::mapRecord1, Record1.class),
				records("data/in/previousRules.txt", "2", LM::mapRecord2, Record2.class),
				records("data/in/previousRules.txt", "3", LM::mapRecord3, Record3.class),
				text("data/in/fares.txt"), text("data/in/rules.txt"), LocalDate.of(2026, 12, 15));
		// The key adds the sequence to origin and class, so LON YEX1 at sequence 00002 gives
		// "LONYEX100002".
		List<String> fares = inputCreator.createFaresInput().collectAsList().stream()
				.map(f -> f.getOriginCity() + f.getFareClassCode() + f.getSequenceNumber()).sorted().collect(Collectors.toList());
		// LON YEX1 at a higher sequence replaces the current one, LHR YEX1 is dropped by its X change tag, PAR YEX1 is added
		assertEquals(List.of("DFWYEX100001", "LONBFN00001", "LONBGX00001", "LONMEX100001", "LONQEX200001", "LONYEX100002", "LONYFLEX00001", "LONYLOW00001", "PARYEX100001"), fares);
		// YFLEX is cancelled, MEX1 has expired
		assertEquals(List.of("QEX2", "YEX1"), inputCreator.createRecord1Input().collectAsList().stream().map(Record1::getFareClassCode).sorted().collect(Collectors.toList()));
		// the update (action 3) replaces the add
		assertEquals(List.of("20000200", "30000100"), inputCreator.createRecord2Input().collectAsList().stream()
				.map(r2 -> r2.getAction() + r2.getSequenceNumber()).sorted().collect(Collectors.toList()));
		// Every Record 3 table survives the merge.
		assertEquals(List.of("00000101", "00000102", "00000103"), inputCreator.createRecord3Input().collectAsList().stream().map(Record3::getTableNumber).sorted().collect(Collectors.toList()));
	}

	@Test
	void footnoteAndCategory14InputsMergeWithThePreviousOnes() throws IOException {
		List<String> current = Files.readAllLines(Paths.get("data/in/int/subFootnotes.txt"));
		// Extra current lines are derived from existing ones by rewriting their leading characters
		// or a code inside. The merge then sees changed versions of known footnotes and tables
		// without separate fixture files.
		String fUpdate = Files.readAllLines(Paths.get("data/in/int/footnotes.txt")).get(1).replaceFirst("^22", "23");
		String cancelOnly = current.get(1).replace("AA K  014", "AA L  014").replaceFirst("^22", "21");
		String gCancel = Files.readAllLines(Paths.get("data/in/int/footnotes.txt")).get(2).replaceFirst("^22", "21");
		// Nulls fill the slots for inputs this test does not read.
		DatasetFaresAndRulesLinkingInputCreatorUsingPojo inputCreator = new DatasetFaresAndRulesLinkingInputCreatorUsingPojo(null, null, null,
				records("data/in/int/footnotes.txt", "2", LM::mapRecord2Footnote, Record2Footnote.class), null,
				records("data/in/int/footnotes.txt", "3", LM::mapRecord3Cat14, Record3Cat14.class), null,
				lines(List.of(current.get(0), current.get(1), fUpdate, cancelOnly, gCancel, current.get(2), current.get(3))));
		// the current file cancels G
		assertEquals(List.of("2H", "2K", "3F"), inputCreator.createRecord2FootnoteInput().collectAsList().stream()
				.map(fn -> fn.getAction() + fn.getFootNoteCode()).sorted().collect(Collectors.toList()));
		// the current file cancels table 202 and adds 203
		assertEquals(List.of("00000201", "00000203"), inputCreator.createRecord3Cat14Input().collectAsList().stream()
				.map(Record3Cat14::getTableNumber).sorted().collect(Collectors.toList()));
	}

	@Test
	void linksAsOfTheLinkDate() throws IOException {
		// Record 2 0000050 of rule 1000 ended on 30 June 2025, as did MEX1's Record 1
		List<String> rules = new ArrayList<>(Files.readAllLines(Paths.get("data/in/rules.txt")));
		// Copies the Record 2 line at index 5 with another sequence and the shorter end given
		// above. The two Record 2s of the rule then differ only in sequence and validity.
		rules.add(rules.get(5).replace("0000100", "0000050").replace("240101999999", "240101250630"));
		// Builds the same inputs for any date, so only the date changes between the two checks.
		Function<LocalDate, DatasetFaresAndRulesLinkingInputCreatorUsingPojo> inputs = date -> new DatasetFaresAndRulesLinkingInputCreatorUsingPojo(null, null, null, null,
				text("data/in/fares.txt"), lines(rules), date);
		// By this date the added Record 2 is out of date, so only 0000100 and 0000200 remain.
		assertEquals(List.of("0000100", "0000200"), inputs.apply(LocalDate.of(2026, 12, 15)).createRecord2Input().collectAsList().stream()
				.map(Record2::getSequenceNumber).sorted().collect(Collectors.toList()));
		// On this date the added Record 2 and MEX1's Record 1 are both still in effect. The same
		// date goes to the input creator and to doLink.
		LocalDate linkDate = LocalDate.of(2025, 6, 1);
		DatasetFaresAndRulesLinkingInputCreatorUsingPojo in = inputs.apply(linkDate);
		Map<String, PublishedFareAndRules> linked = byFare(new DatasetOfPojosFareToRulesLinker(SparkObjects.sparkSession(), SparkObjects.sparkContext(),
				in.createRecord1Input(), in.createRecord2Input(), in.createRecord3Input(), in.createFaresInput()).doLink(linkDate).collectAsList());
		// The still-valid lower sequence 0000050 is linked rather than 0000100.
		assertEquals("0000050", linked.get("LONYEX1").getRecord2().getSequenceNumber());
		assertNotNull(linked.get("LONMEX1").getRecord1());
	}

	@Test
	void linkedFaresAreWrittenToTheOutputFolder() throws Exception {
		// Clears earlier output so the check sees only this run's files.
		delete(Paths.get("target/test-out/dataset"));
		settings(RunDriverDataset.class, Map.of("outputDir", "target/test-out/dataset"));
		RunDriverDataset.main(new String[0]);
		// Output lines are matched by a comma-separated field equal to YFLEX.
		assertTrue(outputLines("target/test-out/dataset").stream().anyMatch(l -> l.contains(",YFLEX,")));
	}

	@Test
	void savedPojosAreMergedByTheNextRun() throws Exception {
		// Starts from an empty grid so the counts below reflect one run.
		emptyGrid();
		settings(RunDriverDataset.class, Map.of("savePojosToGrid", "true"));
		RunDriverDataset.main(new String[0]);
		// Counts of linked fares, Record 1s, Record 2s, Record 3s and fares, in that order.
		assertEquals(List.of(5, 3, 2, 2, 9), List.of(inGrid(PublishedFareAndRules.class).size(), inGrid(Record1.class).size(),
				inGrid(Record2.class).size(), inGrid(Record3.class).size(), inGrid(PublishedFare.class).size()));
		// The fourth previous-fares line is written straight to the grid, so only the grid holds
		// it when the second run reads previous records from there.
		PublishedFare onlyInGrid = LM.mapInternationalFare(Files.readAllLines(Paths.get("data/in/previousFares.txt")).get(3));
		grid().write(onlyInGrid);
		settings(RunDriverDataset.class, Map.of("savePojosToGrid", "true", "readPreviousPojosFromGrid", "true"));
		RunDriverDataset.main(new String[0]);
		// The second run links the fare it found only in the grid exactly once.
		assertEquals(1, inGrid(PublishedFareAndRules.class).stream().filter(fr -> fr.getFare().getOriginCity().equals("PAR")).count());
		assertEquals(11, inGrid(PublishedFareAndRules.class).size());
	}

	private static <T> List<T> inGrid(Class<T> type) {
		// A null where-clause matches every stored entry of the class.
		return Arrays.asList(grid().readMultiple(new SQLQuery<>(type, null)));
	}
}
