/*
 * Stores warning codes and texts in parallel arrays sized by the count. addWarning fills them in
 * order, so at most len calls fit.
 */
package com.drabenix.server.workunit.documents;

public class WarningResponseData
{
   String m_messages[];
   String m_codes[];
   int m_index = 0;
   
   public WarningResponseData(byte len){
       m_messages = new String[len];
       m_codes = new String[len];
       m_index = 0;
   }
   
   public void addWarning(String messageCode, String messageText){
       m_codes[m_index] = messageCode;
       m_messages[m_index++] = messageText;
   }
   
   /**
    * Returns the internal array itself. Slots not yet filled by addWarning stay null.
    */
   public String[] getMessages(){
       return m_messages;

   }
   public String[] getCodes(){
       return m_codes;
   }

}
