/*
 * Base for search hits sorted by a BM25 score decoded from an array of little-endian 32-bit
 * integers; each subclass picks the column the score covers, and compareTo puts higher scores
 * first.
 */
package com.ralnotor.troposphere.offlinesearchprovider;

public abstract class RankedResult implements Comparable<RankedResult> {
  private final double rank;
  public String label;

  RankedResult(byte[] rank) {
    this.rank = calculateBM25Rank(rank);
  }

  private double calculateBM25Rank(byte[] encodedRank) {
    // Computes a BM25 score from the little-endian integers in encodedRank.
    final int columnIndex = getRankedColumnIndex();
    final int numberOfTerms = getIntFrom4Bytes(encodedRank, 0);
    final int numberOfColumns = getIntFrom4Bytes(encodedRank, 1);
    // In ints: term count, column count, document count, then per-column average tokens from index
    // 3, this row's per-column tokens from tokensIndex, and three ints per term and column from
    // termsIndex; with 3 columns these are 6 and 9.
    final int tokensIndex = numberOfColumns + 3;
    final int termsIndex = numberOfColumns + tokensIndex;

    final double totalDocumentCount = getIntFrom4Bytes(encodedRank, 2);
    final double averageNumberOfTokens =
      getIntFrom4Bytes(encodedRank, columnIndex + 3);
    final double numberOfTokens =
      getIntFrom4Bytes(encodedRank, tokensIndex + columnIndex);

    double rank = 0;
    final double K1 = 1.2;
    final double B = 0.75;
    for (int i = 0; i < numberOfTerms; i++) {
      // Term 0 in column 2 of 3 gives 9 + 3 * 2 = 15; nq is read there and fq, used as the
      // document frequency, two ints later.
      final int rankIndex = termsIndex + 3 * (columnIndex + i * numberOfColumns);
      double nq = getIntFrom4Bytes(encodedRank, rankIndex);
      double fq = getIntFrom4Bytes(encodedRank, rankIndex + 2);

      // 2.2 equals K1 + 1; the log factor turns negative once fq exceeds half the document count.
      double bm25 = Math.log((totalDocumentCount - fq + 0.5) / (fq + 0.5)) * (2.2 * nq / (nq + K1 * (1 - B + B * (numberOfTokens / averageNumberOfTokens))));
      rank += bm25;
    }

    return rank;
  }

  private int getIntFrom4Bytes(byte[] value, int startIndex) {
    int result = 0;
    startIndex *= 4;
    // Reads the bytes from highest to lowest address, so the first byte is least significant: 01
    // 02 00 00 gives 0x0201, which is 513.
    for (int i = startIndex + 4 - 1; i >= startIndex; i--) {
      result = result << 8;
      result |= 0xff & value[i];
    }

    return result;
  }

  @Override public int compareTo(RankedResult another) {
    // Arguments are swapped so sorting puts the highest rank first.
    return Double.compare(another.rank, rank);
  }

  abstract int getRankedColumnIndex();
}
