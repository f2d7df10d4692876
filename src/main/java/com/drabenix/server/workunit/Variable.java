/*
 * Named, typed string value, as stored by Parameters.setVariable in its properties map under the
 * name. Equality and hash depend on the name alone, so type and value play no part.
 */
package com.drabenix.server.workunit;

import com.drabenix.util.UnsyncStringBuffer;

import java.io.Serializable;

public class Variable implements Serializable {
    private String m_name;
    private String m_type;
    private String m_value;
    
    /**
     * Package-private and, unlike setName, accepts a null name.
     */
    Variable(String name, String type, String value) {
        m_name = name;
        m_type= type;
        m_value= value;
    }
    
    public String getType() {
        return m_type;
    }
    
    public String getName() {
        return m_name;
    }
    
    public String getValue() {
        return m_value;
    }
    
    public void setType(String type) {
        m_type= type;
    }
    
    public void setName(String name) {
        // Nulls are refused because hashCode and equals both call methods on the name.
        if(name == null){
            throw new IllegalArgumentException("Name can't be a null value ");
        }
        else{
            m_name= name;
        }
        
    }
    
    public void setValue(String value) {
        m_value= value;
    }

    public String toString() {
        UnsyncStringBuffer sb = new UnsyncStringBuffer();
        
        sb.append(" [ ");
        sb.append(Variable.class.getName());
        sb.append(" Name: ");
        sb.append(m_name);
        sb.append(" Type: ");
        sb.append(m_type);
        sb.append(" Value: ");
        sb.append(m_value);
        sb.append(" ] ");
        return sb.toString();
    }
    public int hashCode() {
        return m_name.hashCode();
    }

    public final boolean equals(Object object) {
        try {
            // A null or non-Variable argument throws inside the try and yields false; same-named
            // Variables with different values are equal.
            return ((Variable)object).getName().equals(getName());
        } catch (Exception e) {
        }
        return false;
    }
}
