/*
 * Holds a JSON-ready record as a LinkedHashMap, so keys keep their insertion order, and measures
 * how many bytes it takes once serialized as JSON.
 */
package jp.co.sysarex.process.forward;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.util.LinkedHashMap;

public class ForwardProcessRecord extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = -2557995009417350033L;

	/**
	 * RecordをJSONにした際のバイト数を取得する
	 * @return バイト数
	 */
	public long getTotalLength() {
		// A new ObjectMapper is made on each call, and 0 is returned if serialization fails; for
		// example {"a":1} gives 7.
		long result = 0;
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectWriter objectWriter = mapper.writerFor(Object.class);
		
		try {
			byte[] bytes = objectWriter.writeValueAsBytes(this);
			result += bytes.length;
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
}
