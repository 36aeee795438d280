/*
 * A serializable holder for the fields of one analysis outcome, such as reading, meanings,
 * evidence, risk, replies, options, tip and quota. The shorter constructors fill the omitted
 * fields with null and delegate to the full constructor. withQuota builds a new instance that
 * keeps every other field and swaps in the given quota.
 */
package com.ixmevio.app;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

final class AnalysisResult implements Serializable {
  private static final long serialVersionUID = 1L;

  final String currentRead;
  final List<String> possibleMeanings;
  final String evidence;
  final String risk;
  final List<String> replies;
  final List<String> inspirationReplies;
  final List<ReplyOption> replyOptions;
  final String tip;
  final AccountQuota quota;

  /**
   * No inspiration replies, reply options or quota are given here, so inspirationReplies ends up
   * empty while replyOptions and quota stay null.
   */
  AnalysisResult(
      String currentRead,
      List<String> possibleMeanings,
      String evidence,
      String risk,
      List<String> replies,
      String tip
  ) {
    this(currentRead, possibleMeanings, evidence, risk, replies, null, null, tip, null);
  }

  AnalysisResult(
      String currentRead,
      List<String> possibleMeanings,
      String evidence,
      String risk,
      List<String> replies,
      List<ReplyOption> replyOptions,
      String tip
  ) {
    this(currentRead, possibleMeanings, evidence, risk, replies, null, replyOptions, tip, null);
  }

  AnalysisResult(
      String currentRead,
      List<String> possibleMeanings,
      String evidence,
      String risk,
      List<String> replies,
      List<String> inspirationReplies,
      List<ReplyOption> replyOptions,
      String tip
  ) {
    this(currentRead, possibleMeanings, evidence, risk, replies, inspirationReplies, replyOptions, tip, null);
  }

  AnalysisResult(
      String currentRead,
      List<String> possibleMeanings,
      String evidence,
      String risk,
      List<String> replies,
      List<String> inspirationReplies,
      List<ReplyOption> replyOptions,
      String tip,
      AccountQuota quota
  ) {
    this.currentRead = currentRead;
    this.possibleMeanings = possibleMeanings;
    this.evidence = evidence;
    this.risk = risk;
    this.replies = replies;
    // Only inspirationReplies is normalised, so callers can iterate it without a check. The other
    // lists and strings are stored as passed, including null.
    this.inspirationReplies = inspirationReplies == null ? Collections.emptyList() : inspirationReplies;
    this.replyOptions = replyOptions;
    this.tip = tip;
    this.quota = quota;
  }

  /**
   * The lists are shared by reference between the original and the copy, not duplicated.
   */
  AnalysisResult withQuota(AccountQuota quota) {
    return new AnalysisResult(
        currentRead,
        possibleMeanings,
        evidence,
        risk,
        replies,
        inspirationReplies,
        replyOptions,
        tip,
        quota
    );
  }
}
