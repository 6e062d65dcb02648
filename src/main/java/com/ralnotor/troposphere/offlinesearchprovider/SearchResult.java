/*
 * Ranked full-text hit scored on column 2, which is content in the document table's column order.
 */
package com.ralnotor.troposphere.offlinesearchprovider;

public class SearchResult extends RankedResult {
  private static final int CONTENT = 2;
  public String content;
  public String url;
  public String section;
  public String iconUrl;

  public SearchResult(byte[] rank) {
    super(rank);
  }

  @Override int getRankedColumnIndex() {
    return CONTENT;
  }
}
