/*
 * Runs Spark SQL, Dataset and Spring Batch programs through main and checks the fares they write
 * to CSV folders, log, or put in the grid. Output folders are deleted around every test, and each
 * CSV folder is read through matched as origin, destination and fare class joined into one sorted
 * string.
 */
package com.seldenex.rfdbpoc;

import static com.aa.rpt.faresAndRulesUtils.TestSupport.delete;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.grid;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.emptyGrid;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.logged;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.outputLines;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.setStatic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;
import com.j_spaces.core.client.SQLQuery;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class SparkSqlProgramsTest {

	private static final String[] OUTPUTS = { "output", "internationaloutput", "internationaloutput2", "domesticoutput" };

	/**
	 * Both annotations sit on one method: it clears the four folders before a test, so old part
	 * files cannot pass it, and after, so none are left behind.
	 */
	@BeforeEach
	@AfterEach
	void noOutputs() throws Exception {
		for (String folder : OUTPUTS) {
			delete(Paths.get(folder));
		}
	}

	/** The fares of a CSV output: origin, destination and fare class; the header line is left out. */
	private static List<String> matched(String folder, int origin, int destination, int fareClass) throws Exception {
		// Only lines starting with "AA," are kept, which drops the header; the column numbers
		// follow each output's layout, so output uses 8, 1 and 5 while the others use 1, 2 and 3,
		// and fields DFW, LON and YEX1 give DFWLONYEX1.
		return outputLines(folder).stream().filter(l -> l.startsWith("AA,")).map(l -> l.split(","))
				.map(f -> f[origin] + f[destination] + f[fareClass]).sorted().collect(Collectors.toList());
	}

	// MEX1's Record 1 has expired, and BFN, BGX and YLOW have no Record 1
	private static final List<String> INTERNATIONAL = List.of("DFWLONYEX1", "LHRDFWYEX1", "LONDFWQEX2", "LONDFWYEX1", "LONDFWYFLEX");

	@Test
	void faresThatMatchRecord1AreWrittenAndLogged() throws Exception {
		PerformanceQuestions3.main(new String[0]);
		assertEquals(INTERNATIONAL, matched("output", 8, 1, 5));
		List<String> logged = logged(() -> PerformanceQuestions4UsingDataSetApiAndInternationFairObject.main(new String[0]));
		// The substring drops the 24-character prefix "stuff 4: fareClassCode: " and the last two
		// characters of each message, leaving the bare fare class such as YEX1.
		assertEquals(List.of("QEX2", "YEX1", "YEX1", "YEX1", "YFLEX"), logged.stream().filter(l -> l.startsWith("stuff 4: fareClassCode: "))
				.map(l -> l.substring(24, l.length() - 2)).sorted().collect(Collectors.toList()));
	}

	@Test
	void internationalFaresOfBothFilesAreMatched() throws Exception {
		PerformanceQuestions5UsingDataSetApiAndInternationFairObject.main(new String[0]);
		assertEquals(INTERNATIONAL, matched("internationaloutput", 1, 2, 3));
		assertEquals(List.of("LONDFWYFLEX"), matched("internationaloutput2", 1, 2, 3));
	}

	@Test
	void domesticFaresAreMatched() throws Exception {
		PerformanceQuestions6UsingDataSetApiAndDomesticFareObject.main(new String[0]);
		// MEX1's Record 1 has expired, and QDOM has none
		assertEquals(List.of("DFWNYCYEX1"), matched("domesticoutput", 1, 2, 3));
		// The folder is cleared between the two programs, since both write domesticoutput and the
		// second run's lines would otherwise be read together with the first's.
		delete(Paths.get("domesticoutput"));
		PerformanceQuestions7UsingDataSetApiAndDomesticAndInternationalFareObject.main(new String[0]);
		assertEquals(List.of("DFWNYCYEX1"), matched("domesticoutput", 1, 2, 3));
		assertEquals(INTERNATIONAL, matched("internationaloutput", 1, 2, 3));
	}

	@Test
	void springBatchMappedFaresThatMatchRecord1GoToTheGrid() throws Exception {
		// Deleting the stub folder empties the grid first, so the single YEX1 read back was
		// written by this run.
		emptyGrid();
		List<String> lines = logged(() -> SparkCreateRDDFromFareUsingSpringBatchLineMapperExample.main(new String[0]));
		assertTrue(lines.contains("stuff3, result set size:1"));
		// The query has no condition, so the list holds every Fare object in the grid.
		assertEquals(List.of("YEX1"), Arrays.stream(grid().readMultiple(new SQLQuery<>(Fare.class, null))).map(Fare::getFareClassCode).collect(Collectors.toList()));
	}

	@Test
	void fareAndRecord1DatasetsAreJoined() throws Exception {
		delete(Paths.get("target/test-out/gridWithDataSet"));
		// setStatic replaces the program's outputDir field before main runs, so the joined rows go
		// to a folder this test clears.
		setStatic(RunDriverUseGridWithDataSet.class, "outputDir", "target/test-out/gridWithDataSet");
		RunDriverUseGridWithDataSet.main(new String[0]);
		List<String> joined = outputLines("target/test-out/gridWithDataSet");
		// Six joined rows are expected, and none for YLOW or BFN, which have no Record 1.
		assertEquals(6, joined.size());
		assertTrue(joined.stream().anyMatch(l -> l.startsWith("[AA,YEX1,1000,5,") && l.contains("DFW")));
		assertTrue(joined.stream().noneMatch(l -> l.contains("YLOW") || l.contains("BFN")));
	}

	@Test
	void springLineMappersReadTheLayoutsOfLineMapper() throws Exception {
		ClassPathXmlApplicationContext spring = new ClassPathXmlApplicationContext("applicationContext.xml");
		LineMapper lm = new LineMapper();
		String fareLine = Files.readAllLines(Paths.get("data/in/fares.txt")).get(1);
		PublishedFare fare = (PublishedFare) spring.getBean("internationalFareLineMapper", DefaultLineMapper.class).mapLine(fareLine, 1);
		// The tariff number is set on the Spring-mapped fare before comparing, so the two mappers'
		// fares must agree through toString once it is 5.
		fare.setRuleTariffNumber(5);
		assertEquals(lm.mapInternationalFare(fareLine).toString(), fare.toString());
		for (String record1Line : Files.readAllLines(Paths.get("data/in/rules.txt")).subList(1, 5)) {
			assertEquals(lm.mapRecord1(record1Line).toString(), spring.getBean("record1LineMapper", DefaultLineMapper.class).mapLine(record1Line, 1).toString());
		}
		// Each remaining Spring mapper bean is compared with the matching LineMapper method
		// through toString on the same input line.
		assertEquals(lm.mapLocation("DFW,DFW,TX,US,1,110").toString(), spring.getBean("locationLineMapper", DefaultLineMapper.class).mapLine("DFW,DFW,TX,US,1,110", 1).toString());
		assertEquals(lm.mapFareToRuleCrossReference("21,5").toString(), spring.getBean("tariffCrossReferenceLineMapper", DefaultLineMapper.class).mapLine("21,5", 1).toString());
		Fare domestic = (Fare) spring.getBean("usAndCanadaFareLineMapper", DefaultLineMapper.class).mapLine(Files.readAllLines(Paths.get("data/in/domesticFares.txt")).get(1), 1);
		assertEquals("31,AA,DFW,NYC,YEX1,1000,240101,999999,30000,00001,0", domestic.toString());
		spring.close();
	}
}
