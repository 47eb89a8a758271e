package com.sample.rfdbpoc;

import org.apache.spark.api.java.function.Function2;

/**
 * Spark function taking the rule fare basis first and the fare's fare basis second. A hyphen in
 * the rule is a wildcard.
 */
public class FareBasisCodeMatcher implements Function2<String, String, Boolean>{
	private static final long serialVersionUID = 1L;

	public boolean match(String ruleFareBasis, String fareFareBasis) {
		//a - is atomic and a minus only occurs at the end of the rule
		//b - a minus occurs somewhere in the middle and it separates the rule fare basis into two parts
		//c - a minus at the start of the rule stands for at least one leading character
		
		boolean hyphen1 = ruleFareBasis.contains("-");
		// A fare containing a hyphen matches only the empty rule. With a hyphen rule it fails
		// below, and without one equals fails.
		boolean hyphen2 = fareFareBasis.contains("-");
		if (ruleFareBasis.isEmpty()) {
			return true;
		} else if (hyphen1 && hyphen2) {
			return false;
		} else if (hyphen1 && !hyphen2) {//rule has hyphen
			
			String rsub1;
			String rsub2;
			int indexOfrsub1;
			char rsub1beginChar;
			char rsub1endChar;
			
			if (ruleFareBasis.startsWith("-")) {
				// Any further hyphen stays in rsub1 as a literal, so it can never be found in a
				// hyphen-free fare.
				rsub1 = ruleFareBasis.substring(1);
				rsub1beginChar = rsub1.charAt(0);
				rsub1endChar = rsub1.charAt(rsub1.length()-1);
				indexOfrsub1 = fareFareBasis.indexOf(rsub1);
				int start = indexOfrsub1 + rsub1.length();
				if (indexOfrsub1 == -1) {
					return false;
				}
					
				// Each occurrence is tried in turn until one has acceptable boundaries. For
				// example, with rule -7 against Y17, the 7 at index 2 follows the digit 1 and
				// fails, so Y17 does not match while Y7 does.
				boolean check = check(fareFareBasis, rsub1, rsub1beginChar, rsub1endChar, indexOfrsub1);
				while (!check && start < fareFareBasis.length()) {//keep trying to look for a potential match
					indexOfrsub1 = fareFareBasis.substring(start).indexOf(rsub1);
					if (indexOfrsub1 < 0) {
						return false;
					} else {
						indexOfrsub1 += start;
					}
					
					// The next search resumes after the end of this occurrence, so overlapping
					// occurrences are not tried.
					start = indexOfrsub1 + rsub1.length();
					check = check(fareFareBasis, rsub1, rsub1beginChar, rsub1endChar, indexOfrsub1);
				}
				
				if (!check) {//final check
					return check;
				}

			} else {
				
				// Middle hyphen: rsub1 must start the fare and rsub2 must follow it. The gap may
				// be empty, and text may also follow rsub2. A second hyphen stays in rsub2
				// literally.
				rsub1 = ruleFareBasis.substring(0, ruleFareBasis.indexOf("-"));
				rsub2 = ruleFareBasis.substring(ruleFareBasis.indexOf("-")+1, ruleFareBasis.length());
				rsub1endChar = rsub1.charAt(rsub1.length()-1);
				char rsub2beginChar, rsub2endChar;
				indexOfrsub1 = fareFareBasis.indexOf(rsub1);
				int indexOfrsub2;
				if (!rsub2.isEmpty()) {//normal rule situation
					rsub2beginChar = rsub2.charAt(0);
					// Only the first rsub2 occurrence after rsub1 is tried.
					indexOfrsub2 = fareFareBasis.indexOf(rsub2, indexOfrsub1 + rsub1.length());
					if (indexOfrsub1 == -1 || indexOfrsub2 == -1 || indexOfrsub1 == indexOfrsub2){
						return false;
					}
					if (indexOfrsub1 != 0) {//BOS must be part of rule
						return false;
					}
					String fsub1 = "";
					String fsub2 = "";
					
					if (indexOfrsub1+rsub1.length() < indexOfrsub2) {
						fsub1 = fareFareBasis.substring(indexOfrsub1+rsub1.length(), indexOfrsub2);
					}
					if (indexOfrsub2+rsub2.length() < fareFareBasis.length()) {
						fsub2 = fareFareBasis.substring(indexOfrsub2+rsub2.length(), fareFareBasis.length());
					}
					if (!fsub1.isEmpty()) {//if both not empty
						char fsub1beginChar = fsub1.charAt(0);
						char fsub1endChar = fsub1.charAt(fsub1.length()-1);
						// The gap must not join digits to the rule's digits. For example, rule
						// Y1-9 matches Y1A9 and Y19 but not Y129.
						if (Character.isDigit(rsub1endChar) && Character.isDigit(fsub1beginChar) || Character.isDigit(rsub2beginChar) && Character.isDigit(fsub1endChar)) {
							return false;
						}
					}
					if (!fsub2.isEmpty()) {//if both not empty
						char fsub2beginChar = fsub2.charAt(0);
						rsub2endChar = rsub2.charAt(rsub2.length()-1);
						// Trailing text after rsub2 is allowed unless a digit follows a digit
						// there.
						if (Character.isDigit(fsub2beginChar) && Character.isDigit(rsub2endChar)) {
							return false;
						}
					}
				} else {//rule ends with -
					if (indexOfrsub1 == -1){
						return false;
					}
					if (indexOfrsub1 != 0) {//BOS must be part of rule
						return false;
					}
					// For example, rule Y1- matches Y1 and Y1AB but not Y12.
					String fsub1 = fareFareBasis.substring(indexOfrsub1+rsub1.length());
					if (!fsub1.isEmpty()) {//if both not empty
						char fsub1beginChar = fsub1.charAt(0);
						if (Character.isDigit(rsub1endChar) && Character.isDigit(fsub1beginChar)) {
							return false;
						} 
					}
				}
			}
			return true;
		} else { //no hyphen in the rule
			return ruleFareBasis.equals(fareFareBasis);
		}
	}
	
	/**
	 * Accepts an occurrence only if at least one character precedes it and no digit at either end
	 * of rsub1 touches a digit in the fare.
	 */
	private boolean check (String fareFareBasis, String rsub1, char rsub1beginChar, char rsub1endChar, int indexOfRsub1) {

		if (indexOfRsub1 != -1) {
			String fsub1 = fareFareBasis.substring(0, indexOfRsub1);
			String fsub2 = fareFareBasis.substring(indexOfRsub1+rsub1.length(), fareFareBasis.length());
			char fsub1endChar, fsub2beginChar;
			if (indexOfRsub1 == 0) {//the leading "-" needs at least one character before the match
				return false;
			} 
			fsub1endChar = fsub1.charAt(fsub1.length()-1);
			if (Character.isDigit(rsub1beginChar) && Character.isDigit(fsub1endChar)) {
				return false;
			}
			if (!fsub2.isEmpty()) {//if both not empty
				fsub2beginChar = fsub2.charAt(0);
				if (Character.isDigit(rsub1endChar) && Character.isDigit(fsub2beginChar)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Boolean call(String partial, String fullcode) throws Exception {
		return match(partial, fullcode);
	}
}
