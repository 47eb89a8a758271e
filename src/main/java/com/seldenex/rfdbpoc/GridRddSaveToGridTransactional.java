package com.seldenex.rfdbpoc;

import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.openspaces.core.GigaSpace;

import scala.reflect.ClassTag;

/**
 * Saves an RDD to the grid all at once: the elements are gathered first and only then written, so a failure
 * while computing the RDD leaves the grid unchanged. The grid comes from the Spring context.
 */
public class GridRddSaveToGridTransactional {

	private GigaSpace gigaSpace;

	public void setGigaSpace(GigaSpace gigaSpace) {
		this.gigaSpace = gigaSpace;
	}

	public <T> void saveToGridTransactional(JavaRDD<T> rdd, ClassTag<T> tag) {
		List<T> entries = rdd.collect();
		synchronized (GigaSpace.class) {
			entries.forEach(gigaSpace::write);
		}
	}
}
