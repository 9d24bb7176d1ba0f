/*
 * Wraps a response whose items arrive in an array field named value, with T as the element type.
 */
package de.dorsatro.tordatro.models;

public class ODataResponse<T>
{
	public T[] value;
}
