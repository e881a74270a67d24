/*
 * Prints a fixed greeting line to standard output and then returns from main.
 */
package com.jaltaza.insight.connectors.splunk.external.lookup;

public class App {
	public static void main(String[] args) {
		System.out.println("Hello World!");
	}
}
