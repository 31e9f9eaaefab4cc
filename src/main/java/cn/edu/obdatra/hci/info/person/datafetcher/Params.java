/*
 * Collects named request values and renders them as a URL-encoded query string. The method starts
 * as GET (0) and becomes POST once queryString meets a collection value. Instances come only from
 * make and grow through chained add calls.
 */
package cn.edu.obdatra.hci.info.person.datafetcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Params {
	private Map<String, Object> params;
	private int method;

	private Params() {
		params = new HashMap<>();
	}

	public Params add(String name, Object val) {
		// A repeated name replaces the earlier value.
		params.put(name, val);
		return this;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	private void appendQueryStr(StringBuilder builder, String key, String value) {
		try {
			// If encoding fails, the raw value is appended unchanged.
			value = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		builder.append(key).append("=").append(value).append("&");
	}

	protected String queryString() {
		StringBuilder builder = new StringBuilder();
		// HashMap iteration order is unspecified, so parameter order can differ between calls.
		for (String key : params.keySet()) {
			Object val = params.get(key);
			// A collection repeats the key per element, e.g. ids [1, 2] gives ids=1&ids=2&.
			if (val instanceof Iterable) {
				Iterable<?> iterable = (Iterable<?>) val;
				for (Object obj : iterable) {
					appendQueryStr(builder, key, obj.toString());
				}
				setMethod(Params.POST);
			} else {
				// A null value is sent as the text null.
				appendQueryStr(builder, key, val != null ? val.toString() : "null");
			}
		}
		// Removes the trailing & left by the last appended pair.
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	public Object getVal(String name) {
		return params.get(name);
	}

	public static final int GET = 0, POST = 1;

	public static Params make(String name, Object val) {
		Params param = new Params();
		param.add(name, val);
		return param;
	}

}
