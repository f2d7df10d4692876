/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * Errors of the binary streaming protocol, each built by a static factory with its own code.
 * serverError's code (00025) means the server reported an error over an intact stream.
 */
@SuppressWarnings("serial")
public class ExecutionException extends TLException {

    private static final String PREFIX = "eis-BinaryStreaming-000";

    private ExecutionException(int number, String text, Object... arguments) {
        super(PREFIX + (number < 10 ? "0" : "") + number, text);
        setArguments(arguments);
    }

    public static ExecutionException requiredParameter(String name) {
        return new ExecutionException(1, "The required parameter {0} is missing.", name);
    }

    public static ExecutionException invalidRequestProtocol() {
        return new ExecutionException(2, "The request does not follow the protocol.");
    }

    public static ExecutionException invalidRequest(byte request) {
        return new ExecutionException(3, "Invalid request type {0}.", request);
    }

    public static ExecutionException unsupportedRequest(byte request) {
        return new ExecutionException(4, "Unsupported request type {0}.", request);
    }

    public static ExecutionException unsupportedRequestOperation(byte operation, byte request) {
        return new ExecutionException(5, "Unsupported operation {0} in request {1}.", operation, request);
    }

    public static ExecutionException invalidRequestOperation(byte operation, byte request) {
        return new ExecutionException(6, "Invalid operation {0} in request {1}.", operation, request);
    }

    public static ExecutionException invalidRequestParamNameLen(byte request) {
        return new ExecutionException(7, "Invalid parameter name length in request {0}.", request);
    }

    public static ExecutionException oneValueExpectedInRequest(String name, byte request) {
        return new ExecutionException(8, "Exactly one value expected for parameter {0} in request {1}.",
                name, request);
    }

    public static ExecutionException endOfDataChunkExpectedInRequest(String name, byte request) {
        return new ExecutionException(9, "End of data chunk expected after parameter {0} in request {1}.",
                name, request);
    }

    public static ExecutionException unknownRequestParam(String name, byte request) {
        return new ExecutionException(10, "Unknown parameter {0} in request {1}.", name, request);
    }

    public static ExecutionException requestEosExpected(byte request, byte found) {
        return new ExecutionException(11, "End of stream expected in request {0}, found {1}.", request, found);
    }

    public static ExecutionException invalidVariableNameLen() {
        return new ExecutionException(12, "Invalid variable name length.");
    }

    public static ExecutionException invalidTypeNameLen(String name) {
        return new ExecutionException(13, "Invalid type name length for {0}.", name);
    }

    public static ExecutionException invalidParamType(String type) {
        return new ExecutionException(14, "Invalid parameter type {0}.", type);
    }

    public static ExecutionException invalidUserDataStreams(String detail) {
        return new ExecutionException(15, "Invalid user data streams: {0}", detail);
    }

    public static ExecutionException unexpectedResponse(byte expected, byte found) {
        return new ExecutionException(16, "Response {0} expected, found {1}.", expected, found);
    }

    public static ExecutionException unexpectedOperation(byte expected, byte found) {
        return new ExecutionException(17, "Operation {0} expected, found {1}.", expected, found);
    }

    public static ExecutionException invalidResponseParamNameLen(byte response) {
        return new ExecutionException(18, "Invalid parameter name length in response {0}.", response);
    }

    public static ExecutionException oneValueExpectedInResponse(String name, byte response) {
        return new ExecutionException(19, "Exactly one value expected for parameter {0} in response {1}.",
                name, response);
    }

    public static ExecutionException endOfDataChunkExpectedInResponse(String name, byte response) {
        return new ExecutionException(20, "End of data chunk expected after parameter {0} in response {1}.",
                name, response);
    }

    public static ExecutionException unknownResponseParam(String name, byte response) {
        return new ExecutionException(21, "Unknown parameter {0} in response {1}.", name, response);
    }

    public static ExecutionException responseEosExpected(byte response, byte found) {
        return new ExecutionException(22, "End of stream expected in response {0}, found {1}.", response, found);
    }

    public static ExecutionException noResponseParamExpected(byte response) {
        return new ExecutionException(23, "No parameter expected in response {0}.", response);
    }

    public static ExecutionException invalidResponseParam(byte response) {
        return new ExecutionException(24, "Invalid parameter in response {0}.", response);
    }

    /** The server's formatted messages; the stream stays usable after this error. */
    public static ExecutionException serverError(String messages) {
        return new ExecutionException(25, "{0}", messages);
    }
}
