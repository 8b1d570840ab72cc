/*
 * Prints a result header and the message to standard output without a newline, then exits with
 * status 1.
 */
package com.ellenix.cp.team.sync.inout;

import java.io.PrintStream;

public class ResultOut {
	
	private static final String PREFIX = "CodePrism 룰 체크 결과는 아래와 같습니다.\n";
	private static PrintStream err = System.err;
	private static PrintStream out = System.out;

	public static void print(String msg) {
		out.print(PREFIX);
		out.print(msg);
		
		System.exit(1);
	}

}
