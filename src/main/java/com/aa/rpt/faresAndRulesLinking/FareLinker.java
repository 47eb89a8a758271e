/*
 * Abstract Spark linker base: subclasses assign the protected RDD, and the getter returns it
 * unchanged, null until assigned.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.PublishedFareAndRules;

import java.io.Serializable;

import org.apache.spark.api.java.JavaRDD;

public abstract class FareLinker implements Linker, Serializable{

	protected JavaRDD<PublishedFareAndRules> linkedFaresAndRules;
	
	@Override
	public JavaRDD<PublishedFareAndRules> getLinkedFaresAndRules(){
		return this.linkedFaresAndRules;
	}


}
