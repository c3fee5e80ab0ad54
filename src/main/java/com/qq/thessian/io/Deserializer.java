package com.qq.thessian.io;

import java.io.IOException;

/**
 * Factory for returning protocol deserialization.
 */
public interface Deserializer {
	/**
	 * Returns the java type.
	 */
	public Class getType();

	/**
	 * Deserializes data into an object.
	 * 
	 * @param in
	 *            a AbstractHessianInput stream
	 * @return the object
	 */
	public Object readObject(AbstractHessianInput in) throws IOException;

	/**
	 * Deserializes data into a list.
	 * 
	 * @param in
	 *            a AbstractHessianInput stream
	 * @param length
	 *            the length of the list
	 * @return the list
	 */
	public Object readList(AbstractHessianInput in, int length)
			throws IOException;

	/**
	 * Deserializes data into a list of known length.
	 * 
	 * @param in
	 *            a AbstractHessianInput stream
	 * @param length
	 *            the length of the list
	 * @return the list
	 */
	public Object readLengthList(AbstractHessianInput in, int length)
			throws IOException;

	/**
	 * Reads a value from an input stream.
	 * 
	 * @param in
	 *            the HessianInput stream to read from.
	 * @return the java object read
	 */
	public Object readMap(AbstractHessianInput in) throws IOException;

	/**
	 * Deserializes an object with the given serialized field names.
	 * 
	 * @param in
	 *            a AbstractHessianInput stream
	 * @param fieldNames
	 *            the names of the serialized fields
	 * @return the object
	 */
	public Object readObject(AbstractHessianInput in, String[] fieldNames)
			throws IOException;
}
