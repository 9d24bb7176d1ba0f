/*
 * Subclasses FileProvider unchanged and keeps its authority string in a static field, for building
 * content URIs through the provider.
 */
package de.dorsatro.tordatro.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
	public static String authority = "de.dorsatro.tordatro.srhgera.GenericFileProvider";
}
