/*
 * Ranked autocomplete match whose BM25 score is taken from column 0, the terms column of the
 * autocomplete table.
 */
package com.ralnotor.troposphere.offlinesearchprovider;

public class AutocompleteResult extends RankedResult {
  private static final int TERMS = 0;

  public AutocompleteResult(byte[] rank) {
    super(rank);
  }

  @Override
  int getRankedColumnIndex() {
    return TERMS;
  }
}
