package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.resources.AdapterProperties;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * <p>The meta data class for the connector adapter. The information provided here
 * is obtained from the adapter properties.
 *
 */
public class ResourceAdapterMetaDataImpl implements ResourceAdapterMetaData {

	/**
	 * Every getter delegates to this object, so the metadata is whatever
	 * AdapterProperties.getInstance returned at construction.
	 */
	private final AdapterProperties m_adapterProperties;

	/**
	 * Constructs a meta data object for the connector adapter.
	 */
	@SuppressWarnings("deprecation")
	public ResourceAdapterMetaDataImpl(ManagedConnectionFactory factory) throws ResourceException {

		// Throwable is caught so that Errors raised while loading the properties also reach the
		// caller as a ResourceException.
		try {

			m_adapterProperties = AdapterProperties.getInstance();
		}

		// boot up or instanciation error
		catch(Throwable t) {

			// chain the exception in a resource exception
			final EISResourceException rex = new EISResourceException(t);

			// print stack trace in the ra log
			t.printStackTrace(factory.getLogWriter());

			// The catch must always throw, since the final field is unassigned on this path. The
			// stack trace is written to the factory's log writer first.
			throw rex;
		}
	}

	/**
	 * @see javax.resource.cci.ResourceAdapterMetaData#getAdapterVersion()
	 */
	public String getAdapterVersion() {

		return m_adapterProperties.getAdapterVersion();
	}

	/**
	 * @see javax.resource.cci.ResourceAdapterMetaData#getSpecVersion()
	 */
	public String getSpecVersion() {

		return m_adapterProperties.getSpecVersion();
	}

	/**
	 * @see javax.resource.cci.ResourceAdapterMetaData#getAdapterName()
	 */
	public String getAdapterName() {

		return m_adapterProperties.getAdapterName();
	}

	/**
	 * @see javax.resource.cci.ResourceAdapterMetaData#getAdapterVendorName()
	 */
	public String getAdapterVendorName() {

		return m_adapterProperties.getAdapterVendorName();
	}

	/**
	 * @see javax.resource.cci.ResourceAdapterMetaData#getAdapterShortDescription()
	 */
	public String getAdapterShortDescription() {

		return m_adapterProperties.getAdapterShortDescription();
	}

	/**
	 * @see javax.resource.cci.ResourceAdapterMetaData#getInteractionSpecsSupported()
	 */
	public String[] getInteractionSpecsSupported() {

		return m_adapterProperties.getInteractionSpecsSupported();
	}

	/**
	 * @see javax.resource.cci.ResourceAdapterMetaData#supportsExecuteWithInputAndOutputRecord()
	 */
	public boolean supportsExecuteWithInputAndOutputRecord() {

		return m_adapterProperties.supportsExecuteWithInputAndOutputRecord();
	}

	/**
	 * @see javax.resource.cci.ResourceAdapterMetaData#supportsExecuteWithInputRecordOnly()
	 */
	public boolean supportsExecuteWithInputRecordOnly() {

		return m_adapterProperties.supportsExecuteWithInputRecordOnly();
	}

	/**
	 * @see javax.resource.cci.ResourceAdapterMetaData#supportsLocalTransactionDemarcation()
	 */
	public boolean supportsLocalTransactionDemarcation() {

		return m_adapterProperties.supportsLocalTransactionDemarcation();
	}
}
