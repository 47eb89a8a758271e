/*
 * Turns a stream of text lines into a Spark RDD by mapping each line to an object on the driver
 * and then parallelizing the resulting list.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;

public class MapperToRdd<T> {
	
	public JavaRDD<T> mapToRdd(JavaSparkContext sc, Stream<String> streamOfStrings, DefaultLineMapper<T> lm) {
		
		List<T> mappedList = streamOfStrings.map(line -> {
			try {
				// Every line is passed line number 1. Any exception yields a null element instead
				// of stopping the mapping.
				return lm.mapLine(line, 1);
			}
			catch(Exception e) {
				return null;
			}
		}).collect(Collectors.toList());
		return sc.parallelize(mappedList);
	}

	public JavaRDD<PublishedFare> mapToRdd(JavaSparkContext sc, Stream<String> streamOfStrings, LineMapper lm) {
		
		List<PublishedFare> mappedList = streamOfStrings.map(line -> {
			// Unlike the overload above, an exception from mapInternationalFare propagates to the
			// caller.
			return lm.mapInternationalFare(line);
		}).collect(Collectors.toList());
		return sc.parallelize(mappedList);
	}
	
}
