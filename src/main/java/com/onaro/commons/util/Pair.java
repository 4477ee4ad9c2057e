/*
 * Holds two values in final public fields; the @JsonCreator constructor lets Jackson rebuild a
 * pair from an object with x and y properties.
 */
package com.onaro.commons.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Two values held together, read through the public fields x and y.
 */
public class Pair<X, Y> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final X x;
	public final Y y;

	@JsonCreator
	public Pair(@JsonProperty("x") X x, @JsonProperty("y") Y y) {
		this.x = x;
		this.y = y;
	}
}
