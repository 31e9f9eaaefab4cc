package cn.edu.obdatra.hci.info.person.datafetcher;

import java.util.Arrays;

/**
 * Example of the library's use: reads persons from the data API.<br/>
 * Arguments: the API's base address and the key code.
 */
public class Example {

	/**
	 * args[0] is the base address and args[1] the key code. Fewer than two arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {
		DataFetcher.setBase(args[0]);
		DataFetcher.setKeyCode(args[1]);
		System.out.println("fetch id 2: " + DataFetcher.fetch("person", Params.make("id", 2)));
		System.out.println("query all: " + DataFetcher.query("person", null));
		System.out.println("query page 1, 2 a page: " + DataFetcher.query("person", null, 1, 2));
		// A list value is sent as one pair per element, which makes the request a POST.
		System.out.println("query ids 1, 3 (POST): " + DataFetcher.query("person", Params.make("id", Arrays.asList(1, 3))));
	}
}
