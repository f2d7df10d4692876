/*
 * Stand-in for the host server's query engine (com.drabenix.server.query), which no registry
 * serves: runs a work unit's XQuery statement with Saxon-HE.
 */
package com.drabenix.server.query;

import com.drabenix.error.TLException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.workunit.WorkUnitQueryContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Namespaces;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;

/**
 * Compiles and evaluates a statement: the context's bindings are its external variables, the
 * context's first input stream (when the request has data) its context document. The result is
 * serialized in full (with the query's own output declarations, and the character-encoding option)
 * before anything is sent, so every failure comes back as a TLException.
 */
public final class XQueryRunner {

    private static final String XS_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
    private static final com.drabenix.util.xml.QName BASE_URI =
            new com.drabenix.util.xml.QName(Namespaces.TIG_URI, new CharString("base-uri"));
    private static final com.drabenix.util.xml.QName CHARACTER_ENCODING =
            new com.drabenix.util.xml.QName(Namespaces.TIG_URI, new CharString("character-encoding"));

    private static final Processor PROCESSOR = new Processor(false);

    /**
     * The statement last run under each statement id.
     */
    private static final Map<String, String> STATEMENTS = new ConcurrentHashMap<String, String>();

    private XQueryRunner() {
    }

    /**
     * A serialized result, and whether it is XML (every item a node).
     */
    public static final class Result {

        private final byte[] m_bytes;
        private final boolean m_isXml;

        Result(byte[] bytes, boolean isXml) {
            m_bytes = bytes;
            m_isXml = isXml;
        }

        public byte[] getBytes() {
            return m_bytes;
        }

        public boolean isXml() {
            return m_isXml;
        }
    }

    /**
     * @param statement the statement text; empty or null runs the statement last run under the id
     * @param statementId the statement id, or empty
     */
    public static Result run(WorkUnitQueryContext context, String statement, String statementId) throws TLException {
        boolean hasId = statementId != null && statementId.length() > 0;
        if (statement == null || statement.length() == 0) {
            statement = hasId ? STATEMENTS.get(statementId) : null;
            if (statement == null) {
                NoStatementException e = new NoStatementException();
                e.setArguments(String.valueOf(statementId));
                throw e;
            }
        }
        try {
            XQueryCompiler compiler = PROCESSOR.newXQueryCompiler();
            compiler.setErrorReporter(error -> { });
            URI baseURI = getBaseURI(context);
            if (baseURI != null) {
                compiler.setBaseURI(baseURI);
            }
            XQueryExecutable executable = compiler.compile(statement);
            if (hasId) {
                STATEMENTS.put(statementId, statement);
            }

            XQueryEvaluator evaluator = executable.load();
            evaluator.setErrorReporter(error -> { });
            for (Iterator<ExternalVariable> bindings = context.getBindings(); bindings.hasNext();) {
                ExternalVariable variable = bindings.next();
                evaluator.setExternalVariable(toQName(variable.getName()), toValue(variable.getType(), variable.getValue()));
            }
            if (context.getStreamCount() > 0) {
                InputStream in = context.getStream(0).getInputStream();
                DocumentBuilder builder = PROCESSOR.newDocumentBuilder();
                if (baseURI != null) {
                    builder.setBaseURI(baseURI);
                }
                evaluator.setContextItem(builder.build(new StreamSource(in)));
            }
            XdmValue value = evaluator.evaluate();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Serializer serializer = PROCESSOR.newSerializer(bytes);
            serializer.setOutputProperties(executable.getUnderlyingCompiledQuery().getExecutable().getPrimarySerializationProperties());
            if (serializer.getOutputProperty(Serializer.Property.OMIT_XML_DECLARATION) == null) {
                serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
            }
            CharArrayReference encoding = context.getOption(CHARACTER_ENCODING);
            if (encoding != null) {
                serializer.setOutputProperty(Serializer.Property.ENCODING, encoding.toString());
            }
            serializer.serializeXdmValue(value);

            boolean isXml = true;
            for (XdmItem item : value) {
                isXml &= item.isNode();
            }
            return new Result(bytes.toByteArray(), isXml);
        }
        catch (SaxonApiException e) {
            QueryException x = new QueryException();
            String code = (e.getErrorCode() == null) ? "error" : e.getErrorCode().getLocalName();
            x.setArguments(code, e.getLineNumber() > 0 ? " (line " + e.getLineNumber() + ")" : "", e.getMessage());
            throw x;
        }
        catch (IOException e) {
            QueryException x = new QueryException();
            x.setArguments("input", "", e.toString());
            throw x;
        }
    }

    /**
     * The base-uri option, else the session's default database; null when neither gives an
     * absolute URI.
     */
    private static URI getBaseURI(WorkUnitQueryContext context) throws TLException {
        if (context.getOption(BASE_URI) == null && RequestStateManager.getUserSession() == null) {
            return null;
        }
        CharArrayReference text = context.getBaseURI();
        try {
            URI uri = (text == null) ? null : new URI(text.toString());
            return (uri != null && uri.isAbsolute()) ? uri : null;
        }
        catch (java.net.URISyntaxException e) {
            return null;
        }
    }

    /**
     * "name", "$name", or "{namespace}name".
     */
    private static QName toQName(String name) {
        if (name.startsWith("$")) {
            name = name.substring(1);
        }
        return name.startsWith("{") ? QName.fromClarkName(name) : new QName(name);
    }

    /**
     * The value as the named type (an xs: atomic type, with or without its prefix; anything else
     * is xs:string). A value holding '\0' is a sequence of the parts between them; null is the
     * empty sequence.
     */
    private static XdmValue toValue(String type, String value) throws SaxonApiException {
        if (value == null) {
            return XdmEmptySequence.getInstance();
        }
        ItemType itemType = ItemType.STRING;
        if (type != null && type.length() > 0) {
            String local = type.startsWith("xs:") ? type.substring(3) : type;
            if (BuiltInType.getSchemaTypeByLocalName(local) instanceof BuiltInAtomicType) {
                itemType = new ItemTypeFactory(PROCESSOR).getAtomicType(new QName(XS_NAMESPACE, local));
            }
        }
        List<XdmItem> items = new ArrayList<XdmItem>();
        for (String part : value.split("\0", -1)) {
            items.add(new XdmAtomicValue(part, itemType));
        }
        return (items.size() == 1) ? items.get(0) : new XdmValue(items);
    }

    @SuppressWarnings("serial")
    private static final class NoStatementException extends TLException {

        NoStatementException() {
            super("xq-NoStatement", "No statement text was given, and none was run under the statement id \"{0}\".");
        }
    }

    @SuppressWarnings("serial")
    private static final class QueryException extends TLException {

        QueryException() {
            super("xq-QueryFailed", "{0}{1}: {2}");
        }
    }
}
