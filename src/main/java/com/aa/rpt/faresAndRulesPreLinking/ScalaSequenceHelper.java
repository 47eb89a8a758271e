/*
 * Turns the fields that Spark's bean encoder finds on a class into a Scala Seq of Column objects,
 * for Spark calls taking Seq<Column>. The names are copied into a mutable list, any given names
 * are removed, and each remaining name becomes a Column.
 */
package com.aa.rpt.faresAndRulesPreLinking;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Encoders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class ScalaSequenceHelper {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    static
    {
        logger.info("Completed initializing logger");
    }

    public static Seq<Column> getColumnsNamesScalaSeqForClass(final Class javaClass,
                                                              final String... optionalFieldsToRemove){
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, so remove
        // would throw UnsupportedOperationException.
        List<String> fieldNames = new ArrayList(Arrays.asList(Encoders.bean(javaClass).schema().fieldNames()));
        if(optionalFieldsToRemove.length != 0) {
            logger.info("removing fields from list:" + Arrays.asList(optionalFieldsToRemove));
            // List.remove(Object) drops only the first equal name and returns false for a name
            // absent from the schema, so such names are logged and otherwise ignored.
            Arrays.asList(optionalFieldsToRemove).stream().
                    forEach(s -> logger.info("return from remove:" + fieldNames.remove(s)));
        }
        logger.info("fieldnames:" + fieldNames.toString());
        return JavaConversions.asScalaBuffer(fieldNames.stream()
                .map(Column::new)
                .collect(Collectors.toList()))
                .toSeq();
    }
}
