/*
 * Checks MatchExecutor with a matching function supplied by the caller, and MapperToRdd with both
 * the project's LineMapper and a Spring Batch line mapper from applicationContext.xml.
 */
package com.seldenex.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class MatchAndMapTest {

	@Test
	void matchExecutorAppliesTheCallersFunction() {
		Fare fare = new Fare();
		fare.setFareClassCode("YEX1");
		Record1 record1 = new LineMapper().mapRecord1("12005AA 1000YEX1");
		// The function compares fare class codes, so the result turns from true to false once the
		// fare's class changes from YEX1 to QEX2.
		MatchingFunction sameFareClass = (f, r1) -> f.getFareClassCode().equals(r1.getFareClassCode());
		assertTrue(MatchExecutor.match(fare, record1, sameFareClass));
		fare.setFareClassCode("QEX2");
		assertFalse(MatchExecutor.match(fare, record1, sameFareClass));
	}

	@Test
	void linesBecomeAnRddOfRecordsWithEitherMapper() throws Exception {
		// subList(1, 10) skips the first line and keeps the next nine, which is the count expected
		// back from the RDD.
		List<String> lines = Files.readAllLines(Paths.get("data/in/fares.txt")).subList(1, 10);
		List<PublishedFare> fares = new MapperToRdd<PublishedFare>().mapToRdd(SparkObjects.sparkContext(), lines.stream(), new LineMapper()).collect();
		assertEquals(9, fares.size());
		assertEquals("YEX1", fares.get(0).getFareClassCode());

		// try-with-resources closes the Spring context even when an assertion inside fails.
		try (ClassPathXmlApplicationContext spring = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			@SuppressWarnings("unchecked")
			DefaultLineMapper<Record1> record1LineMapper = spring.getBean("record1LineMapper", DefaultLineMapper.class);
			List<Record1> record1s = new MapperToRdd<Record1>().mapToRdd(SparkObjects.sparkContext(),
					Files.readAllLines(Paths.get("data/in/rules.txt")).subList(1, 5).stream(), record1LineMapper).collect();
			assertEquals(List.of("MEX1", "QEX2", "YEX1", "YFLEX"), record1s.stream().map(Record1::getFareClassCode).sorted().collect(Collectors.toList()));
			// a line the mapper cannot read becomes null
			assertNull(new MapperToRdd<Record1>().mapToRdd(SparkObjects.sparkContext(), List.of("1x").stream(), record1LineMapper).first());
		}
	}
}
