/*
 * Stand-in for the maker's util library (com.drabenix.util.ntask), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.ntask;

/**
 * Creates Processors (thread pools).
 */
public final class ProcessorFactory {

    private static final ProcessorFactory INSTANCE = new ProcessorFactory();

    private ProcessorFactory() {
    }

    public static ProcessorFactory getProcessorFactory() {
        return INSTANCE;
    }

    /**
     * A processor sized by its later configure call; until then it has no thread limit.
     */
    public Processor createProcessor(String name) {
        return new Processor(name, null);
    }

    public Processor createProcessor(String name, ProcessorContext context) {
        return new Processor(name, context);
    }
}
