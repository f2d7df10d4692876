package com.drabenix.connector.jca.cci;

import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * <p>This class provides methods to create MappedRecord instances.
 * 
 *
 */
public final class RecordFactoryImpl implements RecordFactory
{
  /**
   * Create a Record that implements the MappedRecord interface
   * @param recordName the name of the Record to be constructed
   * @return the constructed MappedRecord
   */
  public final MappedRecord createMappedRecord (String recordName) throws ResourceException
  {
    // Returns a MappedRecordImpl, not a RequestRecord, so InteractionImpl.execute rejects it as
    // input with a wrapped ClassCastException.
    return new MappedRecordImpl(recordName);
  }

  /**
   * Create a Record that implements the IndexedRecord interface
   * @param recordName the name of the Record to be constructed
   * @return the constructed IndexedRecord
   */
  public final IndexedRecord createIndexedRecord(String recordName)
    throws ResourceException
  {
    // IndexedRecord is never supported, so this always throws.
    throw new NotSupportedException("IndexedRecord is not a supported feature.");
  }

  /**
   * Create a new MappedRecord initialised with the supplied name and Map.
   *
   * This method is not part of the CCI specifications.
   *
   * @param recordName the name of the Record to be constructed
   * @param content    a Map to initialize the MappedRecord
   * @return the constructed MappedRecord
   * @throws ResourceException  If an operation fails
   */
  public static final MappedRecord createMappedRecord(String recordName, Map content) throws ResourceException {

    // create the mapped record instance
    final MappedRecordImpl record = new MappedRecordImpl(recordName);

    // fill the mapped record instance with the content
    if ((content != null) && (!content.isEmpty())) {

			// Mappings are copied, so later changes to content do not affect the record, though
			// the values themselves are shared. Null or empty content gives an empty record.
			record.putAll(content);
    }

    // return the mapped record instance
    return record;
  }
}
