package com.aa.rpt.faresAndRulesUtils;

import com.j_spaces.core.client.SQLQuery;

import java.util.Arrays;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.openspaces.core.GigaSpace;

/**
 * Saves bean Datasets to the data grid and reads the grid's entries of a class back as a bean Dataset.
 */
public class GridDatasetHelper {

	public static <T> Dataset<T> readDataset(SparkSession sparkSession, Class<T> c) {
		T[] entries = GridRddHelper.gigaSpace().readMultiple(new SQLQuery<>(c, null));
		return sparkSession.createDataset(Arrays.asList(entries), Encoders.bean(c));
	}

	public static <T> void saveDatasetToGrid(Dataset<T> ds, Class<T> c) {
		GigaSpace gigaSpace = GridRddHelper.gigaSpace();
		ds.collectAsList().forEach(gigaSpace::write);
	}
}
