/*
 * Collects connection settings from two configuration subscriptions into one shared Properties
 * object and turns them into an XML configuration element on request. The constructor subscribes
 * both ConfigurableImpl instances, which are given the method names serverConfig and socketConfig.
 * Both of those methods copy every property into m_properties, so a key present in both sources
 * keeps whichever value arrived last. getConfiguration then wraps the merged properties in an
 * element tree and passes it through ConfigurationHelper.
 */
package com.drabenix.connector.manager;

import com.drabenix.util.config.ConfigurableImpl;
import com.drabenix.util.config.Configuration;
import com.drabenix.util.config.ConfigurationData;
import com.drabenix.util.config.ConfigurationHelper;

import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ConfigurationAdapter
{
	private static final String CONNECTION_CONFIG_ELEMENT = "com.drabenix.connector.manager.ConnectionManager";
	private static final String SERVER_CONFIG_ELEMENT = "client.com.rdta.xdb.server.EngineConnectionManager";
	private static final String SOCKET_CONFIG_ELEMENT = "client.com.rdta.xdb.server.EngineSocketServer";
	private static final String SERVER_ELEMENT = "Server";
	private static final String SERVER_CONFIG_METHOD = "serverConfig";
	private static final String SOCKET_CONFIG_METHOD = "socketConfig";
	
	/**
	 * Holds the merged server and socket settings; entries are only added or overwritten, never
	 * removed.
	 */
	private final Properties m_properties = new Properties();
	private final ConfigurableImpl m_serverConfiguration = new ConfigurableImpl(this, SERVER_CONFIG_ELEMENT, SERVER_CONFIG_METHOD, true, true);
	private final ConfigurableImpl m_socketConfiguration = new ConfigurableImpl(this, SOCKET_CONFIG_ELEMENT, SOCKET_CONFIG_METHOD, true, true);
	
	ConfigurationAdapter()
	{
		m_serverConfiguration.subscribe();
		m_socketConfiguration.subscribe();
	}
	
	public ConfigurationData getConfiguration()
	{
		// Builds a new element tree from the current properties on each call and returns the first
		// ConfigurationData in the helper's result.
		return (ConfigurationData) ConfigurationHelper.getMultiConfigurationData(createConfiguration(m_properties)).get(0);
	}
	
	public void serverConfig(Configuration configuration)
	{
		Properties props = configuration.getProperties();
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
		{
			String key   = (String) e.nextElement();
			String value = props.getProperty(key);
			if (key != null)
			{
				m_properties.setProperty(key, value);
			}
		}
	}
	
	public void socketConfig(Configuration configuration)
	{
		Properties props = configuration.getProperties();
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
		{
			String key   = (String) e.nextElement();
			String value = props.getProperty(key);
			if (key != null)
			{
				m_properties.setProperty(key, value);
			}
		}
	}
	
	private Element createConfiguration(Properties p)
	{
		DocumentBuilderFactory documentBuilderFactory =
			DocumentBuilderFactory.newInstance();
    
	    DocumentBuilder documentBuilder = null;
	    try
		{
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException ignore)
		{}
    
	    Document document = documentBuilder.newDocument();
	    
	    // Produces an element named by CONNECTION_CONFIG_ELEMENT holding one Server element, which
	    // gets one property element per key. For example, key port with value 9000 becomes a
	    // property element whose name is port and whose value is 9000.
	    Element connection = document.createElement(CONNECTION_CONFIG_ELEMENT);
	    
	    Element server = document.createElement(SERVER_ELEMENT);
    
	    connection.appendChild(server);
	    
	    
	    // build a property element for each property and add it to the server.
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();)
        {
        	String key   = (String) e.nextElement();
			String value = p.getProperty(key);
			Element elem = document.createElement("property");
			elem.setAttribute("name", key);
			elem.setAttribute("value", value);
			server.appendChild(elem);
	    }
		
		return connection;
	}
}
