package com.ibm.swat.lom;

/**
 * Replacement for the LOM client library's constants. A null queue manager means MQ's default
 * queue manager; the default (null) channel means a binding connection.
 */
public class LOMConstant {

    public static final String DEFAULT_MQ_QUEUE_MANAGER = null;

    public static final String DEFAULT_MQ_CHANNEL = null;
}
