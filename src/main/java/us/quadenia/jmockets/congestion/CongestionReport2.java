package us.quadenia.jmockets.congestion;

/**
 * The report taken by the second form of {@link CongestionControl#init}; no mocket builds one yet, so it holds
 * nothing.
 */
public class CongestionReport2 {
}
