package com.mirazo.battleforkogo.common.logger;

/** A simple interface for printing log statements. */
public interface LogNode {

  /**
   * Prints data about a log statement.
   *
   * @param priority Log level of the statement.
   * @param tag Tag of the statement.
   * @param msg The actual text of the statement.
   * @param tr Thowable to log. May be null.
   */
  public void println(int priority, String tag, String msg, Throwable tr);

}
