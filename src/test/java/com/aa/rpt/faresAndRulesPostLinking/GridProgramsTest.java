/*
 * Runs the driver and the stand-alone grid programs against a GigaSpaces space and checks what
 * ends up in it. Before and after every test, the space is emptied, the output folders are deleted
 * and the input creator's settings are cleared, so each test starts from nothing. runDriver
 * switches on only the flags it is given. inGrid reads the stored objects of a type, and amounts
 * turns fares into a map from origin, destination and class to amount, so most checks compare a
 * single map.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import static com.aa.rpt.faresAndRulesUtils.TestSupport.delete;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.emptyGrid;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.grid;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.setStatic;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3Cat14;
import com.aa.rpt.faresAndRulesLinking.FaresAndRulesLinkingDriver;
import com.aa.rpt.faresAndRulesOptimizedForGrid.InternationalFareWithRuleKeys;
import com.aa.rpt.faresAndRulesPreLinking.FaresAndRulesLinkingInputCreatorUsingPojo;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;
import com.j_spaces.core.client.SQLQuery;
import com.seldenex.rfdbpoc.RunDriverUseGridMergeFares;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GridProgramsTest {

	@BeforeAll
	static void headersAsMainSetsThem() throws Exception {
		setStatic(FaresAndRulesLinkingDriver.class, "fareHeaderLine", new SparkHelper().getRddOfStrings("data/in/fares.txt").first());
		setStatic(FaresAndRulesLinkingDriver.class, "rulesHeaderLine", new SparkHelper().getRddOfStrings("data/in/rules.txt").first());
		setStatic(FaresAndRulesLinkingDriver.class, "linkAsOfDate", LocalDate.of(2026, 12, 15));
	}

	@BeforeEach
	@AfterEach
	void emptyGridAndOutputs() throws Exception {
		emptyGrid();
		// The folders that the driver's serialized outputs go to.
		for (String folder : new String[] { "outputDirfares", "outputDirrecord1", "outputDirrecord2", "outputDirrecord3", "outputDirrecord2footnote", "outputDirrecord3cat14", "outputDirlinkedObjects" }) {
			delete(Paths.get(folder));
		}
		settings(FaresAndRulesLinkingInputCreatorUsingPojo.class, Map.of());
	}

	private static void runDriver(String... flags) throws Exception {
		// CSV output is always off. Each named flag is then set to true, and flags that are not
		// named are left out of the map.
		Map<String, String> changed = new HashMap<>(Map.of("outputToCSVFareRule", "false"));
		Arrays.stream(flags).forEach(flag -> changed.put(flag, "true"));
		settings(FaresAndRulesLinkingDriver.class, changed);
		FaresAndRulesLinkingDriver.run(new SparkHelper().getRddOfStrings("data/in/fares.txt"), new SparkHelper().getRddOfStrings("data/in/rules.txt"));
	}

	private static <T> List<T> inGrid(Class<T> type) {
		// readMultiple with a query on the type and no condition returns the objects of that type
		// held in the space.
		return Arrays.asList(grid().readMultiple(new SQLQuery<>(type, null)));
	}

	private static <T> Map<String, Long> amounts(Class<T> type, Function<T, PublishedFare> fare) {
		// Collectors.toMap throws on a duplicate key, so two stored fares with the same origin,
		// destination and class fail the test.
		return inGrid(type).stream().map(fare).collect(Collectors.toMap(f -> f.getOriginCity() + f.getDestinationCity() + f.getFareClassCode(), PublishedFare::getFareAmount));
	}

	/**
	 * The five fares the driver links from the sample files, keyed by route and class.
	 */
	private static final Map<String, Long> LINKED = Map.of("LONDFWYEX1", 50000L, "LHRDFWYEX1", 45000L, "LONDFWBFN", 70000L, "LONDFWYFLEX", 90000L, "DFWLONYEX1", 52000L);

	@Test
	void driverSavesLinkedFaresWithAndWithoutTheTransactionalBean() throws Exception {
		runDriver("saveLinkedDataToGrid");
		assertEquals(LINKED, amounts(PublishedFareAndRules.class, PublishedFareAndRules::getFare));
		emptyGrid();
		// The transactional save path must leave the same contents in the space as the plain one.
		runDriver("saveLinkedDataToGrid", "useGridRddSaveToGridTransactional");
		assertEquals(LINKED, amounts(PublishedFareAndRules.class, PublishedFareAndRules::getFare));
	}

	@Test
	void driverSavesInputAndLinkOptimizedDataToTheGrid() throws Exception {
		runDriver("saveInputDataToGrid");
		// The counts are of fares, Records 1, Records 2, Records 3, footnote Records 2 and
		// category 14 Records 3 from the sample input.
		assertEquals(List.of(9, 4, 2, 2, 2, 1), List.of(inGrid(PublishedFare.class).size(), inGrid(Record1.class).size(), inGrid(Record2.class).size(),
				inGrid(Record3.class).size(), inGrid(Record2Footnote.class).size(), inGrid(Record3Cat14.class).size()));
		emptyGrid();
		runDriver("saveLinkOptimizedDataToGrid");
		// The link-optimized form holds only fares linked through Records 1 and 2. LONDFWBFN,
		// linked only by its footnote, is therefore absent, and only two Records 1 are kept.
		assertEquals(Map.of("LONDFWYEX1", 50000L, "LHRDFWYEX1", 45000L, "LONDFWYFLEX", 90000L, "DFWLONYEX1", 52000L),
				amounts(InternationalFareWithRuleKeys.class, InternationalFareWithRuleKeys::getFare));
		assertEquals(2, inGrid(Record1.class).size());
		// LHR's fare holds its Record 1 key: the lookup string AAYEX110005 plus the sequence
		// number 0000100.
		assertEquals("AAYEX1100050000100", inGrid(InternationalFareWithRuleKeys.class).stream()
				.filter(f -> f.getFare().getOriginCity().equals("LHR")).findFirst().get().getRecord1Key());
	}

	@Test
	void driverMergesPreviousFaresReadFromTheGrid() throws Exception {
		// Takes the second sample fare with its LHR GB origin changed to PAR FR, maps it with a
		// different header line, and stores it in the space as a previous fare.
		PublishedFare previous = new SparkHelper().getRddOfStrings("data/in/fares.txt").filter(line -> !line.startsWith("PIT")).map(line -> new com.aa.rpt.faresAndRules.LineMapper()
				.mapFare(line.replace("LHR  GB", "PAR  FR"), "PIT              261101120000")).collect().get(1);
		grid().write(previous);
		settings(FaresAndRulesLinkingInputCreatorUsingPojo.class, Map.of("readPreviousData", "true"));
		runDriver("readPreviousPojosFromGrid", "readPreviousData", "saveLinkedDataToGrid");
		Map<String, Long> linked = amounts(PublishedFareAndRules.class, PublishedFareAndRules::getFare);
		// With previous data read from the space, the PAR fare is linked as well, carrying LHR's
		// amount of 45000. This gives six linked fares instead of five.
		assertEquals(45000L, linked.get("PARDFWYEX1"));
		assertEquals(6, linked.size());
	}

	@Test
	void driverAppendsNewAndChangedFaresToTheGrid() throws Exception {
		runDriver("saveLinkedDataToGrid");
		// Raises the stored YFLEX amount by 5, so the next run finds it changed.
		grid().change(new SQLQuery<>(PublishedFareAndRules.class, "fare.fareClassCode = 'YFLEX'"), new com.gigaspaces.client.ChangeSet().increment("fare.fareAmount", 5L));
		runDriver("doPricingDeltaAppend");
		List<Long> yflex = inGrid(PublishedFareAndRules.class).stream().filter(fr -> fr.getFare().getFareClassCode().equals("YFLEX"))
				.map(fr -> fr.getFare().getFareAmount()).sorted().collect(Collectors.toList());
		// The append run writes the current YFLEX at 90000 beside the changed one at 90005. It
		// adds nothing for the unchanged fares, so the space holds 6 objects.
		assertEquals(List.of(90000L, 90005L), yflex);
		assertEquals(6, inGrid(PublishedFareAndRules.class).size());
	}

	@Test
	void serializedInputPojosAreWrittenToTheGrid() throws Exception {
		runDriver("saveInputDataSerializedToFileSystem");
		// The program reads the objects the driver serialized to the file system and writes them
		// to the space. Records 2 and footnote Records 2 are not counted here.
		ReadFileSystemSerializedPojosThenWriteToGrid.main(new String[0]);
		assertEquals(List.of(9, 4, 2, 1), List.of(inGrid(PublishedFare.class).size(), inGrid(Record1.class).size(),
				inGrid(Record3.class).size(), inGrid(Record3Cat14.class).size()));
	}

	@Test
	void serializedLinkedFaresFromDallasAreWrittenToTheGridWithTheirAmountsRaised() throws Exception {
		runDriver("saveLinkedDataSerializedToFileSystem");
		ReadFileSystemSerializedInternationalFareAndRulesAndThenUpdateToGridWithModifiledValues.main(new String[0]);
		// Only the fare from DFW is written, its amount raised by 100 from 52000 to 52100.
		assertEquals(Map.of("DFWLONYEX1", 52100L), amounts(InternationalFareWithRuleKeys.class, InternationalFareWithRuleKeys::getFare));
	}

	@Test
	void sparkUpdatesRaiseAmericanFaresToDallas() throws Exception {
		runDriver("saveLinkedDataToGrid", "saveLinkOptimizedDataToGrid");
		UpdateInternationalFareAndRulesUsingInsightEdgeSparkApi.main(new String[0]);
		UpdateInternationalFareWithRuleKeysUsingInsightEdgeSparkApi.main(new String[0]);
		// Both programs raise by 100 the fares whose destination is DFW, and the DFW-LON fare
		// keeps 52000. The link-optimized objects lack the footnote-only BFN fare.
		Map<String, Long> raised = Map.of("LONDFWYEX1", 50100L, "LHRDFWYEX1", 45100L, "LONDFWBFN", 70100L, "LONDFWYFLEX", 90100L, "DFWLONYEX1", 52000L);
		assertEquals(raised, amounts(PublishedFareAndRules.class, PublishedFareAndRules::getFare));
		Map<String, Long> withRuleKeys = new HashMap<>(raised);
		withRuleKeys.remove("LONDFWBFN");
		assertEquals(withRuleKeys, amounts(InternationalFareWithRuleKeys.class, InternationalFareWithRuleKeys::getFare));
	}

	@Test
	void spaceChangesIncrementAndDecrementAmounts() throws Exception {
		runDriver("saveLinkedDataToGrid", "saveLinkOptimizedDataToGrid");
		UpdateSpaceInternationalFareAndRulesUsingGSApi.main(new String[0]);
		UpdateSpaceInternationalFareWithRuleKeysUsingGSApi.main(new String[0]);
		assertEquals(Map.of("LONDFWYEX1", 50100L, "LHRDFWYEX1", 45100L, "LONDFWBFN", 70100L, "LONDFWYFLEX", 90100L, "DFWLONYEX1", 52000L),
				amounts(PublishedFareAndRules.class, PublishedFareAndRules::getFare));
		// The space-change programs raise the linked fares bound for DFW by 100. They lower every
		// link-optimized fare by 100, DFW-LON included.
		assertEquals(Map.of("LONDFWYEX1", 49900L, "LHRDFWYEX1", 44900L, "LONDFWYFLEX", 89900L, "DFWLONYEX1", 51900L),
				amounts(InternationalFareWithRuleKeys.class, InternationalFareWithRuleKeys::getFare));
	}

	@Test
	void mergedFaresReplaceTheFaresInTheGrid() throws Exception {
		// The sample fares without the header line, each mapped without a header.
		List<PublishedFare> fares = new SparkHelper().getRddOfStrings("data/in/fares.txt").filter(line -> !line.startsWith("PIT"))
				.map(line -> new com.aa.rpt.faresAndRules.LineMapper().mapInternationalFare(line)).collect();
		PublishedFare older = fares.get(0);
		older.setFareAmount(1L);
		older.setSequenceNumber("00000");
		PublishedFare onlyInGrid = fares.get(1);
		onlyInGrid.setFareClassCode("OLD");
		grid().write(older);
		grid().write(onlyInGrid);
		settings(RunDriverUseGridMergeFares.class, Map.of("savePojosToGrid", "true"));
		// After the merge, the space holds 10 fares: the nine sample fares, with LON-DFW YEX1 back
		// at 50000, plus the OLD fare that only the space had.
		RunDriverUseGridMergeFares.main(new String[0]);
		Map<String, Long> inGrid = amounts(PublishedFare.class, f -> f);
		assertEquals(10, inGrid.size());
		assertEquals(50000L, inGrid.get("LONDFWYEX1"));
		assertEquals(45000L, inGrid.get("LHRDFWOLD"));
	}
}
