package com.ibm.ed.util;

import javax.naming.directory.Attributes;

/**
 * This PDT represents an import directory entry
 */
public class DirectoryEntry {

	/**
	 * Creates a directory entry from a DN and a copy of its attributes.
	 */
	public DirectoryEntry(String dn, Attributes attributes) throws RuntimeException {
		// Null DN or attributes are refused with RuntimeException.
		if (dn == null)
			throw new RuntimeException("Null distinguised name specified");
		if (attributes == null)
			throw new RuntimeException("Null attributes specified");
		this.dn = dn;
		// Cloned, so later changes to the caller's Attributes leave this entry alone.
		// getAttributes hands out the internal copy, so changes made through it do show.
		this.attributes = (Attributes) attributes.clone();
	}

	/**
	 * Returns the DN for the directory entry.
	 */
	public String getDn() {
		return dn;
	}

	/**
	 * Returns the attributes associated with the directory entry.
	 */
	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * Converts the DirectoryEntry to a String
	 */
	public String toString() {
		// Write out the DN and attribute set associated with this entry
		StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		sb.append("dn: ").append(getDn()).append("; ");
		sb.append("attributes: ");
		// An empty attribute set prints as "{ }".
		if (attributes.size() > 0)
			sb.append(attributes.toString());
		else
			sb.append("{ }");
		sb.append(" }");

		// Return a String representation of the Directory Entry
		return sb.toString();
	}

	// Class data
	private String dn = null;
	private Attributes attributes = null;

} // DirectoryEntry
