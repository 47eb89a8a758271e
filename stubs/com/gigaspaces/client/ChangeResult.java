/*
 * Stand-in for the GigaSpaces data grid client (com.gigaspaces.client.ChangeResult): how many entries a change changed.
 */
package com.gigaspaces.client;

public class ChangeResult<T> {

	private final int numberOfChangedEntries;

	public ChangeResult(int numberOfChangedEntries) {
		this.numberOfChangedEntries = numberOfChangedEntries;
	}

	public int getNumberOfChangedEntries() {
		return numberOfChangedEntries;
	}
}
