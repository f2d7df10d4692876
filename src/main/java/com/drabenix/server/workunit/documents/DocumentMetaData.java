/*
 * Stores a document's meta-data in one map keyed by a fixed set of system names plus any user
 * keys, and mirrors selected system values into a second xheader map. Each system setter writes to
 * m_metaData and then, only when the option value it tests is enabled in m_options, writes the
 * same value into m_xheaderData. The three Ternary flags (non-XML, well-formed, valid) are kept as
 * mutable objects, and each flag setter recomputes the derived data type stored under XDATA. reset
 * empties both maps, setMetaData copies another instance in, and toXML renders the full meta-data
 * map.
 */
package com.drabenix.server.workunit.documents;

import com.drabenix.util.Ternary;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.common.Options;
import com.drabenix.util.exception.InvalidOperationException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DocumentMetaData implements Serializable
{
    /**
     * The DT_ values form a ranking used by updateDataType: valid outranks well-formed, which
     * outranks non-XML, and DT_NOTSET means none of the three flags is true.
     */
    public final static int DT_NOTSET = 0;
    public final static int DT_NONXML = 1;
    public final static int DT_WELLFORMED = 2;
    public final static int DT_VALID = 3;
    public final static String CONTENTTYPE = "type";
    public final static String DESCRIPTION = "description";
    public final static String LENGTH = "length";
    public final static String WELLFORMED = "wellformed";
    public final static String VALID = "valid";
    public final static String NONXML = "nonxml";
    public final static String CREATED = "created";
    public final static String CREATEDBY = "createdby";
    public final static String UPDATED = "updated";
    public final static String UPDATEDBY = "updatedby";
    public final static String LLOCKBY = "llockby";
    public final static String AUTHOR = "author";
    public final static String TLOCKBY = "tlockby";
    /**
     * The entry under this key holds an Integer DT_ value rather than a String, which is why
     * getDataType casts it to Integer.
     */
    public final static String XDATA = "level";
    public final static String FILENAME = "filename";
    public final static String ENCODING = "encoding";
    public final static String ENTRYID = "entryid";
    public final static String VALIDATINGVERSION = "validatingversion";
    /**
     * Returned by the flag getters when a flag was never set, so callers get a non-null Ternary;
     * this one instance is shared by every DocumentMetaData and every call.
     */
    private final static Ternary DEFAULT_TERNARY = new Ternary();
    /**
     * Used in place of a null configuration passed to the constructor.
     */
    private final static Options DEFAULT_OPTIONS = new Options(7L);
    /**
     * Maps each system name to itself and is used only as a membership test by isSystemName,
     * filled once by the static block.
     */
    private final static Map SYSTEM_NAMES;
    private final static int INITIAL_CAPACITY = 25;
    /**
     * Every string key constant of this class is listed here; a key left out of this array could
     * be set directly through addUserMetaData.
     */
    private final static String SYSTEM_NAMES_ARRAY[] =
    {ENCODING, LENGTH, XDATA, LLOCKBY, TLOCKBY, CONTENTTYPE, WELLFORMED, VALID, NONXML,
     DESCRIPTION, FILENAME, CREATED, CREATEDBY, UPDATED, UPDATEDBY, AUTHOR, ENTRYID,
     VALIDATINGVERSION};
    /**
     * Values are Strings except LENGTH (Long), XDATA (Integer) and the NONXML, VALID and
     * WELLFORMED flags (Ternary), so typed getters cast to those types.
     */
    private final Map m_metaData;
    /**
     * Holds only entries whose option is enabled at the time they are set; setEncoding and
     * setFilename never write here.
     */
    private final Map m_xheaderData;
    /**
     * Not final because reset(Options) replaces it, and that method stores its argument as given,
     * without the null fallback the constructor applies.
     */
    private Options m_options;

    static
    {
        SYSTEM_NAMES = new HashMap(INITIAL_CAPACITY);

        for (int i = 0; i < SYSTEM_NAMES_ARRAY.length; i++)
        {
            SYSTEM_NAMES.put(SYSTEM_NAMES_ARRAY[i], SYSTEM_NAMES_ARRAY[i]);
        }
    }

    public DocumentMetaData()
    {
        this(null);
    }

    public DocumentMetaData(Options config)
    {
        m_metaData = new HashMap(INITIAL_CAPACITY);
        m_xheaderData = new HashMap(INITIAL_CAPACITY);

        if (null == config)
        {
            m_options = DEFAULT_OPTIONS;
        }
        else
        {
            m_options = config;
        }
    }

    /**
     * Rejects any of the reserved system names so typed values such as LENGTH or the flags cannot
     * be replaced by a String; a repeated user key overwrites the earlier value.
     */
    public void addUserMetaData(String key, String value) throws InvalidOperationException
    {
        if (!isSystemName(key))
        {
            m_metaData.put(key, value);
        }
        else
        {
            throw new InvalidOperationException(
                    "System meta-data values cannot be set is this manner. Use a mutator method.");
        }
    }

    public final String getAuthor()
    {
        return (String) m_metaData.get(AUTHOR);
    }

    public final String getCreatedBy()
    {
        return (String) m_metaData.get(CREATEDBY);
    }

    public final String getCreatedDate()
    {
        return (String) m_metaData.get(CREATED);
    }

    public final String getDescription()
    {
        return (String) m_metaData.get(DESCRIPTION);
    }

    /**
     * XDATA is written only by updateDataType, so this returns DT_NOTSET until one of setNonXML,
     * setValid or setWellFormed has run.
     */
    public final int getDataType()
    {
        int result;
        Object value = m_metaData.get(XDATA);

        if (null == value)
        {
            result = DT_NOTSET;
        }
        else
        {
            result = ((Integer) value).intValue();
        }

        return result;
    }

    public final String getEncoding()
    {
        return (String) m_metaData.get(ENCODING);
    }

    public final String getEntryID()
    {
        return (String) m_metaData.get(ENTRYID);
    }

    public final String getFilename()
    {
        return (String) m_metaData.get(FILENAME);
    }

    /**
     * An unset length and a stored length of 0 both return 0.
     */
    public final long getLength()
    {
        long result = 0;
        Object value = m_metaData.get(LENGTH);

        if (null != value)
        {
            result = ((Long) value).longValue();
        }

        return result;
    }

    public final String getLongLockBy()
    {
        return (String) m_metaData.get(LLOCKBY);
    }

    /**
     * Works for any key by calling toString on the stored value, so LENGTH stored as Long 42 comes
     * back as "42"; a missing key makes get return null, the resulting NullPointerException is
     * caught and null is returned.
     */
    public final String getMetaData(String name)
    {
        String value;

        try
        {
            value = m_metaData.get(name).toString();
        }
        catch (Exception e)
        {
            value = null;
        }

        return value;
    }

    /**
     * The iterator runs over the live entry set, so removing through it removes entries from this
     * object's meta-data.
     */
    public final Iterator getMetaData()
    {
        return m_metaData.entrySet().iterator();
    }

    public final String getTransientLockBy()
    {
        return (String) m_metaData.get(TLOCKBY);
    }

    public final String getType()
    {
        return (String) m_metaData.get(CONTENTTYPE);
    }

    public final String getUpdatedDate()
    {
        return (String) m_metaData.get(UPDATED);
    }

    public final String getUpdatedBy()
    {
        return (String) m_metaData.get(UPDATEDBY);
    }

    public final String getValidatingVersion()
    {
        return (String) m_metaData.get(VALIDATINGVERSION);
    }

    public final Iterator getXheader()
    {
        return m_xheaderData.entrySet().iterator();
    }

    /**
     * Returns the stored Ternary itself, so a later setNonXML changes the object a caller already
     * holds.
     */
    public final Ternary isNonXML()
    {
        Ternary result = (Ternary) m_metaData.get(NONXML);

        if (result == null)
        {
            result = DEFAULT_TERNARY;
        }

        return result;
    }

    public final Ternary isValid()
    {
        Ternary result = (Ternary) m_metaData.get(VALID);

        if (result == null)
        {
            result = DEFAULT_TERNARY;
        }

        return result;
    }

    public final Ternary isWellFormed()
    {
        Ternary result = (Ternary) m_metaData.get(WELLFORMED);

        if (result == null)
        {
            result = DEFAULT_TERNARY;
        }

        return result;
    }

    /**
     * The options are kept; only reset(Options) replaces them.
     */
    public void reset()
    {
        m_metaData.clear();
        m_xheaderData.clear();
    }

    public void reset(Options config)
    {
        m_metaData.clear();
        m_xheaderData.clear();
        m_options = config;
    }

    /**
     * When the option tested here is disabled, the xheader map is left untouched, so an author
     * entry copied in earlier by setMetaData keeps its old value.
     */
    public void setAuthor(String author)
    {
        m_metaData.put(AUTHOR, author);

        if (m_options.isOptionEnabled(536870912L))
        {
            m_xheaderData.put(AUTHOR, author);
        }
    }

    public void setCreatedBy(String createdBy)
    {
        m_metaData.put(CREATEDBY, createdBy);

        if (m_options.isOptionEnabled(524288L))
        {
            m_xheaderData.put(CREATEDBY, createdBy);
        }
    }

    public void setCreatedDate(String createdDate)
    {
        m_metaData.put(CREATED, createdDate);

        if (m_options.isOptionEnabled(262144L))
        {
            m_xheaderData.put(CREATED, createdDate);
        }
    }

    public void setDescription(String description)
    {
        m_metaData.put(DESCRIPTION, description);

        if (m_options.isOptionEnabled(65536L))
        {
            m_xheaderData.put(DESCRIPTION, description);
        }
    }

    /**
     * Encoding is never mirrored into the xheader map, whatever the options.
     */
    public void setEncoding(String encoding)
    {
        m_metaData.put(ENCODING, encoding);
    }

    public void setEntryID(String id)
    {
        m_metaData.put(ENTRYID, id);

        if (m_options.isOptionEnabled(268435456L))
        {
            m_xheaderData.put(ENTRYID, id);
        }
    }

    public void setFilename(String filename)
    {
        m_metaData.put(FILENAME, filename);
    }

    /**
     * Negative lengths are stored as 0 in both maps, so setLength(-5) leaves getLength() returning
     * 0.
     */
    public void setLength(long length)
    {
        if (length >= 0)
        {
            m_metaData.put(LENGTH, new Long(length));

            if (m_options.isOptionEnabled(134217728L))
            {
                m_xheaderData.put(LENGTH, new Long(length));
            }
        }
        else
        {
            m_metaData.put(LENGTH, new Long(0));

            if (m_options.isOptionEnabled(134217728L))
            {
                m_xheaderData.put(LENGTH, new Long(0));
            }
        }
    }

    public void setLongLockBy(String lockedBy)
    {
        m_metaData.put(LLOCKBY, lockedBy);

        if (m_options.isOptionEnabled(4194304L))
        {
            m_xheaderData.put(LLOCKBY, lockedBy);
        }
    }

    /**
     * Clears only this object's meta-data map. Xheader entries already present are kept, and the
     * other object's entries are merged over them. The flags are updated in place, so each flag
     * is copied and the two objects do not share it.
     */
    public void setMetaData(DocumentMetaData metaData)
    {
        m_metaData.clear();
        m_metaData.putAll(metaData.m_metaData);
        m_xheaderData.putAll(metaData.m_xheaderData);

        String flags[] = {NONXML, VALID, WELLFORMED};
        for (int i = 0; i < flags.length; i++)
        {
            Ternary flag = (Ternary) m_metaData.get(flags[i]);

            if (flag != null)
            {
                Ternary copy = new Ternary(flag.isSetTrue());
                m_metaData.put(flags[i], copy);

                // The identity check replaces the xheader entry only when it is the very object
                // just copied, so both maps keep sharing one Ternary and a later flag setter
                // updates both.
                if (m_xheaderData.get(flags[i]) == flag)
                {
                    m_xheaderData.put(flags[i], copy);
                }
            }
        }
    }

    /**
     * An existing Ternary is updated in place instead of replaced, so the same instance held in
     * the xheader map also changes even if the option is now disabled; the data type is then
     * recomputed.
     */
    public void setNonXML(boolean nonXML)
    {
        Ternary xml = (Ternary) m_metaData.get(NONXML);

        if (xml == null)
        {
            xml = new Ternary(nonXML);
        }
        else
        {
            xml.setTernary(nonXML);
        }

        m_metaData.put(NONXML, xml);

        if (m_options.isOptionEnabled(67108864L))
        {
            m_xheaderData.put(NONXML, xml);
        }

        updateDataType();
    }

    public void setTransientLockBy(String lockedBy)
    {
        m_metaData.put(TLOCKBY, lockedBy);

        if (m_options.isOptionEnabled(1073741824L))
        {
            m_xheaderData.put(TLOCKBY, lockedBy);
        }
    }

    public void setType(String type)
    {
        m_metaData.put(CONTENTTYPE, type);

        if (m_options.isOptionEnabled(8388608L))
        {
            m_xheaderData.put(CONTENTTYPE, type);
        }
    }

    public void setUpdatedDate(String modifiedDate)
    {
        m_metaData.put(UPDATED, modifiedDate);

        if (m_options.isOptionEnabled(1048576L))
        {
            m_xheaderData.put(UPDATED, modifiedDate);
        }
    }

    public void setUpdatedBy(String modifiedBy)
    {
        m_metaData.put(UPDATEDBY, modifiedBy);

        if (m_options.isOptionEnabled(2097152L))
        {
            m_xheaderData.put(UPDATEDBY, modifiedBy);
        }
    }

    public void setValid(boolean valid)
    {
        Ternary isValid = (Ternary) m_metaData.get(VALID);

        if (isValid == null)
        {
            isValid = new Ternary(valid);
        }
        else
        {
            isValid.setTernary(valid);
        }

        m_metaData.put(VALID, isValid);

        if (m_options.isOptionEnabled(33554432L))
        {
            m_xheaderData.put(VALID, isValid);
        }

        updateDataType();
    }

    public void setValidatingVersion(String version)
    {
        m_metaData.put(VALIDATINGVERSION, version);

        if (m_options.isOptionEnabled(131072L))
        {
            m_xheaderData.put(VALIDATINGVERSION, version);
        }
    }

    public void setWellFormed(boolean wellFormed)
    {
        Ternary isWellFormed = (Ternary) m_metaData.get(WELLFORMED);

        if (isWellFormed == null)
        {
            isWellFormed = new Ternary(wellFormed);
        }
        else
        {
            isWellFormed.setTernary(wellFormed);
        }

        m_metaData.put(WELLFORMED, isWellFormed);

        if (m_options.isOptionEnabled(16777216L))
        {
            m_xheaderData.put(WELLFORMED, isWellFormed);
        }

        updateDataType();
    }

    /**
     * Membership is decided by a lookup in SYSTEM_NAMES; a null name finds nothing and counts as a
     * user name.
     */
    private boolean isSystemName(String name)
    {
        boolean result;

        if (null == SYSTEM_NAMES.get(name))
        {
            result = false;
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Only the meta-data map is shown; xheader entries and options are not included.
     */
    public String toString()
    {
        return m_metaData.toString();
    }

    /**
     * Writes every meta-data entry, not only the xheader subset. The name, keys and values are
     * appended through their string form, escaped for an XML attribute.
     */
    public String toXML(String name)
    {
        // Entries appear in HashMap iteration order, not insertion order; with only a length of 42
        // set, toXML("doc") gives <xheaders name="doc"><xheader name="length"
        // value="42"/></xheaders>.
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        buffer.append("<xheaders name=\"");
        buffer.append(escape(name));
        buffer.append("\">");

        for (Iterator iter = m_metaData.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            buffer.append("<xheader name=\"");
            buffer.append(escape(entry.getKey()));
            buffer.append("\" value=\"");
            buffer.append(escape(entry.getValue()));
            buffer.append("\"/>");
        }

        buffer.append("</xheaders>");

        return buffer.toString();
    }

    /**
     * The ampersand is replaced first; done later, the & inside &lt; or &quot; would be escaped
     * again. For example a<"b" becomes a&lt;&quot;b&quot;, and null becomes the text null through
     * String.valueOf.
     */
    private static String escape(Object value)
    {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Takes the highest-ranked flag that is true: with valid set false and well-formed set true
     * the result is DT_WELLFORMED, and a later setValid(true) raises it to DT_VALID. All four
     * branches test the same option before mirroring XDATA into the xheader map.
     */
    private void updateDataType()
    {
        if (isValid().isSetTrue())
        {
            m_metaData.put(XDATA, new Integer(DT_VALID));

            if (m_options.isOptionEnabled(2147483648L))
            {
                m_xheaderData.put(XDATA, new Integer(DT_VALID));
            }
        }
        else if (isWellFormed().isSetTrue())
        {
            m_metaData.put(XDATA, new Integer(DT_WELLFORMED));

            if (m_options.isOptionEnabled(2147483648L))
            {
                m_xheaderData.put(XDATA, new Integer(DT_WELLFORMED));
            }
        }
        else if (isNonXML().isSetTrue())
        {
            m_metaData.put(XDATA, new Integer(DT_NONXML));

            if (m_options.isOptionEnabled(2147483648L))
            {
                m_xheaderData.put(XDATA, new Integer(DT_NONXML));
            }
        }
        else
        {
            m_metaData.put(XDATA, new Integer(DT_NOTSET));

            if (m_options.isOptionEnabled(2147483648L))
            {
                m_xheaderData.put(XDATA, new Integer(DT_NOTSET));
            }
        }
    }
}
