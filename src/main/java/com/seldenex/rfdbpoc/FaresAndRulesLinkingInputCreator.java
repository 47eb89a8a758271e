/*
 * Builds Spark RDD inputs for linking by merging a current and a previous fixed-width text RDD and
 * keeping one line per key. For fares and for each rule record type, the two RDDs are unioned and
 * filtered to one record kind. The lines are then grouped by a key cut from fixed columns, and the
 * greatest line under a type-specific ordering is kept. Kept lines that are flagged for removal
 * are dropped. When the previous RDD is empty, only the filtered current lines are returned.
 * createFaresInput replaces both fare fields with their carrier-filtered forms, so getSubHeader
 * called afterwards sees only lines that passed that filter.
 */
package com.seldenex.rfdbpoc;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class FaresAndRulesLinkingInputCreator {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	private static ResourceBundle faresAndRulesProperties;
	
	JavaRDD<String> previousFaresTextRdd;
	JavaRDD<String> previousRulesTextRdd;
	JavaRDD<String> currentFaresTextRdd;
	JavaRDD<String> currentRulesTextRdd;
	
	private static String carrier;

	static {
		logger.info("Completed initializing logger");
		// A missing faresAndRules bundle throws MissingResourceException during class
		// initialization. A missing carrierToLink key leaves carrier empty, which makes every
		// carrier filter keep all lines.
		faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
		if(faresAndRulesProperties.containsKey("carrierToLink")) {
			carrier = faresAndRulesProperties.getString("carrierToLink").trim();
			logger.info("carrierToLink:" + carrier);
		}
		else {
			carrier = "";
		}
		logger.info("!carrierToLink:" + carrier);		
	}
	
	public FaresAndRulesLinkingInputCreator(JavaRDD<String> previousFaresTextRdd,
			JavaRDD<String> previousRulesTextRdd,
			JavaRDD<String> currentFaresTextRdd,
			JavaRDD<String> currentRulesTextRdd) {
		this.previousFaresTextRdd = previousFaresTextRdd;
		this.previousRulesTextRdd = previousRulesTextRdd;
		this.currentFaresTextRdd = currentFaresTextRdd;
		this.currentRulesTextRdd = currentRulesTextRdd;
	}
	
	public JavaRDD<String> createFaresInput() {
		// Reassigns the field, so a second call filters an already filtered RDD, and getSubHeader
		// later reads from the filtered lines.
		currentFaresTextRdd = currentFaresTextRdd.filter(filterByAirlineCode());
		// This path returns the current lines without grouping and without removing the PIT line,
		// since the header filter is applied only in the merge below.
		if((previousFaresTextRdd == null) || (previousFaresTextRdd.isEmpty())) {
			logger.info("previousFaresDataset.count is 0, so input will be taken only from current input files");
			return currentFaresTextRdd;
		}
		
		previousFaresTextRdd = previousFaresTextRdd.filter(filterByAirlineCode());

		// one line per fare key: the one with the highest value in columns 249-254, unless flagged "X"
		return currentFaresTextRdd
				.union(previousFaresTextRdd)
				.filter(filterOutFareHeader())
				.groupBy(value -> {
					// Key is columns 1-27 plus columns 246-248; lines from both RDDs that share it
					// compete for a single slot.
					return value.substring(1, 28)+value.substring(246,249);
				})
				.map(value1 -> {
					return StreamSupport
							.stream(value1._2.spliterator(),
									false)
							.max(Comparator
									.comparing(ft -> {
										// The value is compared as a string, so "12345" beats
										// "09999"; equal-width digit strings order like numbers.
										return ft.substring(249,254);
									}));
				})
				.filter(Optional::isPresent)
				.map(value -> {
					return value.get();
				})
				.filter(value -> {
					return !value.substring(271,272).equals("X");
				});
	}

	
	private Function<String, Boolean> filterByAirlineCode() {
		return value -> {
			// Keeps a line when no carrier is set, or when columns 3-5, trimmed, sort at or before
			// carrier. With carrier "BA", "AA" and "BA" pass and "CX" is dropped.
			return ((carrier == null) || (carrier.trim().length() == 0) || (value.substring(3,6).trim().compareTo(carrier) <= 0));
		};
	}

	
	private Function<String, Boolean> filterOutFareHeader() {
		return value -> {
			// Lines starting with PIT are the ones getSubHeader returns as the header.
			return !value.startsWith("PIT");
		};
	}
	
	public JavaRDD<String> createRecord1Input() {
		
		if((previousRulesTextRdd == null) || (previousRulesTextRdd.isEmpty())) {
			logger.info("previousRecord1Dataset.count is 0, so input will be taken only from current input files");
			// All current type-1 lines are returned here, including those with action code 1,
			// which the merge path would discard.
			return currentRulesTextRdd.filter(value -> value.startsWith("1"));
		}
		
		return currentRulesTextRdd
				.union(previousRulesTextRdd)
				.filter(value -> {
					return value.startsWith("1");
				})
				.groupBy(value -> {
					// Key is columns 2-19 plus columns 28-34.
					return value.substring(2, 20)+value.substring(28, 35);
				})
				.map(value -> {
					return StreamSupport
							.stream(value._2.spliterator(),
									false)
							.max(Comparator
									.comparing(rt -> {
										// Ranks by mapped letter first, then by columns 64-69.
										// Letters sort A < C < U, so action code 3 beats 1, and 1
										// beats 2. For example, a group with codes 2 and 1 keeps
										// the code-1 line, which the last filter then removes,
										// leaving nothing for that key.
										return new String[]{ruleActionCodeNumberToActionCodeLetterMap.get(rt.substring(1,2)), rt.substring(64,70)};
									},(sa1,sa2) -> {
											if(!sa1[0].equals(sa2[0]))
												return sa1[0].compareTo(sa2[0]);
											return sa1[1].compareTo(sa2[1]);
									}));
				})
				.filter(Optional::isPresent)
				.map(value -> {
					return value.get();
				})
				.filter(value -> {
					// A winner with action code 1 (letter C) is discarded instead of emitted.
					return !value.substring(1,2).equals("1");
				});
		
	}

	/**
	 * Maps the action code at column 1 to a letter whose alphabetical order ranks competing
	 * versions of a line.
	 */
	static final Map<String, String> ruleActionCodeNumberToActionCodeLetterMap = Arrays.stream(new String[][] {
		{"1", "C"},
	    {"2", "A"},
	    {"3", "U"}
	}).collect(Collectors.toMap(kv->kv[0], kv->kv[1]));

	
	public JavaRDD<String> createRecord2Input() {
		
		if((previousRulesTextRdd.isEmpty())) {
			logger.info("previousRecord1Dataset.count is 0, so input will be taken only from current input files");
			return currentRulesTextRdd.filter(value -> value.startsWith("2"));
		}
		
		return currentRulesTextRdd
				.union(previousRulesTextRdd)
				.filter(value -> {
					return value.startsWith("2");
				})
				.groupBy(value -> {
					// Key is columns 2-14 plus columns 23-29; ties on the action letter are broken
					// by columns 80-85.
					return value.substring(2, 15)+value.substring(23, 30);
				})
				.map(value -> {
					return StreamSupport
							.stream(value._2.spliterator(),
									false)
							.max(Comparator
									.comparing(rt -> {
										return new String[]{ruleActionCodeNumberToActionCodeLetterMap.get(rt.substring(1,2)), rt.substring(80,86)};
									},(sa1,sa2) -> {
											if(!sa1[0].equals(sa2[0]))
												return sa1[0].compareTo(sa2[0]);
											return sa1[1].compareTo(sa2[1]);
									}));
				})
				.filter(Optional::isPresent)
				.map(value -> {
					return value.get();
				})
				.filter(value -> {
					return !value.substring(1,2).equals("1");
				});
		
	}

	public JavaRDD<String> createRecord3Input() {
		
		if((previousRulesTextRdd.isEmpty())) {
			logger.info("previousRecord1Dataset.count is 0, so input will be taken only from current input files");
			// Only type-3 lines whose columns 2-4 read 005 take part.
			return currentRulesTextRdd.filter(value -> value.startsWith("3") && value.substring(2,5).equals("005"));
		}
		
		return currentRulesTextRdd
				.union(previousRulesTextRdd)
				.filter(value -> {
					return value.startsWith("3") && value.substring(2,5).equals("005");
				})
				.groupBy(value -> {
					// Grouped by columns 5-12 alone and ranked by action letter only, so lines
					// with the same letter tie.
					return value.substring(5, 13);
				})
				.map(value -> {
					return StreamSupport
							.stream(value._2.spliterator(),
									false)
							.max(Comparator
									.comparing(rt -> {
										return ruleActionCodeNumberToActionCodeLetterMap.get(rt.substring(1,2));
									}));
				})
				.filter(Optional::isPresent)
				.map(value -> {
					return value.get();
				})
				.filter(value -> {
					return !value.substring(1,2).equals("1");
				});
		
	}

	public JavaRDD<String> createRecord3Cat14Input() {
		
		if((previousRulesTextRdd.isEmpty())) {
			logger.info("previousRecord1Dataset.count is 0, so input will be taken only from current input files");
			// Same as createRecord3Input, but for type-3 lines whose columns 2-4 read 014.
			return currentRulesTextRdd.filter(value -> value.startsWith("3") && value.substring(2,5).equals("014"));
		}
		
		return currentRulesTextRdd
				.union(previousRulesTextRdd)
				.filter(value -> {
					return value.startsWith("3") && value.substring(2,5).equals("014");
				})
				.groupBy(value -> {
					return value.substring(5, 13);
				})
				.map(value -> {
					return StreamSupport
							.stream(value._2.spliterator(),
									false)
							.max(Comparator
									.comparing(rt -> {
										return ruleActionCodeNumberToActionCodeLetterMap.get(rt.substring(1,2));
									}));
				})
				.filter(Optional::isPresent)
				.map(value -> {
					return value.get();
				})
				.filter(value -> {
					return !value.substring(1,2).equals("1");
				});
		
	}
	
	public JavaRDD<String> createRecord2FootnoteInput() {
		
		// first() runs a Spark action; its line is treated as a header, and every line equal to it
		// is removed.
		String footnoteHeader = previousRulesTextRdd.first();
		
		JavaRDD<String> footnoteRDD = previousRulesTextRdd
				.filter(value -> {
					return !value.equals(footnoteHeader);
				})
				.filter(value -> {
					// Lines of 100 characters or fewer are skipped, which also keeps
					// substring(11,14) within range.
					return value.length() > 100;
				})
				.filter(value -> {
					return value.startsWith("2");
				})
				.filter(value -> {
					return value.substring(11,14).equals("014");
				});
		
		String footnoteSubHeader = currentRulesTextRdd.first();
		
		JavaRDD<String> subFootnoteRDD = currentRulesTextRdd
				.filter(value -> {
					return !value.equals(footnoteSubHeader);
				})
				.filter(value -> {
					return value.length() > 100;
				})
				.filter(value -> {
					return value.startsWith("2");
				})
				.filter(value -> {
					return value.substring(11,14).equals("014");
				});
		
		// Both sides are unioned without grouping, so a line present in both RDDs appears twice.
		return footnoteRDD.union(subFootnoteRDD)
				.filter(value -> {
					// carrier is already trimmed in the static block; here columns 5-7 hold the
					// value that is compared.
					return ((carrier == null) || (carrier.length() == 0) || (value.substring(5,8).trim().compareTo(carrier) <= 0));
				});
		
	}
	
	public String getSubHeader() {
		// first() throws if the fare RDD has no PIT line.
		return currentFaresTextRdd.filter(h->h.startsWith("PIT")).first();
	}
}
