/*
 * Fetches records from a remote JSON service: fetch and query set a list flag (and optional
 * paging) on the caller's Params, then getData adds the key code, builds base + "/" + from +
 * ".json", sends the parameters as a GET query or a POST body, and parses the UTF-8 response with
 * Nutz Json. setBase and setKeyCode fill static state shared by every call, so they must run
 * before any request. Connection and read errors are printed and give null, which query turns into
 * an empty list.
 */
package cn.edu.obdatra.hci.info.person.datafetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.nutz.dao.entity.Record;
import org.nutz.json.Json;

/**
 * 数据获取类<br/>
 *
 */
public class DataFetcher {

	/**
	 * 接口域名<br/>
	 */
	private static String base;
	
	private static String keyCode;

	/**
	 * Only static methods are used, so creating an instance is refused.
	 */
	private DataFetcher() {
		throw new IllegalStateException();
	}
	
	public static void setBase(String base) {
		DataFetcher.base = base;
	}

	public static void setKeyCode(String keyCode) {
		DataFetcher.keyCode = keyCode;
	}

	/**
	 * <pre>
	 * 获取一项或一行数据<br/>
	 * </pre>
	 * 
	 * @param from 来源<br/>
	 * @param param 请求参数<br/>
	 * @return Record 结果集<br/>
	 */
	public static Record fetch(String from, Params param) {
		if (param == null) {
			param = Params.make("list", false);
		} else {
			// The caller's Params is changed in place, so a reused object keeps the list flag and
			// the code added later.
			param.add("list", false);
		}
		return getData(Record.class, from, param);
	}
	
	/**
	 * <pre>
	 * 获取一项或多项数据<br/>
	 * </pre>
	 * 
	 * @param from 来源<br/>
	 * @param param 请求参数<br/>
	 * @return List<Record> 结果集<br/>
	 */
	public static List<Record> query(String from, Params param){
		return query(from, param, 0, 0);
	}
	
	/**
	 * <pre>
	 * 获取一项或多项数据<br/>
	 * </pre>
	 * 
	 * @param from 来源<br/>
	 * @param param 请求参数<br/>
	 * @param page 页码（page 与 amount 均大于 0 时才分页）<br/>
	 * @param amount 获取数据数量<br/>
	 * @return List<Record> 结果集<br/>
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<Record> query(String from, Params param, int page, int amount) {
		if (param == null) {
			param = Params.make("list", true);
		} else {
			param.add("list", true);
		}
		// Paging is added only when both values are positive, e.g. page 2 and amount 20 add
		// page=2&amount=20; the two-argument query passes 0, 0 and so never pages.
		if (page > 0 && amount > 0) {
			param.add("page", page).add("amount", amount);
		}
		// The response is parsed as a raw List whose elements are read as maps.
		List<Map<String,Object>> objs = getData(List.class, from, param);
		if (objs == null) {
			return new ArrayList<>();
		}
		List<Record> records = new ArrayList<>();
		// Each map is copied key by key into a new Record.
		for(Map<String,Object> obj : objs) {
			Record record = new Record();
			for(String key : obj.keySet()) {
				record.set(key, obj.get(key));
			}
			records.add(record);
		}
		return records;
	}
	
	private static <T> T getData(Class<T> type, String from, Params param) {
		param.add("code", keyCode);
		StringBuilder url = new StringBuilder(base + "/" + from + ".json");
		// This must run before the method checks below, because a collection value switches the
		// Params to POST inside queryString.
		String queryString = param.queryString();
		HttpURLConnection conn = null;
		try {
			// 请求组件获取数据，请求
			if(param.getMethod() == Params.GET) {
				url.append("?").append(queryString);
			}
			conn = (HttpURLConnection) (new URL(url.toString())).openConnection();
			if(param.getMethod() == Params.POST) {
				byte[] queryBytes = queryString.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// The length is the UTF-8 byte count of the body, not its character count.
				conn.setRequestProperty("Content-Length", String.valueOf(queryBytes.length));
				OutputStream out = conn.getOutputStream();
				out.write(queryBytes);
				out.close();
			}
			conn.connect();

			// 读取返回结果
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder response = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, which the JSON parser does not need.
				response.append(line);
			}
			reader.close();

			return Json.fromJson(type, response);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and failure alike, releasing the connection.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
