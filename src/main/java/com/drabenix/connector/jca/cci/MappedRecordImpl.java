package com.drabenix.connector.jca.cci;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/**
 * <p>This class is the key/value implementation of the MappedRecord interface.
 * 
 */
public class MappedRecordImpl extends HashMap implements MappedRecord {

	// instance specific members
	private String m_recordName;
	private String m_description;

	/**
	 * Protects empty construction.
	 */
	private MappedRecordImpl() {

		// Private so every record is created with a name, which equals and hashCode depend on.
		super();
	}

	/**
	 * Allocates a HashMap based key/value store.
	 *
	 * @param name	name of this record
	 */
	public MappedRecordImpl(String name) {

		super();
		m_recordName = name;
	}

	/**
	 * Returns the name of this Record.
	 *
	 * @return the name of this Record instance
	 */
	public String getRecordName() {

		return m_recordName;
	}

	/**
	 * Sets the name of this Record.
	 *
	 * @param newName the new name for this Record instance
	 */
	public void setRecordName(String newName) {

		m_recordName = newName;
	}

	/** This record implementation does not provide descriptions for records */
	public String getRecordShortDescription() {

		// Always null, since the setter discards its argument.
		return m_description;
	}

	/** This record implementation ignores descriptions for records */
	public void setRecordShortDescription(String description) {
	}

	/**
	 * Override the equals method.
	 *
	 * @return true if the record names are equal.
	 */
	public boolean equals(Object obj) {

		boolean bRet;

		try {

			// Records are equal when their names match, whatever their entries. Any other type, or
			// a null name on the other record, gives false.
			bRet = ((MappedRecordImpl) obj).getRecordName().equals(m_recordName);
    }
    catch (Exception e) {

			bRet = false;
		}

		return bRet;
	}

	/**
	 * Returns a hash code for this object.
	 *
	 * @return a hash code.
	 */
	public int hashCode() {

		// Uses only the name, matching equals.
		return m_recordName.hashCode();
	}

	/**
	 * Returns a String containing all mappings names.
	 *
	 * @return a map names correspondance.
	 */
	public String toString() {

		// E.g. name "q" holding a=1 gives "q - null {a=1}".
		return getRecordName() + " - " + getRecordShortDescription() + " " + super.toString();
	}

}
