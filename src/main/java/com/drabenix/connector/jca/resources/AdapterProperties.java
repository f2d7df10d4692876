package com.drabenix.connector.jca.resources;

import com.drabenix.connector.jca.cci.EISInteractionSpec;

import java.io.InputStream;
import java.util.Properties;

import javax.resource.ResourceException;

/**
 * A class contains information about the properties of this embedded adapter 
 */
public class AdapterProperties {
    
    /**
     * The <tt>AdapterProperties</tt> instance
     */
    private static final AdapterProperties instance = new AdapterProperties();
    
    //Property names
    private static final String ADAPTER_VERSION = "adapter.version";
    /**
     * Keys looked up in adapter.properties. A key absent from the file reads as an empty string.
     */
    private static final String ADAPTER_SPECIFICATION_VERSION = 
                                                "adapter.specification.version";
    private static final String ADAPTER_NAME = 
                                                "adapter.name";
    private static final String ADAPTER_VENDOR = 
                                                "adapter.vendor";
    private static final String ADAPTER_DESCRIPTION = 
                                                "adapter.description";
    private static final String ADAPTER_PRODUCT_NAME = 
                                                "adapter.product.name";
    private static final String ADAPTER_PRODUCT_VERSION = 
                                                "adapter.product.version";
    
    //
    // Non-static
    //
    
    /**
     * The properties file
     */
    private Properties m_properties;
    
    /**
     * Constructs a new <tt>AdapterProperties</tt> object
     */
    AdapterProperties() {
        // Runs once, while the class initializes the static instance. The resource name is
        // relative to this class's package. If the resource is missing, getResourceAsStream
        // returns null and load throws. Every failure becomes an IllegalStateException, which
        // escapes class initialization as ExceptionInInitializerError and leaves the class
        // unusable.
        try {
            InputStream adapterPropertiesInputStream = AdapterProperties.class.
                                getResourceAsStream("adapter.properties");
            m_properties = new Properties();
            m_properties.load(adapterPropertiesInputStream);
        } catch (Exception e) {
            IllegalStateException ex = new IllegalStateException
                                ("The adapter properties could not be loaded.");
            ex.initCause(e);
            throw ex;
        }
    }
    
    /**
     * Returns an instance of this properties class
     * 
     * @return the properties object  
     */
    public static final AdapterProperties getInstance() {
        // Always returns the single eagerly created instance. No locking is needed because it is
        // built during class initialization.
        return instance;
    }
    
    /**
     * Retrieve the product name of the EIS in this object
     *
     * @return the product name
     */
    public String getEISProductName() throws ResourceException {
        return getProperty(ADAPTER_PRODUCT_NAME);
    }
    
    public String getEISVendorName() throws ResourceException {
        return getProperty(ADAPTER_VENDOR);
    }
    
    /**
     * Retrieves the product version of the EIS in this object
     *
     * @return the product version
     */
    public String getEISProductVersion() throws ResourceException {
        return getProperty(ADAPTER_PRODUCT_VERSION);
    }
    
    /**
     * Retrieves the adapter version for this adapter
     *
     * @return the adapter version
     */
    public String getAdapterVersion() {
        return getProperty(ADAPTER_VERSION);
    }
    
    /**
     * Returns the specification version
     *
     * @return the specification version
     */
    public String getSpecVersion() {
        return getProperty(ADAPTER_SPECIFICATION_VERSION);
    }
    
    /**
     * Retrieves the adapter name for this adapter
     *
     * @return the adapter name
     */
    public String getAdapterName() {
        return getProperty(ADAPTER_NAME);
    }
    
    /**
     * Returns the short adapter vendor name
     *
     * @return the short adapter vendor name
     */
     public String getAdapterVendorName() {
         return getProperty(ADAPTER_VENDOR);
     }
    
    /**
     * Returns a short description of the adapter
     *
     * @return a short description of the adapter
     */
    public String getAdapterShortDescription() {
        return getProperty(ADAPTER_DESCRIPTION);
    }
    
    /**
     * Returns the fully qualified class name of the interaction spec
     * that the embedded adapter supports
     */
    public String[] getInteractionSpecsSupported() {
        // A new array is built on each call, so callers may modify it without affecting others.
        return new String[]{ EISInteractionSpec.class.getName() };
    }
    
    
    /**
     * Queries the interaction object to determine if it supports the 
     * <code>boolean execute(InteractionSpec ispec, Record input, 
     * Record output)</code> method
     *
     * @return true
     */     
    public boolean supportsExecuteWithInputAndOutputRecord() {
        // These capability answers are constants and do not consult the properties file.
        return true;
    }
    
    /**
     * Queries the interaction object to determine if it supports the 
     * <code>Record execute(InteractionSpec ispec, Record input)</code> method
     * 
     * @return true
     */
    public boolean supportsExecuteWithInputRecordOnly() {
        return true;
    }
     
    /**
     * Determines if the embedded adapter's local transaction demarcation
     *
     * @return true if the embedded adapter supports local transaction
     *         demarcation through ResourceAdapterMetaData
     */
    public boolean supportsLocalTransactionDemarcation() {
        return true;
    }       
    
    /**
     * Retrieves the property value as specified in a properties file.
     * If the value specified is null, return an empty String.
     *
     * @param property the property name
     * @return the property value or an empty String
     */
    private final String getProperty(String property) {
        // Missing keys map to an empty string, so none of the property getters return null.
        String value = m_properties.getProperty(property);
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }
}
