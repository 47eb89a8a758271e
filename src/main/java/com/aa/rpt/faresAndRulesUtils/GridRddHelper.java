package com.aa.rpt.faresAndRulesUtils;

import com.j_spaces.core.client.SQLQuery;

import java.util.Arrays;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;

import scala.reflect.ClassTag;
import scala.reflect.ClassTag$;

/**
 * Saves RDDs to the data grid and reads the grid's entries of a class back as an RDD. The space is the one
 * that the spaceURL property names.
 */
public class GridRddHelper {

	static GigaSpace gigaSpace() {
		String spaceURL = ResourceBundle.getBundle("faresAndRules").getString("spaceURL");
		return new GigaSpaceConfigurer(new UrlSpaceConfigurer(spaceURL)).create();
	}

	public static <T> ClassTag<T> getClassTag(Class<T> c) {
		return ClassTag$.MODULE$.apply(c);
	}

	/**
	 * Writes every element of the RDD to the grid, replacing the entries with the same space id.
	 */
	public static <T> void saveToGrid(JavaRDD<T> rdd, ClassTag<T> tag) {
		GigaSpace gigaSpace = gigaSpace();
		rdd.collect().forEach(gigaSpace::write);
	}

	/**
	 * The grid's entries of the tag's class as they are now.
	 */
	@SuppressWarnings("unchecked")
	public static <T> JavaRDD<T> getGridRdd(ClassTag<?> tag) {
		Object[] entries = gigaSpace().readMultiple(new SQLQuery<>(tag.runtimeClass(), null));
		return SparkObjects.sparkContext().parallelize(Arrays.asList((T[]) entries));
	}
}
