/*
 * Reads a patch's metadata JSON with json-simple. parseExtendedMetaData turns a UTF-8 stream into
 * an object, and getExtendedMetaDataVersion takes its version field as text. Input that is not
 * JSON, or whose top level is not an object, is reported as a single IOException.
 */
package com.soltevo.oci.metadata.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads the extended metadata (metadata.json) that a patch carries.
 */
public class SearchMetaDataRegistry {

	/**
	 * Parses the JSON object on the stream. The stream is left open, since it may be a jar's
	 * stream positioned on one entry.
	 */
	public static JSONObject parseExtendedMetaData(InputStream in) throws IOException {
		try {
			return (JSONObject) new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (ParseException | ClassCastException e) {
			throw new IOException("Invalid extended metadata: " + e, e);
		}
	}

	/**
	 * The "version" of the metadata as text, or null where it has none.
	 */
	public static String getExtendedMetaDataVersion(JSONObject extendedMetaData) {
		Object version = extendedMetaData.get("version");
		// toString turns any JSON value into text, so a numeric version 2 is returned as "2".
		return version == null ? null : version.toString();
	}
}
