package dev.dralaria.framework.utils.json;

import java.util.Map;

import org.json.simple.parser.JSONParser;

/**
 * Hands the parsing on to json-simple, with a parser of its own for each call, as it is shared by
 * every request.
 */
public class JsonParser {

	public Json parse(String json) throws Exception {
		return new JsonMap((Map<?, ?>) new JSONParser().parse(json)) ;
	}

}
